package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for level objects; subclasses override update, draw and tick.
 */
public class Actor
{
  public GameScreen level = null;

  public Actor(
    final GameScreen level)
  {
    this.level = level;
  }

  public boolean tick()
  {
    return true;
  }

  public void update(
    final int action,
    final int keyCode)
  {
  }

  public void draw(
    final Graphics g,
    final int width,
    final int height)
    {
  }
}
