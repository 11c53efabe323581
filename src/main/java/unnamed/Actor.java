package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for level objects; subclasses override update, draw and isActive.
 */
public class Actor
{
  public GameScreen level = null;

  public Actor(
    final GameScreen level)
  {
    this.level = level;
  }

  public boolean isActive()
  {
    return true;
  }

  public void update(
    final int scroll_x,
    final int scroll_y)
  {
  }

  public void draw(
    final Graphics g,
    final int offsetX,
    final int offsetY)
    {
  }
}
