/*
 * Drives the main menu, the pause menu, the message boxes and sound through key presses, then
 * reads the scene's overlays and fields by reflection. Each test gets a fresh MIDlet from @Before,
 * and @After destroys it. Writes that must land within one frame go through host.locked, and
 * checks that read several fields use waitLocked. row reads the shown label of a row on the menu
 * that is on top.
 */
package fb;

import static fb.Host.call;
import static fb.Host.get;
import static fb.Host.getInt;
import static fb.Host.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 8, 9 and 10 on the MIDP 2 MIDlet: the pause menu, the message boxes, sound. */
public class MenuTest
{
  private Host host;

  @Before
  public void start() throws Exception
  {
    host = Host.start("fb.CWTMIDLetMIDP2");
  }

  @After
  public void stop()
  {
    host.stop();
  }

  private byte[] row(int index)
  {
    // A menu row is an array of byte arrays; element 0 is compared with encoded text ids, so it is
    // treated as the row's label.
    return ((byte[][]) ((Vector<?>) get(host.top(), "menuList.rows")).elementAt(index))[0];
  }

  @Test
  public void pauseMenuContinuesRestartsAndOpensHighScores() throws Exception
  {
    host.newGame();
    // During play SOFT_RIGHT opens the menu in mode 1 and sets overlayOpen; fire on its first row
    // closes it and resumes play.
    host.key(Host.SOFT_RIGHT);
    assertEquals("MenuScreen", host.topName());
    assertEquals(1, getInt(host.top(), "mode"));
    assertTrue((Boolean) get(host.scene, "overlayOpen"));
    host.key(Host.FIRE);
    assertTrue(host.overlays().isEmpty());
    assertFalse((Boolean) get(host.scene, "overlayOpen"));
    assertEquals(Host.PLAYING, host.state());

    // Both writes happen within one frame. The restart that follows must then move score 500 into
    // bestScore and reset level and score to 0.
    host.locked(() -> {
      set(host.scene, "levelIndex", 3);
      set(host.scene, "score", 500);
    });
    host.key(Host.SOFT_RIGHT, Host.DOWN, Host.FIRE);
    assertTrue(host.overlays().isEmpty());
    assertEquals(0, getInt(host.scene, "levelIndex"));
    assertEquals(0, getInt(host.scene, "score"));
    assertEquals(500, getInt(host.scene, "bestScore"));
    assertEquals(Host.PLAYING, host.state());

    // The third row opens the high scores screen. DOWN then FIRE there returns to the pause menu,
    // with row index 2 still selected.
    host.key(Host.SOFT_RIGHT, Host.DOWN, Host.DOWN, Host.FIRE);
    assertEquals("RankScreen", host.topName());
    host.key(Host.DOWN, Host.FIRE);
    assertEquals("MenuScreen", host.topName());
    assertEquals(1, getInt(host.top(), "mode"));
    assertEquals(2, getInt(host.top(), "menuList.selected"));
  }

  @Test
  public void instructionsAndAboutRevealTwoCharactersATickAndReturnToTheirRow() throws Exception
  {
    host.key(Host.DOWN, Host.FIRE);
    Object box = host.top();
    assertEquals(12, getInt(box, "kind"));
    assertArrayEquals(host.text(9), (byte[]) get(box, "body"));
    // The test waits until the reveal has begun, so the tick below measures a running reveal.
    host.waitLocked("the reveal", () -> getInt(box, "revealed") > 0);
    host.locked(() -> {
      int before = getInt(box, "revealed");
      call(box, "tick");
      assertEquals("one tick", 2, getInt(box, "revealed") - before);
    });
    // Fire before the whole text is shown must leave the same box on top; closeBox waits for the
    // full reveal before it presses fire.
    host.key(Host.FIRE);
    assertSame("fire waits for the whole text", box, host.top());
    host.closeBox();
    assertEquals(0, getInt(host.top(), "mode"));
    assertEquals(1, getInt(host.top(), "menuList.selected"));

    // Three DOWN presses from row 1 reach row 4. Once its box closes, the menu comes back with row
    // 4 selected.
    host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
    assertEquals(3, getInt(host.top(), "kind"));
    assertArrayEquals(host.text(4), (byte[]) get(host.top(), "body"));
    host.closeBox();
    assertEquals(4, getInt(host.top(), "menuList.selected"));
  }

  @Test
  public void soundRowFlipsThemeAndEffectTracksPlayOnlyWithSoundOn() throws Exception
  {
    Player[] players = (Player[]) get(host.midlet, "players");
    Host.waitFor("the theme", () -> players[4].getState() == Player.STARTED);
    // Three DOWN presses from the first row reach the sound row, index 3. Each fire flips soundOn,
    // and the row's label and the theme player, players[4], follow it.
    host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
    assertFalse((Boolean) get(host.scene, "soundOn"));
    assertArrayEquals(host.text(13), row(3));
    assertNotEquals(Player.STARTED, players[4].getState());
    host.key(Host.FIRE);
    assertTrue((Boolean) get(host.scene, "soundOn"));
    assertArrayEquals(host.text(14), row(3));
    assertEquals(Player.STARTED, players[4].getState());

    host.key(Host.UP, Host.UP, Host.UP, Host.FIRE);
    host.newGame();
    // With sound off, a hit and the next wave must leave the blast and gold players (3 and 2)
    // unrealized. After sound is turned back on, the same hit must start both.
    host.locked(() -> set(host.scene, "soundOn", false));
    host.locked(() -> PlayTest.holdAlienOnShipRay(host));
    host.key(Host.FIRE);
    host.waitLocked("the next wave", () -> getInt(host.scene, "waveStep") == 1);
    assertEquals(Player.UNREALIZED, players[3].getState());
    assertEquals(Player.UNREALIZED, players[2].getState());

    host.locked(() -> {
      set(host.scene, "soundOn", true);
      PlayTest.holdAlienOnShipRay(host);
    });
    host.key(Host.FIRE);
    Host.waitFor("the blast track", () -> players[3].getState() == Player.STARTED);
    Host.waitFor("the gold track", () -> players[2].getState() == Player.STARTED);
  }
}
