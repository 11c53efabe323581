/*
 * Draws the cells of an image grid through an MIDP Sprite that setGrid builds, so a cell is chosen
 * by frame index instead of by clipping the image. setGrid has to run before drawCell, which
 * relies on sprite being set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet2 extends SpriteSheet
{
  public Sprite sprite = null;

  public final void setGrid(
    Image image,
    final int columns,
    final int rows)
  {
    if (image != null)
      this.image = image;

    try
    {
      if (columns != 0 && this.image != null)
        cellWidth = this.image.getWidth() / columns;
      else
        cellWidth = 0;

      if (rows != 0 && this.image != null)
        cellHeight = this.image.getHeight() / rows;
      else
        cellHeight = 0;

      this.columns = columns;
      this.rows = rows;
      // Sprite needs the image size to be an exact, non-zero multiple of the frame size; otherwise
      // the constructor throws and the catch clears the grid, for example when columns is 0.
      sprite = new Sprite(this.image, cellWidth, cellHeight);
    }
    catch (final Exception e)
    {
      this.image = null;
      cellWidth = 0;
      this.columns = 0;
      this.rows = 0;
    }
  }

  public final void drawCell(
    final Graphics g,
    final int x,
    final int y,
    final int cx,
    final int cy)
  {
    if (cx < columns && cy < rows && image != null)
    {
      // Frames are counted row by row: in a 4-column grid, cell (1, 2) is frame 9.
      final int cell = (cy * columns) + cx;

      sprite.setPosition(x, y);
      sprite.setFrame(cell);
      sprite.paint(g);
    }
  }

  public final void drawFrame(
    final Graphics g,
    final int x,
    final int y,
    final int frame)
  {
    // The clip is saved here and restored after the inherited drawFrame, so whatever clip that
    // call leaves behind can't affect later drawing.
    final int clip_x = g.getClipX();
    final int clip_y = g.getClipY();
    final int clip_w = g.getClipWidth();
    final int clip_h = g.getClipHeight();

    super.drawFrame(g, x, y, frame);

    g.setClip(clip_x, clip_y, clip_w, clip_h);
  }
}
