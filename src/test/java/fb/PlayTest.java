/*
 * Plays the MIDP 2 MIDlet from a new game and checks turning and firing, waves and scoring, enemy
 * fire, pickups, the boss and level changes. The first tests use key presses and waits. The later
 * ones call scene, wave and player methods directly while holding the scene lock, so no frame runs
 * between steps. holdAlienOnShipRay puts the wave's first alien where a shot from the ship hits
 * it, and shotAt drops a new shot onto a point given from the screen centre. table reads path rows
 * straight from src/main/resources, so wave paths can be compared with the files the game loads.
 */
package fb;

import static fb.Host.call;
import static fb.Host.get;
import static fb.Host.getInt;
import static fb.Host.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3 to 7, played on the MIDP 2 MIDlet: flying, waves and score, enemy fire, pickups, level clear;
 * then the rules they rest on.
 */
public class PlayTest
{
  private Host host;

  @Before
  public void start() throws Exception
  {
    host = Host.start("fb.CWTMIDLetMIDP2");
    host.newGame();
  }

  @After
  public void stop()
  {
    host.stop();
  }

  /** The rows of a path table as the jar holds it. */
  static byte[][] table(String name) throws Exception
  {
    byte[] data = Files.readAllBytes(Paths.get("src/main/resources", name));
    // The first two bytes give the row count, low byte first, and the rows start at byte 4 as two
    // signed bytes each, x then y. For example, 0x05 0x00 gives 5 rows, read from bytes 4 to 13.
    byte[][] rows = new byte[(data[0] & 0xff) | (data[1] & 0xff) << 8][2];
    for (int i = 0; i < rows.length; i++)
      rows[i] = new byte[] {data[4 + 2 * i], data[5 + 2 * i]};
    return rows;
  }

  /** Holds the wave's first alien still on the ray from the centre through the ship; the others are gone. */
  static void holdAlienOnShipRay(Host host)
  {
    Object wave = get(host.scene, "wave");
    byte[][] path = (byte[][]) get(wave, "path");
    // A turn is 256 angle units, with the sign reversed for Math. For example, angle 64 gives a =
    // -π/2, so along = -x and off = |y|, and the ray runs toward negative x.
    double a = -2 * Math.PI * getInt(host.scene, "player.angle") / 256;
    int best = -1;
    double bestOff = 3;
    // Each path point is split into along, its distance along the ray, and off, its distance from
    // the ray. The point chosen lies more than 15 out and has the smallest off below 3.
    for (int k = 0; k < path.length; k++)
    {
      double along = path[k][0] * Math.sin(a) + path[k][1] * Math.cos(a);
      double off = Math.abs(path[k][0] * Math.cos(a) - path[k][1] * Math.sin(a));
      if (along > 15 && off < bestOff)
      {
        best = k;
        bestOff = off;
      }
    }
    assertTrue("a path point on the ship's ray", best >= 0);
    int[] positions = (int[]) get(wave, "positions");
    int[] hitPoints = (int[]) get(wave, "hitPoints");
    for (int i = 1; i < positions.length; i++)
      hitPoints[i] = 0;
    positions[0] = best;
    set(wave, "direction", 0);
    set(wave, "timer", 0);
  }

  private Vector<?> bullets()
  {
    return (Vector<?>) get(host.scene, "bullets");
  }

  private Object lastBullet()
  {
    Vector<?> bullets = bullets();
    return bullets.isEmpty() ? null : bullets.lastElement();
  }

  @Test
  public void shipTurnsWithRepeatingKeysAndFiresAtMostThreeShots() throws Exception
  {
    // Within one frame the first LEFT press turns the ship by 8 at once. Held down, the key
    // repeats until the angle reaches at least 32, and after release the angle stays the same for
    // 300 ms.
    host.locked(() -> {
      call(host.canvas, "keyPressed", Host.LEFT);
      assertEquals(8, getInt(host.scene, "player.angle"));
    });
    host.waitLocked("the held key to repeat", () -> getInt(host.scene, "player.angle") >= 32);
    call(host.canvas, "keyReleased", Host.LEFT);
    int angle = getInt(host.scene, "player.angle");
    Thread.sleep(300);
    assertEquals(angle, getInt(host.scene, "player.angle"));
    host.locked(() -> {
      call(host.canvas, "keyPressed", Host.RIGHT);
      call(host.canvas, "keyReleased", Host.RIGHT);
      assertEquals(angle - 8, getInt(host.scene, "player.angle"));
      // Four fire presses within one frame must leave three shots. The last of them flies inward
      // with speed -4 at the ship's angle, which is the start angle minus 8.
      for (int i = 0; i < 4; i++)
        call(host.canvas, "keyPressed", Host.FIRE);
      assertEquals(3, getInt(host.scene, "shotCount"));
      assertEquals(3, bullets().size());
      Object shot = lastBullet();
      assertEquals(Host.FLIGHT, getInt(shot, "state"));
      assertEquals(-4, getInt(shot, "speed"));
      assertEquals(angle - 8, getInt(shot, "angle"));
    });
    host.waitLocked("the shots to end", () -> getInt(host.scene, "shotCount") == 0);
  }

