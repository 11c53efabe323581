package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Represents a sprite sheet image which can be subdivided into equally-sized
 * cells. */
public class SpriteSheet {

	/** The image wrapped by this object. */
	public Image image = null;

	/** The common width of all the cells. */
	public int cellWidth = 0;

	/** The common height of all the cells. */
	public int cellHeight = 0;

	/** The number of columns in the grid. */
	public int columns = 0;

	/** The number of rows in the grid. */
	public int rows = 0;

	/** An optional list of frames used to override subdividing the image into
	 * equal sized rectangles. */
	public int[][] frames = null;

	/** Initializes a new sprite sheet using data from the image stored in path.
	 * Then divides the image into a grid of regular rows and columns. If either
	 * columns or rows is zero, or if the image can't be loaded, the image will
	 * not be subdivided. */
	public final void loadGrid(String path, int columns, int rows){
		// A failed load is swallowed and leaves every field as it was, so a sheet loaded before
		// keeps its image and grid.
		Image imageToLoad = null;
		try {
			imageToLoad = Image.createImage(path);
		} catch (IOException ioe){}
		if (imageToLoad != null) setGrid(imageToLoad, columns, rows);
		
	}
	
	/** Initializes a new sprite sheet with data from an existing image object.
	 * Then divides the image into a grid of regular rows and columns. If either
	 * columns or rows is zero, or if the image can't be loaded, the image will
	 * not be subdivided. */
	public void setGrid(Image imageToSet, int columns, int rows){
		// A null image keeps the current image, so this call can re-grid an image already held.
		if (imageToSet != null) image = imageToSet;
		try{
			// Integer division drops any remainder: a 100 pixel wide image in 8 columns gives
			// cells 12 wide, and the last 4 pixels are never shown. Zero columns gives width 0
			// instead of a division by zero.
			cellWidth = 
				columns != 0 && image != null ? (image.getWidth() / columns) : 0;
			cellHeight = 
				rows != 0 && image != null ? (image.getHeight() / rows) : 0;
			this.columns = columns;
			this.rows = rows;
		} catch (Exception e){
			image = null;
			cellWidth = 0;
			this.columns = 0;
			this.rows = 0;
		}
	}

	/** Initializes a new sprite sheet using data from the image stored in path.
	 * The sprite sheet will be divided into a list of frames. If the image
	 * can't be loaded, the image will not be subdivided. */
	public final void loadFrames(String path, int[][] frameList){
		Image imageToLoad = null;
		
		try {
			imageToLoad = Image.createImage(path);
		} catch (IOException ioe){}
		
		if (imageToLoad != null) setFrames(imageToLoad, frameList);
	}

	/** Initializes a new sprite sheet with data from an existing image object.
	 * Then divides the image into a list of custom frames. If the image can't
	 * be loaded, no subdivisions will be made. */
	public final void setFrames(Image imageToSet, int[][] frameList){
		if (imageToSet != null) image = imageToSet;
		
		if (frameList != null){
			try {
				// Frame mode stores the frames as one row of frame-count columns. It zeroes the
				// cell size, so drawCell clips to an empty area.
				cellWidth = 0;
				cellHeight = 0;
				columns = frameList.length;
				rows = 1;
				frames = frameList;	
			} catch (Exception ex){
				image = null;
				cellWidth = 0;
				columns = 0;
				rows = 0;
			}
		}
	}

	/** Draws a single cell from a sprite sheet to the given graphics context,
	 * at x, y, using the image offsets and clipping given in col, row. */
	public void drawCell(Graphics gc, int x, int y, int col, int row){
		
		if (col < columns && row < rows && image != null){
			gc.setClip(x, y, cellWidth, cellHeight);
			// The whole image is shifted so that cell (col, row) lands on x, y, and the clip hides
			// the rest: column 3 of 12-pixel cells draws the image at x - 36.
			gc.drawImage(
					image, x - cellWidth * col, y - cellHeight * row, 
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/** Draws a single cell from a sprite sheet to the given graphics context,
	 * at x, y, using the list of frames to draw the cell at the given frame
	 * offset. */
	public void drawFrame(Graphics gc, int x, int y, int frame){
		
		if (frames != null && frame < frames.length && image != null){
			// Each frame is { x, y, width, height } within the image. The clip uses the width and
			// height, and the image is shifted by the x and y.
			gc.setClip(x, y, frames[frame][2], frames[frame][3]);
			gc.drawImage(
					image, x - frames[frame][0], y - frames[frame][1], 
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
