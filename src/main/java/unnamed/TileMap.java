/*
 * Loads a grid of byte tile values from a resource and draws the part that is visible, calling
 * drawCell for each non-zero tile. load reads four little-endian ints and then one byte per cell,
 * row by row. draw turns a scroll position into tile indices, wraps column indices so the map
 * repeats to the right, and stops at the map's last row. Subclasses do the actual tile drawing by
 * overriding drawCell.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap
{
  public byte[][] cells = null;
  public int cellSize = 0;
  public int scale = 1;
  public int offsetY = 0;

  public TileMap(
    final String res)
  {
    load(res);
  }

  public final void load(
    final String res)
  {
    if (cells != null)
      cells = null;

    InputStream is = null;
    try
    {
      byte[] buffer = new byte[4];
      byte[] buffer1 = new byte[1];

      java.lang.Class cls = java.lang.Class.forName("java.io.DataInputStream");

      if (cls != null)
        is = cls.getResourceAsStream(res);

      if (is != null)
      {
        // header: cell size, scale, width, height as little-endian ints
        int size = is.read(buffer);

        // A short read leaves the field at its earlier value, 0 for cellSize and 1 for scale; only
        // the lower three bytes need masking because the top byte fills the high bits anyway.
        if (size == buffer.length)
          cellSize = (buffer[3] << 24) | ((buffer[2] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);

        size = is.read(buffer);

        if (size == buffer.length)
          scale = (buffer[3] << 24) | ((buffer[2] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);

        int width = 0;

        size = is.read(buffer);

        if (size == buffer.length)
          width = (buffer[3] << 24) | ((buffer[2] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);

        int height = 0;
        
        size = is.read(buffer);

        if (size == buffer.length)
          height = (buffer[3] << 24) | ((buffer[2] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);

        // A negative width or height throws NegativeArraySizeException, which is caught below with
        // cells still null.
        cells = new byte[height][width];

        if (cells != null)
        {
          for (int h = 0; h < height; h++)
          {
            for (int w = 0; w < width; w++)
            {
              size = is.read(buffer1);

              // A short read ends only the current row; later rows keep their default zero, which
              // draw treats as an empty tile.
              if (size != buffer1.length)
                break;

              cells[h][w] = buffer1[0];
            }
          }
        }
      }
    }
    catch (final Exception e)
    {
    }
    finally
    {
      try
      {
        if (is != null)
          is.close();
      }
      catch (final Exception e)
      {
      }
    }
  }

  public final void draw(
    final Graphics g,
    final int x,
    final int y,
    final int sx,
    final int sy,
    final int width,
    final int height)
  {
    // Requires a loaded map, since a null cells or a zero cellSize throws. For example, with
    // cellSize 16, scale 1 and sx 40, drawing starts at column 2 with tX 32, so that tile is drawn
    // 8 pixels left of x.
    final int scroll_x = sx / scale;
    final int scroll_y = (sy - offsetY) / scale;

    final int draw_tx = (scroll_x + width) / cellSize + 1;
    final int draw_ty = (scroll_y + height) / cellSize + 1;

    final int max_ty = (draw_ty >= cells.length) ? cells.length : draw_ty;

    int tY = scroll_y - (scroll_y % cellSize);

    for (int ty = scroll_y / cellSize; ty < max_ty; ty++)
    {
      int tX = scroll_x - (scroll_x % cellSize);

      for (int tx = scroll_x / cellSize; tx < draw_tx; tx++)
      {
        // Tiles above or left of the map's origin are skipped, while columns past the right edge
        // wrap modulo the map width.
        if (tx >= 0 && ty >= 0)
          if (cells[ty][tx % cells[0].length] != 0)
            drawCell(g, cells[ty][tx % cells[0].length], x + (tX - scroll_x), y + (tY - scroll_y), ty, tx % cells[0].length);

        tX += cellSize;
      }

      tY += cellSize;
    }
  }

  public void drawCell(
    final Graphics g,
    final byte cellValue,
    final int x,
    final int y,
    final int tileY,
    final int tileX)
  {
  }
}