  @Test
  public void wavesFollowPathTablesAndEachHitScores200() throws Exception
  {
    Object wave = get(host.scene, "wave");
    assertArrayEquals(table("P0.bin"), (byte[][]) get(wave, "path"));
    assertEquals(2, ((int[]) get(wave, "positions")).length);
    int before = ((int[]) get(wave, "positions"))[0];
    // The alien must advance along P0.bin before it is held, which shows that the wave moves on
    // its own.
    host.waitLocked("the aliens to move on their path", () -> ((int[]) get(wave, "positions"))[0] > before);
    host.locked(() -> holdAlienOnShipRay(host));
    host.key(Host.FIRE);
    int[] shown = new int[1];
    host.waitLocked("the hit", () -> {
      shown[0] = getInt(host.scene, "displayedScore");
      return getInt(host.scene, "score") == 200;
    });
    // shown[0] is read in the same locked check that first saw score 200, so displayedScore is
    // proved to lag behind and then count up to 200.
    assertTrue(shown[0] < 200);
    host.waitLocked("the shown score to count up", () -> getInt(host.scene, "displayedScore") == 200);
    host.waitLocked("the next wave", () -> getInt(host.scene, "waveStep") == 1);
    assertEquals(4, ((int[]) get(get(host.scene, "wave"), "positions")).length);
  }

  @Test
  public void alienFiresAlongShipRayTakingLivesUntilGameOver() throws Exception
  {
    host.locked(() -> {
      set(host.scene, "player.angle", 64);
      holdAlienOnShipRay(host);
      set(host.scene, "wave.timer", 60);
    });
    host.waitLocked("the alien's shot along the ship's ray", () -> lastBullet() != null
        && getInt(lastBullet(), "speed") > 0 && getInt(lastBullet(), "angle") == 64);
    host.waitLocked("the ship to be hit", () -> getInt(host.scene, "lives") == 2);
    // A lost life pauses play behind a box of kind 0 with text 22. Closing the box resumes play
    // with player.state 1.
    assertEquals(Host.PAUSED, host.state());
    assertEquals(0, getInt(host.top(), "kind"));
    assertArrayEquals(host.text(22), (byte[]) get(host.top(), "body"));
    host.closeBox();
    assertEquals(Host.PLAYING, host.state());
    assertEquals(1, getInt(host.scene, "player.state"));

    // With lives at 0 the next hit ends the game. The box shows the 1234 score, and closing it
    // returns to the main menu with 1234 kept as best and the score reset to 0.
    host.locked(() -> {
      set(host.scene, "lives", 0);
      set(host.scene, "score", 1234);
      holdAlienOnShipRay(host);
      set(host.scene, "wave.timer", 60);
    });
    host.waitLocked("game over", () -> host.state() == Host.GAME_OVER);
    assertEquals(2, getInt(host.top(), "kind"));
    Object text = get(host.scene, "text");
    assertEquals("YOUR SCORE IS:\n1234", call(text, "decode", get(host.top(), "body")));
    host.closeBox();
    assertEquals(Host.MENU, host.state());
    assertEquals(0, getInt(host.top(), "mode"));
    assertEquals(1234, getInt(host.scene, "bestScore"));
    assertEquals(0, getInt(host.scene, "score"));
  }

  @Test
  public void clearedWaveSendsPickupAndBombsFireFirstAsTrails() throws Exception
  {
    host.locked(() -> {
      // Zeroing every hit point ends the wave, which sends a homing pickup. Setting its icon to 2
      // must give 10 bombs, and fire then spends a bomb as a TRAIL shot.
      int[] hitPoints = (int[]) get(host.scene, "wave.hitPoints");
      for (int i = 0; i < hitPoints.length; i++)
        hitPoints[i] = 0;
    });
    host.waitLocked("the pickup", () -> lastBullet() != null
        && getInt(lastBullet(), "state") == Host.HOMING);
    host.locked(() -> set(lastBullet(), "iconIndex", 2));
    host.waitLocked("the bombs", () -> getInt(host.scene, "player.bombCount") == 10);
    host.waitLocked("the next wave", () -> getInt(host.scene, "waveStep") == 1);
    host.locked(() -> {
      call(host.canvas, "keyPressed", Host.FIRE);
      assertEquals(9, getInt(host.scene, "player.bombCount"));
      assertEquals(Host.TRAIL, getInt(lastBullet(), "state"));
    });
  }

