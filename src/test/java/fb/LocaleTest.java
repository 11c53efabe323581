/*
 * Starts the MIDP 2 MIDlet under a chosen default JVM locale and checks what the scene's text
 * object loaded: its locale tag, the string for id 1 and the byte that encode gives for A. startIn
 * sets the locale before Host.start, so the MIDlet sees it at launch, and the @After hook stops
 * whichever MIDlet it started. The Latvian run appends the test locale directory to the app
 * classpath; the Russian run appends nothing.
 */
package fb;

import static fb.Host.call;
import static fb.Host.get;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Job 18: the phone's locale picks the jar's record file, else the built-in English; UTF.txt replaces the charset. */
public class LocaleTest
{
  private Host host;

  @After
  public void stop()
  {
    host.stop();
  }

  private Object startIn(String language, String extraClasspath) throws Exception
  {
    // This is set before the start because the MIDlet reads the locale while it launches; a bare
    // "lv" is expected back as "lv-LV".
    Locale.setDefault(new Locale(language));
    host = Host.start("fb.CWTMIDLetMIDP2", "memory", extraClasspath);
    return get(host.scene, "text");
  }

  @Test
  public void latvianRecordsAndCharsetFromTheJar() throws Exception
  {
    Object text = startIn("lv", File.pathSeparator + new File("target/test-classes/locale").getAbsolutePath());
    assertEquals("lv-LV", get(text, "locale"));
    assertEquals("LV 1", call(text, "getString", 1));
    assertEquals(26, ((byte[]) call(text, "encode", "A"))[0]);
  }

  @Test
  public void russianWithoutRecordsFallsBackToEnglish() throws Exception
  {
    Object text = startIn("ru", "");
    assertEquals("ru-RU", get(text, "locale"));
    assertEquals("NEW GAME", call(text, "getString", 1));
    assertEquals(1, ((byte[]) call(text, "encode", "A"))[0]);
  }
}
