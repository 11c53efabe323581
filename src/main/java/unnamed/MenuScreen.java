package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** The game's menu, shown either from the main screen or when the game is
 * paused. */
public final class MenuScreen
		extends Actor 
		implements CommandListener{

	/** Mode constant indicating that the menu is being viewed from the main
	 * screen. */
	public static int MODE_PLAY = 0;
	
	/** Mode constant indicating that the menu is being viewed from a paused
	 * state. */
	public static int MODE_PAUSE = 1;
	
	/** Flag indicating that the screen needs to be redrawn. */
	public boolean needsRepaint = true;
	
	/** The internationalized text used by the menu screen. */
	public LocalizedText text = null;
	
	/** The menu list. */
	public ScrollTable menuList = null;
	
	/** Indicates whether the menu is being viewed from a paused state or from
	 * the main menu. */
	public int mode = MODE_PLAY;
	
	/** Builds the menu for the given mode. */
	public MenuScreen(
			GameScreen levelToSet, LocalizedText textToSet, int modeToSet){
		super(levelToSet);
		text = textToSet;
		mode = modeToSet;
		int columnWidth = 0;
		int startX = 10;
		// The vertical start is fixed from the screen height alone; the item count does not change
		// it.
		int startY = (level.screenHeight - 66) / 2;
		int[] columnWidths = new int[]{level.screenWidth - startX * 2};
		menuList = 
			new ScrollTable(
					level, level.text, 
					6, 1,
					columnWidths, 11, level.screenWidth - startX * 2, 
					10, startY);
		menuList.alignFlags = 1;
	
		menuList.highlightBorder = true;
		
		// Populate the menu options
		if (mode == MODE_PLAY){
			// Row order fixes the indices that activate() acts on: 0 and 1 depend on the mode,
			// then 2 high scores, 3 sound, 4 about and 5 quit. Moving a row here means changing
			// activate() too.
			menuList.addRow(text.getEncoded(LocalizedText.STR_NEW_GAME));
			menuList.addRow(text.getEncoded(LocalizedText.STR_INSTRUCTIONS));
		} else if (mode == MODE_PAUSE){
			menuList.addRow(text.getEncoded(LocalizedText.STR_CONTINUE));
			menuList.addRow(text.getEncoded(LocalizedText.STR_RESTART));
		}
		menuList.addRow(text.getEncoded(LocalizedText.STR_HIGH_SCORES));
		// The sound row names the action the user can take, which is the opposite of the current
		// state.
		if (level.soundOn) 
			menuList.addRow(text.getEncoded(LocalizedText.STR_SOUNDS_OFF));
		else menuList.addRow(text.getEncoded(LocalizedText.STR_SOUNDS_ON));
		menuList.addRow(text.getEncoded(LocalizedText.STR_ABOUT));
		menuList.addRow(text.getEncoded(LocalizedText.STR_QUIT));
		
		// Accommodate long translations
		if (level != null && level.text != null){
			for (int c = 0; c < menuList.rows.size(); c++){
				byte[][] row = (byte[][]) menuList.rows.elementAt(c);
				if (row != null && row[0] != null){
					int itemWidth = level.text.measureWidth(row[0], 0, -1);
					if (columnWidth < itemWidth) columnWidth = itemWidth;
				}
			}
		}
		// Menu items are padded by 24 pixels and centred. With a 176 pixel screen and a widest
		// item of 100, the column is 124 wide and starts at x = 26. If no width is measured, the
		// defaults from the constructor stay.
		if (columnWidth != 0){
			columnWidth += 24;
			menuList.columnWidth = columnWidth;
			menuList.startX = (level.screenWidth - columnWidth) / 2;
			menuList.columnWidths[0] = columnWidth;
		}		
		
		menuList.selected = 0;
	}
		
	/** Called when this screen is activated. Performs the action the user
	 * selected, depending on the menu item text in the current row. */
	public final void activate(){
		
		if (mode == MODE_PLAY){
			if (menuList.selected == 0){
				level.removeOverlay(this);
				level.restartGame();
			} else if (menuList.selected == 1){
				level.openInstructions();
				level.removeOverlay(this);
			}
		} else if (mode == MODE_PAUSE){
			if (menuList.selected == 0){
				level.removeOverlay(this);
				level.resumeGame();
			}
			if (menuList.selected == 1){
				level.removeOverlay(this);
				level.restartGame();
			}
		}
		
		// These indices hold in both modes because rows 2 to 5 are added in the same order
		// whatever the mode.
		if (menuList.selected == 2){
			level.removeOverlay(this);
			level.openOnlineScreen();
		} else if (menuList.selected == 4){
			level.removeOverlay(this);
			level.openAbout();
		} else if (menuList.selected == 3){
			// Sound changes in place. The overlay stays open and only the label of the selected
			// row is rewritten.
			level.soundOn = !level.soundOn;
			
			byte[] option = null;
			
			if (level.soundOn){
				option = text.getEncoded(LocalizedText.STR_SOUNDS_OFF);
				level.midlet.playSound(4);				
			} else {
				option = text.getEncoded(LocalizedText.STR_SOUNDS_ON);
				level.midlet.stopTrack(4);
			}
		
			menuList.setCell(menuList.selected, 0, option);
		} else if (menuList.selected == 5){
			level.removeOverlay(this);
			level.exitGame();
		}
	
	}
	
	/** Updates the menu. Responds to key and command actions. */
	public final void update(int action, int key){
		
		switch (action){
			case Canvas.UP: 
				// Up on the first row wraps to the last, and down on the last row wraps to the
				// first.
				if (menuList.selected == 0) 
					menuList.selected = menuList.rows.size() - 1; 
				else menuList.scrollUp();
				break;
			case Canvas.DOWN:
				if (menuList.selected == menuList.rows.size() - 1) 
					menuList.selected = 0;
				else menuList.scrollDown();
				break;
			case Canvas.FIRE:
				activate();
				break;
		}		
		// Set after any key, even one that is not handled, so each input costs one redraw.
		needsRepaint = true;
	}
	
	/** Returns true if the menu needs to be redrawn, false otherwise, and
	 * clears the flag. */
	public final boolean tick(){

		// Reading clears the flag, so a second call returns false until update() sets it again.
		boolean was = needsRepaint;
		if (needsRepaint) needsRepaint = false;
		return was;
	}
	
	/** Draws the menu. */
	public final void draw(Graphics g, int clipW, int clipH){
		
		g.setClip(0, 0, clipW, clipH);
		if (g != null && level != null && level.menuSprite != null){
			// Any failure while drawing the panel, title or frame is swallowed, so the list below
			// is still drawn.
			try {
				level.drawPanel(g, 0, 0, clipW, clipH);
				g.setClip(0, 0, clipW, clipH);
				text.drawStringId(
						g, LocalizedText.STR_MAIN_MENU, clipW / 2, 3, 1);
				g.setColor(0x00FF00);
				
				// The frame sits 2 pixels left of and 4 pixels above the list, and is sized from
				// the row count.
				g.drawRect(menuList.startX - 2, 
						menuList.startY - 4, 
						menuList.columnWidth + 3, 
						menuList.rowHeight * menuList.rows.size() + 4);
			} catch (Exception ex){}
		}
		
		menuList.draw(g, clipW, clipH);
	}
	
	/** Returns the display to the game canvas. */
	public final void commandAction(Command c, Displayable s){
		Display.getDisplay(level.midlet).setCurrent(level.canvas);
	}
}
