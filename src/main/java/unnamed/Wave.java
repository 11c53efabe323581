/*
 * Moves enemies along a path table of byte (x, y) offsets from the screen centre, counts hits on
 * them, fires back at the player and draws the ones still alive. loadWave sets up a single boss
 * with many hit points and loadTimedWave a staggered line of one-hit aliens, after which each
 * update call steps every position by direction and turns back at the end of the path. An alien
 * wave that gets back to the start calls advanceStage, a boss turns forward again, and destroying
 * every target calls spawnPickup. state 1 means idle and 0 means active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Wave
{
  public byte[][] path = null;
  public int[] positions = null;
  public int[] hitPoints = null;
  public int direction = 0;
  public int pathIndex = 0;
  public GameScreen level = null;
  public int timer = 0;
  public int interval = 30;
  public int state = 1;
  public static int baseHits = 10;
  public int kind = -1;
  public int lane = -1;
  public int animFrame = 0;

  public Wave(
    final GameScreen level)
  {
    this.level = level;
  }

  public final void reset()
  {
    path = null;
    positions = null;
    hitPoints = null;
    kind = -1;
  }

  public final void spawnScatter(
    final int cx,
    final int cy)
  {
    final int[][] pairs = 
    {
      {cx - 5, cy - 8},
      {cx, cy - 7},
      {cx + 6, cy - 5},
      {cx - 8, cy},
      {cx, cy},
      {cx + 4, cy},
      {cx - 8, cy + 9},
      {cx, cy + 7},
      {cx + 11, cy + 8}
    };

    for (int i = 0; i < pairs.length; i++)
    {
      ShotEffect item = new ShotEffect(level, level.blastSprite, level.fireSprite);

      item.screenX = pairs[i][0];
      item.screenY = pairs[i][1];

      level.bullets.addElement(item);
      item.stop(true);
    }
  }

  public final boolean update()
  {
    // Movement runs only while the wave is active with a path, but the boss animation below
    // advances on every call.
    if (state != 1 && path != null)
    {
      try
      {
        boolean complete = false;

        // pathIndex follows the lead target; at the path's end the wave turns back at twice its
        // forward speed.
        if (this.pathIndex >= path.length - 1)
          direction = -2;
        else if (this.pathIndex <= -1)
        {
          // Back at the start, an alien wave ends and the level moves on, while a boss turns
          // forward again at double speed.
          if (kind == -1)
          {
            state = 1;
            level.advanceStage();
          }
          else
            direction = 2;
        }
        else 
          timer++;

        if (positions != null)
        {
          // The wave is done only if no target has hit points left and it isn't at position -1;
          // hit points are checked before this call's hits are applied, so a kill is counted on
          // the next call.
          complete = (pathIndex != -1);

          for (int i = 0; i < positions.length; i++)
          {
            if (hitPoints[i] > 0)
              complete = false;

            int pos = 0;

            // Dead targets keep moving, but only live targets at a position on the path are tested
            // and can fire; trailing aliens start at negative positions, so one starting at -10
            // reaches the path ten calls after the first.
            positions[i] += direction;

            pos = positions[i];

            if (hitPoints[i] != 0)
            {
              if (pos >= 0 && pos < path.length)
              {
                if (path[pos] != null)
                {
                  byte xPos = path[pos][0];
                  byte yPos = path[pos][1];

                  if (level.checkCollision(xPos + (level.screenWidth / 2), yPos + (level.screenHeight / 2), 8, 8, -1))
                  {
                    // Every call that registers a collision removes one hit point and adds 200 to
                    // the score, so a level-3 boss with 13 hit points needs 13 such calls.
                    hitPoints[i]--;

                    level.score += 200;

                    if (kind != -1)
                    {
                      if (hitPoints[i] == 0)
                      {
                        spawnScatter(xPos + (level.screenWidth / 2), yPos + (level.screenHeight / 2));
                      }
                    }
                  }

                  // Bosses, and aliens from level 6 on, search the ten path points from pos-5 to
                  // pos+4 for one that lines up with the player, while earlier aliens try only
                  // their own point; a shot resets the timer, which all targets share.
                  if (kind != -1 || level.levelIndex >= 6)
                  {
                    if (timer >= interval)
                    {
                      for (int j = -5; j < 5; j++)
                      {
                        if (fireAtPlayer(pos + j))
                        {
                          timer = 0;
                          break;
                        }
                      }
                    }
                  }
                  else if (timer >= interval)
                  {
                    if (fireAtPlayer(pos))
                    {
                      timer = 0;
                    }
                  }
                }
              }
            }
          }

          if (complete)
          {
            state = 1;
            level.spawnPickup();
          }
        }

        this.pathIndex += direction;
      }
      catch (final Exception e)
      {
        e.printStackTrace();
      }
    }

    if (kind != -1)
    {
      animFrame++;

      // The boss animation cycles through frames 0 to 3, one step per call, and drawAnim turns the
      // frame into a blast cell.
      if (animFrame >= 4)
        animFrame = 0;
    }

    return true;
  }

  /**
   * Fires a shot and returns true when the path point lies within 4 units of the position
   * projected along the player's angle.
   */
  public final boolean fireAtPlayer(
    final int pos)
  {
    boolean result = false;

    if (path != null)
    {
      if (pos >= 0 && pos < path.length)
      {
        byte xPos = path[pos][0];
        byte yPos = path[pos][1];
        // radius stays at |y| when the player's angle is below 4 in magnitude or its sine is zero.
        int radius = FixedTrig.abs(yPos);

        if (FixedTrig.abs(level.player.angle) >= 4)
        {
          if (FixedTrig.sin(-level.player.angle) != 0)
          {
            radius = FixedTrig.toFixed(xPos) / FixedTrig.sin(-level.player.angle);
            radius = FixedTrig.abs(radius);
          }
        }

        final int u = FixedTrig.mulCos(radius, -level.player.angle);
        final int w = FixedTrig.mulSin(radius, -level.player.angle);

        if (u < yPos + 4 && u > yPos - 4 && w < xPos + 4 && w > xPos - 4)
        {
          // Aliens pass their lane and bosses their kind as the last fireShot argument.
          if (kind == -1)
            level.fireShot(radius, level.player.angle, 2, lane);
          else
            level.fireShot(radius, level.player.angle, 2, kind);

          result = true;
        }
      }
    }

    return result;
  }

  public final void drawTargets(
    final Graphics g)
  {
    if (g != null)
    {
      // Must be called only after loadWave or loadTimedWave has set positions and path. Targets
      // are drawn from last to first, so earlier ones end up on top.
      for (int i = positions.length - 1; i >= 0; i--)
      {
        if (positions[i] >= 0 && positions[i] < path.length)
        {
          if (hitPoints[i] != 0)
          {
            int pos = positions[i];
            byte xPos = path[pos][0];
            byte yPos = path[pos][1];

            if (kind == -1 && level.alienSprite != null)
              level.drawAlien(g, xPos, yPos, lane);
            else if (kind != -1 && level.bossSprite != null)
            {
              level.drawBoss(g, xPos, yPos, kind);

              // A boss at or below half of baseHits, 5 hit points with the default 10, shows the
              // blast animation over itself, centred by subtracting half the boss cell size; a
              // level-3 boss with 13 hit points reaches that after 8 hits.
              if (hitPoints[i] <= baseHits / 2)
              {
                drawAnim(g, level.screenWidth / 2 + xPos - level.bossSprite.cellWidth / 2, level.screenHeight / 2 + yPos - level.bossSprite.cellHeight / 2);
              }
            }
          }
        }
      }
    } 
  }

  public final void drawAnim(
    final Graphics g,
    final int x,
    final int y)
  {
    if (level.blastSprite != null)
    {
      switch (animFrame)
      {
        case 0: level.blastSprite.drawCell(g, x, y, 1, 0); break;
        case 1: level.blastSprite.drawCell(g, x, y, 2, 0); break;
        case 2: level.blastSprite.drawCell(g, x, y, 3, 0); break;
        case 3: level.blastSprite.drawCell(g, x, y, 0, 1); break;
      }
    }
  }

  public final void loadWave(
    final String res,
    final int levelIndex)
  {
    reset();

    state = 0;
    path = GameScreen.readResourceTable(res);
    positions = new int[1];
    hitPoints = new int[1];
    positions[0] = 0;
    hitPoints[0] = baseHits + levelIndex;
    // The interval shrinks as the level grows: level 0 gives 20, level 3 gives 5, and level 20 and
    // above give 0. levelIndex must not be -1.
    interval = 20 / (levelIndex + 1);
    pathIndex = 0;
    direction = 1;
    // kind takes one of five values that drawBoss and fireShot receive; level 7 gives kind 2.
    kind = levelIndex % 5;
    lane = -1;
  }

  public final void loadTimedWave(
    final String res,
    final int count,
    final int levelIndex)
  {
    try
    {
      reset();

      state = 0;
      path = GameScreen.readResourceTable(res);
      positions = new int[count];
      hitPoints = new int[count];

      for (int i = 0; i < positions.length; i++)
      {
        // Aliens are spaced ten path points apart, the i-th starting 10 times i points before the
        // start; with count 3 they start at 0, -10 and -20.
        positions[i] = -10 * i;
        hitPoints[i] = 1;
      }

      // For example, level 2 gives 60/3 = 20 frames between shots.
      interval = 60 / (levelIndex + 1);
      pathIndex = 0;
      direction = 1;
      // lane takes one of five values that drawAlien and fireShot receive; level 7 gives lane 2.
      lane = levelIndex % 5;
      kind = -1;
    }
    catch (final Exception e)
    {
    }
  }
}
