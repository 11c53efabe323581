/*
 * Starts each MIDlet through the test host and checks the canvas and scene classes it builds and
 * the menu it opens first. Other checks cover the theme player, the basic MIDlet's menu command
 * and a digit code that shows a credits splash. The @After method stops whichever host a test left
 * running.
 */
package fb;

import static fb.Host.call;
import static fb.Host.get;
import static fb.Host.getInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Jobs 1, 2 and 17: both MIDlets start into the main menu; the secret code shows the credits. */
public class StartTest
{
  private Host host;

  @After
  public void stop()
  {
    if (host != null)
      host.stop();
  }

  @Test
  public void midp2MidletOpensMainMenuOnFullScreenCanvasWithTheme() throws Exception
  {
    host = Host.start("fb.CWTMIDLetMIDP2");
    assertEquals("unnamed.FullScreenCanvas", host.canvas.getClass().getName());
    assertEquals("unnamed.GameScene", host.scene.getClass().getName());
    assertEquals(Host.MENU, host.state());
    assertEquals("MenuScreen", host.topName());
    assertEquals(0, getInt(host.top(), "mode"));
    assertEquals(6, ((Vector<?>) get(host.top(), "menuList.rows")).size());
    // The fifth player is the one that must reach STARTED after launch.
    Player theme = ((Player[]) get(host.midlet, "players"))[4];
    Host.waitFor("the theme to play", () -> theme.getState() == Player.STARTED);
    // Calling startApp again acts like a resume, which must reuse the existing players.
    call(host.midlet, "startApp");
    assertSame("a resume keeps the players", theme, ((Player[]) get(host.midlet, "players"))[4]);
  }

  @Test
  public void basicMidletMenuCommandOpensPauseMenu() throws Exception
  {
    host = Host.start("fb.CWNPMIDlet");
    assertEquals("unnamed.SceneCanvas", host.canvas.getClass().getName());
    assertEquals("unnamed.GameScreen", host.scene.getClass().getName());
    assertEquals("MenuScreen", host.topName());
    // The menu command exists only while a game is running, so it is null at the main menu.
    assertNull(get(host.scene, "menuCommand"));
    host.newGame();
    Object command = get(host.scene, "menuCommand");
    assertNotNull(command);
    // Fires the command as the platform would, with the canvas as the displayable.
    call(host.canvas, "commandAction", command, host.canvas);
    // The pause menu appears only after a later pass of the game, so the test polls under the
    // lock.
    host.waitLocked("the pause menu", () -> "MenuScreen".equals(host.topName()));
    assertEquals(1, getInt(host.top(), "mode"));
    assertNull(get(host.scene, "menuCommand"));
  }

  @Test
  public void secretCodePaintsCreditsSplashUntilAnotherDigit() throws Exception
  {
    host = Host.start("fb.CWTMIDLetMIDP2");
    // The bottom-left pixel tells the credits splash, painted there as 0xfefefe, from the normal
    // screen.
    int bottom = getInt(host.scene, "screenHeight") - 1;
    host.key('2', '2', '0', '3', '6');
    assertNotEquals(0xfefefe, host.paintedPixel(0, bottom));
    // The splash shows only after the sixth digit, and any further digit such as 1 clears it.
    host.key('6');
    assertEquals(0xfefefe, host.paintedPixel(0, bottom));
    host.key('1');
    assertNotEquals(0xfefefe, host.paintedPixel(0, bottom));
    // The canvas still paints the same scene after the splash.
    assertSame(host.scene, get(host.canvas, "scene"));
  }
}
