/*
 * Tile map whose nonzero cells are drawn as frames of a grid sprite sheet loaded by loadSprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameSprite extends TileMap {

	public SpriteSheet sprite = null;

	public FrameSprite(String resource) {
		super(resource);
	}

	public void loadSprite(String resource, int columns, int rows) {
		if (this.sprite != null) {
			this.sprite = null;
		}

		this.sprite = new SpriteSheet();
		this.sprite.loadGrid(resource, columns, rows);
	}

	public void drawCell(Graphics g, byte value, int x, int y, int tileY, int tileX) {
		if (value != 0) {
			// The low 7 bits minus one give a row-major frame: value 5 with 4 columns is frame 4,
			// row 1, column 0. The high bit is ignored.
			int frameIndex = (value & 0x7f) - 1;
			int row = frameIndex / this.sprite.columns;
			int col = frameIndex % this.sprite.columns;
			this.sprite.drawCell(g, x, y, col, row);
		}
	}
}
