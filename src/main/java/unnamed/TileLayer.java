/*
 * Draws map tiles from a grid sheet. A cell value of 0 is empty, and its low seven bits give a
 * 1-based tile number counted across rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileLayer extends FrameSprite {
	public SpriteSheet sheet = null;

    public TileLayer( String name, GameScene parent) {
        super( name);
    }

	public final void loadSprite(String name, int columns, int rows) {
		if (sheet != null)
			sheet = null;

		sheet = new SpriteSheet2();
		sheet.loadGrid(name, columns, rows);
	}

    public final void drawCell(Graphics g, byte value, int x, int y, int tileY, int tileX) {
		int tileIndex;

		if ( value != 0 )	{
			// Example: 0x85 masks to 5, tile index 4; with 3 columns, that is row 1, column 1.
			value &= 127;
			tileIndex = value - 1;

            int row, col;
			row = tileIndex / sheet.columns;
			col = tileIndex % sheet.columns;
            sheet.drawCell(g, x, y, col, row);
		}
	}
}
