package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameSprite extends TileMap {

	public SpriteSheet sprite = null;

	public FrameSprite(String resource) {
		super(resource);
	}

	public void loadSprite(String resource, int cellWidth, int cellHeight) {
		if (this.sprite != null) {
			this.sprite = null;
		}

		this.sprite = new SpriteSheet();
		this.sprite.loadGrid(resource, cellWidth, cellHeight);
	}

	/**
	 * Zero is an empty cell. The low seven bits are a 1-based frame number laid out row by row:
	 * 0x85 with 3 columns draws column 1, row 1.
	 */
	public void drawCell(Graphics g, byte value, int x, int y, int w, int h) {
		if (value != 0) {
			int frameIndex = (value & 0x7f) - 1;
			int gridY = frameIndex / this.sprite.columns;
			int col = frameIndex % this.sprite.columns;
			this.sprite.drawCell(g, x, y, col, gridY);
		}
	}
}