  @Test
  public void bossDestroyedEndsLevelAndShipFliesToNextTheme() throws Exception
  {
    host.locked(() -> {
      set(host.scene, "stage", 3);
      call(host.scene, "loadStage");
      Object wave = get(host.scene, "wave");
      ((int[]) get(wave, "positions"))[0] = 10;
      ((int[]) get(wave, "hitPoints"))[0] = 1;
      set(wave, "pathIndex", 10);
      byte[] next = ((byte[][]) get(wave, "path"))[11];
      shotAt(next[0], next[1], -4);
    });
    host.waitLocked("the boss to fall", () -> getInt(host.scene, "score") == 200);
    host.waitLocked("the level to clear", () -> host.state() == Host.LEVEL_CLEAR);
    // Only the ship's turn out of the ring (player states 3, then 4) sets the backdrop state.
    host.waitLocked("the backdrop", () -> host.state() == Host.FADE_IN);
    host.waitLocked("the level complete box", () -> host.state() == Host.SCOREBOARD);
    assertEquals(0, getInt(host.scene, "scrollX"));
    assertArrayEquals(host.text(49), (byte[]) get(host.top(), "title"));
    assertArrayEquals(host.text(16), (byte[]) get(host.top(), "body"));
    host.closeBox();
    host.waitLocked("the fly-out", () -> host.state() == Host.FADE_OUT);
    host.waitLocked("the next level", () -> host.state() == Host.PLAYING);
    assertEquals(1, getInt(host.scene, "levelIndex"));
    assertEquals(0, getInt(host.scene, "stage"));
    assertArrayEquals(table("P1.bin"), (byte[][]) get(host.scene, "wave.path"));
  }

  // The rules that play rests on, stepped with the scene loop held.

  /** Puts a shot of the given direction right on a point given from the screen centre. */
  private Object shotAt(int x, int y, int speed)
  {
    // The new shot goes to the end of bullets, and its screen position is then overwritten. For
    // example, x = 5 gives screenX = 5 + screenWidth / 2.
    call(host.scene, "fireShot", 40, 0, speed, 0);
    Object shot = bullets().lastElement();
    set(shot, "screenX", x + getInt(host.scene, "screenWidth") / 2);
    set(shot, "screenY", y + getInt(host.scene, "screenHeight") / 2);
    return shot;
  }

  @Test
  public void threeWavesAStageThreeStagesThenBossThenLevelClear()
  {
    host.locked(() -> {
      set(host.scene, "levelIndex", 2);
      // Every call advances waveStep through 0, 1, 2, and every third call advances the stage.
      // Call 4 gives stage 1, step 1, and call 9 gives stage 3, the boss: kind 2 with 12 hit
      // points on level index 2.
      for (int call = 1; call <= 9; call++)
      {
        call(host.scene, "advanceStage");
        assertEquals(call / 3, getInt(host.scene, "stage"));
        assertEquals(call % 3, getInt(host.scene, "waveStep"));
      }
      Object boss = get(host.scene, "wave");
      assertEquals(2, getInt(boss, "kind"));
      assertEquals(12, ((int[]) get(boss, "hitPoints"))[0]);
      set(host.scene, "state", Host.PAUSED);
      call(host.scene, "advanceStage");
      assertEquals(3, getInt(host.scene, "stage"));
      set(host.scene, "state", Host.PLAYING);
      call(host.scene, "advanceStage");
      assertEquals(0, getInt(host.scene, "stage"));
      assertEquals(Host.LEVEL_CLEAR, host.state());
      assertEquals(3, getInt(host.scene, "player.state"));
    });
  }

