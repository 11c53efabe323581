/*
 * Checks that game progress survives restarts by starting the MIDP 2 MIDlet four times against one
 * fresh home directory. The first run changes nothing and quits from the main menu. The second
 * starts a game, writes a known state into the scene and quits from the pause menu. The third must
 * resume that state under the pause menu, and the fourth checks that a plain host stop also saves.
 */
package fb;

import static fb.Host.get;
import static fb.Host.getInt;
import static fb.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Job 11: Quit, or the host destroying the MIDlet, saves progress in FB_Settings; the next start restores it. */
public class SavedProgressTest
{
  private static Host restart() throws Exception
  {
    return Host.start("fb.CWTMIDLetMIDP2", "file", "");
  }

  @Test
  public void quitAndDestroySaveProgressThatTheNextStartResumesUnderPauseMenu() throws Exception
  {
    // A new empty home directory per run makes the first start see default settings, such as sound
    // on.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    Host host = restart();
    assertTrue((Boolean) get(host.scene, "soundOn"));
    // Fires the sixth main-menu entry without starting a game, so the next start must still open
    // the plain main menu.
    host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);

    host = restart();
    assertEquals(Host.MENU, host.state());
    assertEquals(0, getInt(host.top(), "mode"));
    assertTrue((Boolean) get(host.scene, "soundOn"));
    host.newGame();
    Host game = host;
    // Writes the fields under the host's lock so the running game cannot change them before the
    // save.
    game.locked(() -> {
      set(game.scene, "levelIndex", 2);
      set(game.scene, "stage", 1);
      set(game.scene, "waveStep", 2);
      set(game.scene, "score", 1234);
      set(game.scene, "bestScore", 5000);
      set(game.scene, "lives", 2);
      set(game.scene, "player.shieldCount", 1);
      set(game.scene, "player.bombCount", 4);
      set(game.scene, "soundOn", false);
      set(game.scene, "playerName", "ACE");
    });
    // Opens the pause menu and quits from it while a game is running.
    host.key(Host.SOFT_RIGHT, Host.UP, Host.FIRE);

    host = restart();
    assertEquals(Host.PLAYING, host.state());
    assertEquals("MenuScreen", host.topName());
    // Mode 1 is the pause menu, so the saved game comes back paused rather than at the main menu.
    assertEquals(1, getInt(host.top(), "mode"));
    String[] fields = {"levelIndex", "stage", "waveStep", "score", "bestScore", "lives", "player.shieldCount",
        "player.bombCount"};
    int[] saved = {2, 1, 2, 1234, 5000, 2, 1, 4};
    for (int i = 0; i < fields.length; i++)
      assertEquals(fields[i], saved[i], getInt(host.scene, fields[i]));
    assertFalse((Boolean) get(host.scene, "soundOn"));
    assertEquals("ACE", get(host.scene, "playerName"));
    // The restored scene has six wave positions.
    assertEquals(6, ((int[]) get(host.scene, "wave.positions")).length);
    Host resumed = host;
    host.locked(() -> set(resumed.scene, "score", 777));
    // Stopping the host destroys the MIDlet, which must save the changed score of 777 that the
    // next start reads back.
    host.stop();

    host = restart();
    assertEquals(777, getInt(host.scene, "score"));
    host.stop();
  }
}
