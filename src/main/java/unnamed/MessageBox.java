package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageBox 
		extends Actor {

	/** The user-defined ID describing the message box. Assigned by the game 
	 * screen. */
	public int kind = -1;
	
	/** The text of the box's title bar. */
	public byte[] title = null;
	public byte[] body = null;
	
	/** The number of revealed characters in the body of the box. */
	public int revealed = 0;
	
	/** The length of the data buffer in the body of the box. */
	public int bodyLength = 0;
	
	/** Indicates whether a cursor should be drawn at the end of the text. */
	public int cursorOn = 1;
	
	/** The x position of the text as it is drawn on the box. */
	public int caretX = 0;
	
	/** The y position of the first line. */
	public int lineY = 0;
	
	/** The position of the message box on the screen. */
	public int boxX = 0;
	public int openX = 0;
	public int boxY = 0;
	
	/** The size of the message box. */
	public int boxWidth = 0;
	public int boxHeight = 0;
	
	/** The size of the frame surrounding the button text. */
	public int buttonWidth = 0;
	public int buttonHeight = 0;
	
	/** The number of pixels the dialog box travels with each step. */
	public int slideStep = 0;
	
	/** Indicates whether the dialog is slated for closing. */
	public boolean closing = false;
	
	/** Initializes a new message box of the given kind, using the given title
	 * and body text. */
	public MessageBox(GameScreen game, byte[] title, byte[] body, int id){
		super(game);
		
		// Kinds 8, 9 and 10 get a short box of 75 pixels, kind 12 a tall one of 113, and all other
		// kinds 94.
		boxWidth = level.screenWidth - 20;
		if (id != 8 && id != 9 && id != 10){
			if (id == 12) boxHeight = 113;
			else boxHeight = 94;
		} else boxHeight = 75;
		
		openX = 20;
		
		// The box starts just past the right edge of the screen. On a 176 pixel screen it is 156
		// wide and moves 31 pixels a tick: 145, 114, 83, 52, 21, then it is clamped to 20.
		slideStep = boxWidth / 5;
		boxX = level.screenWidth;
		boxY = (level.screenHeight - boxHeight) / 2;
		
		// Set the text
		this.title = title; 
		this.body = body;
		
		// Kind 2 appends the score to the body text
		if (id == 2){
			// The score is put on a new line after the decoded body. Characters the charset lacks
			// are lost in the decode and encode round trip.
			String scoreText = level.text.decode(body);
			
			if (scoreText != null){
				String pointText = scoreText + "\n" + level.score;
				this.body = level.text.encode(pointText);
			}
		}
		
		this.kind = id;
		
		// Determine the size of the frame around the button
		if (level != null && level.text != null){
			byte[] button = level.text.getEncoded(
					LocalizedText.STR_CONTINUE);
			buttonWidth = level.text.measureWidth(button, 0, -1) + 16;
			buttonHeight = level.text.getLineHeight() + 4;
		}
	}
	
	/** Opens the dialog box at once with its whole text revealed. */
	public final void reset(){
		
		boxX = openX;
		startText(boxX + 10, boxY + 25);
		revealed = bodyLength;
	}
	
	/** Restarts the text reveal with lines starting at y. The x parameter is
	 * not used. */
	public final void startText(int x, int y){

		if (body != null){
			bodyLength = body.length;
			// The caret is the box centre because lines are drawn centred (align 1).
			caretX = boxX + boxWidth / 2;
			lineY = y;
		}
		revealed = 0;
	}
	
	/** Slides the box and updates the text reveal. Always returns true. */
	public final boolean tick(){
		
		if (!closing){

			if (boxX > openX){
				boxX -= slideStep;
				if (boxX <= openX){
					boxX = openX;
					startText(boxX + 10, boxY + 25);
				}
			} else if (bodyLength > 0 && revealed < bodyLength) {
				// Two characters are revealed per tick, clamped so the count never passes the body
				// length.
				revealed += 2;

				if (revealed > bodyLength) revealed = bodyLength;
				cursorOn = 1;
			} else {
				// Flash the cursor to show that it is waiting for input
				if (cursorOn > 0) cursorOn = 0;
				else cursorOn = 1;
			}
		} else {
			if (boxX < level.screenWidth){
				boxX += slideStep;
				// The caret moves with the box so that the text slides out with it.
				caretX += slideStep;
			}
			
			// Destroy the dialog box
			if (boxX >= level.screenWidth){
				// The overlay is removed before the kind is passed to the screen's command
				// handler.
				level.removeOverlay(this);
				level.onDialogClosed(kind);
			}
		}
	
		// Always true, so the box is redrawn on every tick while it is shown.
		return true;
	}
	
	/** The dialog is closed down when the player presses the fire button. */
	public final void update(int action, int key){
		
		// Input counts only once the box has fully slid in.
		if (action == Canvas.FIRE && boxX == openX){
			if (kind == 8){
				
				// Kind 8 closes at once and, when there is a network object, clears it.
				closing = true;
				if (level.network != null) {
					level.network.clear();
					return;
				}
			} else {
				// Other kinds wait for the whole text to be revealed, except kinds 1 and 11, which
				// close even mid-reveal.
				if (revealed == bodyLength || kind == 1 || kind == 11)
					closing = true;
			}
		}
	}

	/** Draws the revealed text in the message box. */
	public final void drawText(Graphics buffer){

		if (revealed > 0 && body != null){
			buffer.setClip(boxX, boxY, boxWidth, boxHeight);
			int y = lineY;
			int x = caretX;
			
			int nextBreak = 0;
			
			// Render the text incrementally, one line at a time
			for (int length = 0; nextBreak + length <= revealed; length++){
	
				x = caretX;
				
				int width = level.text.measureWidth(
						body, nextBreak, length);
				// A line ends when it reaches the width limit of boxWidth - 30, the revealed
				// count, the end of the body, or a newline code.
				if (width >= boxWidth - 30 
						|| nextBreak + length >= revealed 
						|| nextBreak + length >= body.length 
						|| body[nextBreak + length] == level.text.newlineCode){
				
					// Find the next newline
					int linebreak = level.text.findByte(
							body, level.text.newlineCode, 
							nextBreak, true);
					
					// Send forced line breaks to the output buffer
					if (linebreak >= 0 && linebreak <= nextBreak + length) 
						length = linebreak - nextBreak + 1;
					else linebreak = -1;
					
					width = 
						level.text.measureWidth(
								body, nextBreak, length); 
					
					// A line that is still too wide is cut back to the last space before its end,
					// provided that space lies after the line start.
					if (width >= boxWidth - 30){
						
						// Break at the last space before the end of the box
						int lastSpace = level.text.findByte(
								body, level.text.spaceCode, 
								nextBreak + length, false);
						if (lastSpace > nextBreak) length = lastSpace - nextBreak + 1;
					}
					
					// A line ending in a newline is drawn without it
					if (length > 0 && linebreak == -1) 
						x = level.text.drawBytes(
								buffer, body, nextBreak, length, x - 4, y, 1);
					else if (length > 1) 
						x = level.text.drawBytes(
								buffer, body, nextBreak, length - 1, x - 4, y, 
								1);

					// Setting length to 0 resets the scan, and the loop increment then starts the
					// next line with a length of 1.
					y += level.text.getLineHeight() + 2;
					nextBreak += length;
					length = 0;
				}
			}
			
			// Draw the cursor
			if (cursorOn > 0){
				buffer.setColor(0x8FFF6A);
				// y has already moved one line down, so the cursor sits on the last line drawn,
				// just after its end x.
				buffer.fillRect(x + 1, y - level.text.getLineHeight() - 2, 5,
						level.text.getLineHeight());
			}
		}
	}
	
	/** Draws the message box. */
	public final void draw(Graphics buffer, int clipW, int clipH){
		
		buffer.setClip(boxX, boxY, boxWidth, boxHeight);
		
		// Draw a drop shadow
		if (kind == 8 || kind == 9 || kind == 10 || kind == 11){
			buffer.setColor(0x0);
			buffer.fillRect(boxX + 4, boxY, boxWidth - 4, boxHeight - 4);
		}
		
		int inset = level.drawPanel(buffer, boxX, boxY, boxWidth, boxHeight);
		buffer.setClip(0, 0, clipW, clipH);
		
		if (kind == 9){
			
			// Draw a red bar behind the title
			buffer.setColor(0xFF0000);
			buffer.fillRoundRect(
					boxX + inset - 5, boxY + 3, boxWidth, 9, 3, 3);
		}
		
		// Align 4 does not set bit 1, so the title is drawn from the left edge of the panel inset.
		level.text.drawBytes(
				buffer, title, -1, -1, boxX + inset, boxY + 4, 4);
		
		// Draw the text
		drawText(buffer);

		// Draw the button below the text
		byte[] button = null;
		
		if (kind == 8){
			
			button = level.text.getEncoded(LocalizedText.STR_CANCEL);
		} else {
			button = level.text.getEncoded(LocalizedText.STR_CONTINUE);	
		}
		
		// The button shows as active only when the box is open and either all the text is shown or
		// the kind is 1.
		boolean active = boxX == openX && 
				(revealed == bodyLength || kind == 1);
		
		level.drawTextBox(
				buffer, boxX + (boxWidth - buttonWidth) / 2 + 2, 
				boxY + boxHeight - buttonHeight - 10, 
				buttonWidth, buttonHeight, button, active);
		
		// Drawn last, this strip covers the right 10 pixels of the screen, over the box as it
		// slides in and out.
		level.drawPanel(
				buffer, level.screenWidth - 10, 0, 10, level.screenHeight);
	}
}