  @Test
  public void bossHitsScoreAndDestroyedBossScattersAndSendsPickup()
  {
    host.locked(() -> {
      set(host.scene, "stage", 3);
      call(host.scene, "loadStage");
      Object wave = get(host.scene, "wave");
      byte[][] path = (byte[][]) get(wave, "path");
      ((int[]) get(wave, "hitPoints"))[0] = 2;
      // The boss starts with 2 hit points. An inward shot (speed -4) on path row 1 scores 200, an
      // outward shot on row 2 scores nothing, and the second inward hit, on row 3, destroys the
      // boss.
      shotAt(path[1][0], path[1][1], -4);
      call(wave, "update");
      assertEquals(200, getInt(host.scene, "score"));
      assertEquals(1, ((int[]) get(wave, "hitPoints"))[0]);
      int before = bullets().size();
      shotAt(path[2][0], path[2][1], 4);
      call(wave, "update");
      assertEquals("an outward shot does not hit", 200, getInt(host.scene, "score"));
      shotAt(path[3][0], path[3][1], -4);
      call(wave, "update");
      assertEquals(400, getInt(host.scene, "score"));
      // The kill appends 9 bullets of state 2 after the 2 shots placed since before. The next
      // update sets the wave state to 1 and appends one homing pickup.
      assertEquals(before + 2 + 9, bullets().size());
      call(wave, "update");
      assertEquals(1, getInt(wave, "state"));
      assertEquals(before + 2 + 9 + 1, bullets().size());
      assertEquals(Host.HOMING, getInt(bullets().lastElement(), "state"));
      assertEquals(2, getInt(bullets().elementAt(before + 2), "state"));
    });
  }

  @Test
  public void pickupsGiveLifeUpToThreeShieldBombsAndScoreGrowingWithLevel()
  {
    host.locked(() -> {
      int x = getInt(host.scene, "player.screenX"), y = getInt(host.scene, "player.screenY");
      // Each row puts a new pickup of one icon over the ship and collides it. Icon 0 adds a life
      // only below 3. Icon 1 gives shield 1 at level 0 and 2 at level 6, icon 2 gives 10 or 14
      // bombs at level 0 or 11, and icon 3 gives 300 or 306 points at level 0 or 6.
      int[][] cases = { // level, icon, lives before, then lives, shield, bombs, score after
          {0, 0, 2, 3, 0, 0, 0}, {0, 0, 3, 3, 0, 0, 0}, {0, 1, 3, 3, 1, 0, 0}, {6, 1, 3, 3, 2, 0, 0},
          {0, 2, 3, 3, 0, 10, 0}, {11, 2, 3, 3, 0, 14, 0}, {0, 3, 3, 3, 0, 0, 300}, {6, 3, 3, 3, 0, 0, 306}};
      for (int[] c : cases)
      {
        set(host.scene, "levelIndex", c[0]);
        set(host.scene, "lives", c[2]);
        set(host.scene, "score", 0);
        set(host.scene, "player.shieldCount", 0);
        set(host.scene, "player.bombCount", 0);
        call(host.scene, "spawnPickup");
        Object pickup = bullets().lastElement();
        set(pickup, "iconIndex", c[1]);
        set(pickup, "screenX", x);
        set(pickup, "screenY", y);
        call(host.scene, "checkCollision", x, y, 8, 8, 1);
        // Every collected pickup must end in state 5 with pendingTrack set to 2.
        assertEquals(5, getInt(pickup, "state"));
        int[] after = {getInt(host.scene, "lives"), getInt(host.scene, "player.shieldCount"),
            getInt(host.scene, "player.bombCount"), getInt(host.scene, "score")};
        assertEquals("icon " + c[1] + " on level " + c[0], c[3] + "," + c[4] + "," + c[5] + "," + c[6],
            after[0] + "," + after[1] + "," + after[2] + "," + after[3]);
        assertEquals(2, getInt(host.scene, "pendingTrack"));
      }
    });
  }

  @Test
  public void shieldTakesHitBeforeLife()
  {
    host.locked(() -> {
      set(host.scene, "player.shieldCount", 1);
      Object player = get(host.scene, "player");
      // An update runs before screenX and screenY are read, so the shot is placed where the ship
      // now stands.
      call(player, "update");
      int x = getInt(player, "screenX") - getInt(host.scene, "screenWidth") / 2;
      int y = getInt(player, "screenY") - getInt(host.scene, "screenHeight") / 2;
      // The first shot uses up the shield and leaves 3 lives, with player state 1 and flash set.
      // The second costs a life, sets player state 2 and pauses play.
      shotAt(x, y, 2);
      call(player, "update");
      assertEquals(0, getInt(player, "shieldCount"));
      assertEquals(3, getInt(host.scene, "lives"));
      assertEquals(1, getInt(player, "state"));
      assertTrue((Boolean) get(player, "flash"));
      shotAt(x, y, 2);
      call(player, "update");
      assertEquals(2, getInt(host.scene, "lives"));
      assertEquals(2, getInt(player, "state"));
      assertEquals(Host.PAUSED, host.state());
    });
  }
}
