package fb;

import static fb.Host.call;
import static fb.Host.get;
import static fb.Host.getInt;
import static fb.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, stepped with the scene loop held. */
public class PlayRulesTest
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

  private Vector<?> bullets()
  {
    return (Vector<?>) get(host.scene, "bullets");
  }

  /** Puts a shot of the given direction right on a point given from the screen centre. */
  private Object shotAt(int x, int y, int velocityX)
  {
    call(host.scene, "fireShot", 40, 0, velocityX, 0);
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
      int[][] cases = { // level, icon, lives before, then lives, shield, bombs, score after
          {0, 0, 2, 3, 0, 0, 0}, {0, 0, 3, 3, 0, 0, 0}, {0, 1, 3, 3, 1, 0, 0}, {6, 1, 3, 3, 2, 0, 0},
          {0, 2, 3, 3, 0, 10, 0}, {11, 2, 3, 3, 0, 14, 0}, {0, 3, 3, 3, 0, 0, 300}, {6, 3, 3, 3, 0, 0, 306}};
      for (int[] c : cases)
      {
        set(host.scene, "levelIndex", c[0]);
        set(host.scene, "lives", c[2]);
        set(host.scene, "score", 0);
        set(host.scene, "player.shotCount", 0);
        set(host.scene, "player.bombCount", 0);
        call(host.scene, "spawnPickup");
        Object pickup = bullets().lastElement();
        set(pickup, "iconIndex", c[1]);
        set(pickup, "screenX", x);
        set(pickup, "screenY", y);
        call(host.scene, "checkCollision", x, y, 8, 8, 1);
        assertEquals(5, getInt(pickup, "state"));
        int[] after = {getInt(host.scene, "lives"), getInt(host.scene, "player.shotCount"),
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
      set(host.scene, "player.shotCount", 1);
      Object player = get(host.scene, "player");
      call(player, "update");
      int x = getInt(player, "screenX") - getInt(host.scene, "screenWidth") / 2;
      int y = getInt(player, "screenY") - getInt(host.scene, "screenHeight") / 2;
      shotAt(x, y, 2);
      call(player, "update");
      assertEquals(0, getInt(player, "shotCount"));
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
