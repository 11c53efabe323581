/*
 * Collects a nick name and password with multi-tap number-key entry, then sends them as a login or
 * registration request. update edits three fixed 16-byte buffers (entries) at per-field cursors
 * and writes each typed character at once. tick counts holdTicks down and then advances the
 * cursor, which commits the character. draw and drawField render the fields, masking every field
 * except the registration nick name with maskRow. submit checks the fields and posts lines through
 * HttpPoster; the reply comes back to onSuccess or onFailure, and both lock on the level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AccountScreen extends Actor implements HttpCallback {

	public HttpPoster requester = null;

	/**
	 * One zero-terminated buffer per field. Register mode uses all three and login mode only index
	 * 0; the number-key check in update keeps the last byte 0.
	 */
	public byte[][]		entries		= new byte[ 3 ][ 16 ];
	public int				focus		= 0;
	/**
	 * Per-field insertion index. While holdTicks > 0 the pending character sits at this index, not
	 * before it.
	 */
	public int[]			cursors		= new int[ 3 ];
	/**
	 * Mask characters for hidden fields: 16 copies of the constructor's fill byte, drawn in place
	 * of the typed bytes.
	 */
	public byte[]			maskRow		= null;
	/**
	 * Flipped by each tick; the cursor bar is drawn only while this is 0, so it blinks.
	 */
	public int				cursorVisible	= 1;
	/**
	 * X of the cursor bar, computed by drawField after it has drawn the bar, so each frame uses
	 * the previous frame's value. It stays -1 until the focused field has been drawn once.
	 */
	public int				cursorX		= -1;


	// characters cycled through by the number keys 0-9
	public static final byte[][] keyChars = new byte[][]	{
		{ 0, (byte)'$' }, { '%','&','\'','(', 27 }, { 1, 2, 3, 28 }, { 4, 5, 6, 29 },
		{ 7, 8, 9, 30 }, { 10, 11, 12, 31 }, { 13, 14, 15, 32 }, { 16, 17, 18, 19, 33 },
		{ 20, 21, 22, 34 }, { 23, 24, 25, 26, 35 }
	};


	/**
	 * Non-zero while a typed character is pending; set to 15 on each number key and counted down
	 * by tick.
	 */
	public int				holdTicks	= 0;
	/**
	 * Number key whose keyChars row is being cycled; charIndex is the position in that row.
	 */
	public int				lastKey		= -1;
	public int				charIndex	= 0;
	// 6: register, otherwise login
	public short			mode		= 6;


	/**
	 * Indices into entries and cursors. LOGIN_FIELD shares index 0 with NAME_FIELD because login
	 * mode has a single field.
	 */
	public static short NAME_FIELD			= 0;
	public static short PASSWORD_FIELD		= 1;
	public static short CONFIRM_FIELD		= 2;
	public static short LOGIN_FIELD		= 0;


	public AccountScreen(GameScreen level, HttpPoster requester, short mode, byte fill) {
	super(level);
	this.requester = requester;
	this.mode = mode;
	// The constructor's fill byte is copied into all 16 mask bytes, so every hidden character is
	// drawn as the same glyph.
	this.maskRow = new byte[ 16 ];
	for (int i = 0; i < 16; i++ ) {
		maskRow[ i ] = fill;
	}
    }


	/**
	 * Each call flips the cursor blink and counts holdTicks down. At 0 the focused cursor moves
	 * past the pending character, committing it: a key press sets 15, so the 15th tick after it
	 * commits unless another key comes first. Returns true in every case.
	 */
	public final boolean tick() {
        if (this.cursorVisible > 0)
            this.cursorVisible = 0;
        else
            this.cursorVisible = 1;

		if (this.holdTicks > 0) {
			this.holdTicks--;
			if (this.holdTicks == 0)
				++this.cursors[ this.focus ];
		}
		return true;
	}



	/**
	 * Login takes the nick name from level.playerName and the password from field 0. Registration
	 * reads all three fields and needs a non-empty password equal to the confirmation. A failed
	 * check shows an alert and sends nothing.
	 */
	public final void submit(boolean isLogin) {

		String	nickname, password, testword;
        LocalizedText text = level.text;

		if ( isLogin )
        {
			nickname	= this.level.playerName;
			password	= text.decode( this.entries[ LOGIN_FIELD ] );
			testword	= "";
		}
		else {
			nickname	= text.decode( this.entries[ NAME_FIELD ] );
			password	= text.decode( this.entries[ PASSWORD_FIELD ] );
			testword	= text.decode( this.entries[ CONFIRM_FIELD ] );
		}
		if(nickname.length() == 0)
			showAlert( text.getEncoded( LocalizedText.STR_WRONG_NICK_NAME ));
		else if (!isLogin && (password.length() == 0 || password.compareTo(testword) != 0))	{
			showAlert(text.getEncoded( LocalizedText.STR_WRONG_PASSWORD ));
			// showAlert has just moved focus to field 0, so focus is set again to put the user
			// back on the password, with its cursor at 0; the field bytes are left in place.
			focus = PASSWORD_FIELD;
			this.cursors[ this.focus ] = 0;
		}
		else	{
            try{
            	// The request has one line each for the command word, nick name, password and
            	// locale.
            	EscapedWriter	msg = new EscapedWriter();

            	if(isLogin)	{
            		msg.appendLine( "Login" );
            	}
            	else	{
           			msg.appendLine( "Register" );
            	}
			
            	msg.appendLine( nickname );
				msg.appendLine( password );
            	msg.appendLine( text.locale );

                // onSuccess closes this dialog through level.closeDialog.
                level.openWaitDialog();
     
            	// the reply arrives through onSuccess / onFailure
            	String content = msg.getText();
            	requester.post( content, this);
            } catch( Exception e ) {}
		}
	} // submit()


	/**
	 * keyCode selects the action; keyAction is not read. The up, down and left soft key branches
	 * first commit a pending character by storing keyChars[lastKey][charIndex] at the cursor and
	 * advancing it.
	 */
	public final void update(int keyAction, int keyCode) {

		if (keyCode == -7 || keyCode == -22)
        {
			// right soft key: cancel on an empty first field, otherwise delete a character
			LocalizedText text = level.text;
			// draw uses the same test to label this key Cancel: with the cursor at 0 in the first
			// field, the key leaves the form for screen 5.
			if ( cursors[ focus ] == 0 && focus == 0 ) {
				level.removeOverlay(this);
                level.openScreen(5, 0);
				return;
			}
			if ( entries[focus] == null || cursors[focus] > entries[focus].length)
				return;

			// Clearing holdTicks keeps tick from later advancing the cursor past the edited
			// position.
			if ( this.holdTicks > 0 )
				this.holdTicks = 0;

			//  remove char
			cursors[focus]--;
			int pos = cursors[focus];
			if ( pos >= 0 ) {
				// swap byte
				int last = cursors[focus] + 1;
				int length = text.terminatorIndex( entries[focus] );
				if ( last == length )
					--last;

				this.entries[focus][last] = 0;
				for (int i = last; i < length; i++ ) {
					if (i < (this.entries[focus].length-1))   // avoid collapsing the terminating zero character
						this.entries[focus][i] = this.entries[focus][ i + 1 ];
				}
			}
			else {
				// The cursor was already 0 in a later field, so focus steps back to the previous
				// field instead of deleting.
				cursors[focus] = 0;
				if ( focus > 0 ) {
					focus--;
				}
			}
		}
		else if( keyCode == -1 )	{
			// Up and down switch fields only in register mode; login mode has one field.
			if( mode == 6 ) {
				if ( this.holdTicks > 0 )	{
					this.holdTicks = 0;
					int pos = cursors[ focus ];
					this.entries[focus][pos] = keyChars[ this.lastKey ][ this.charIndex ];
					this.cursors[focus]++;
				}
				if(focus > 0) {
					focus--;
				}
			}
		}

		else if ( keyCode == -2 )	{
			if( mode == 6 ) {
				if ( this.holdTicks > 0 )	{
					this.holdTicks = 0;
					int pos = cursors[ focus ];
					this.entries[focus][pos] = keyChars[ this.lastKey ][ this.charIndex ];
					this.cursors[focus]++;
				}
				if(focus < CONFIRM_FIELD)
					focus++;
			}
		}
		else if (keyCode == -6 || keyCode == -21)
		{
			// left soft key: next field, or send the form
			if ( this.holdTicks > 0 ) {
				this.holdTicks = 0;
				int pos 			= cursors[ focus ];
				this.entries[focus][pos] = keyChars[	this.lastKey ][ this.charIndex ];
				this.cursors[focus]++;
			}
			// The form is submitted from the confirmation field, or at once in login mode.
			if(mode == 6) {
				if(focus < CONFIRM_FIELD)	{
					focus++;
				}
				else {
					submit( false );
				}
			}else {
				submit( true );
			}
		}

		else if (keyCode == -4)
		{
			LocalizedText text = level.text;
			// The cursor moves right only up to the terminator, so it steps past a pending
			// character and keeps it. holdTicks is cleared so that tick does not advance the
			// cursor a second time.
			if ( cursors[ focus ] < text.terminatorIndex( entries[ focus ] ) ) {
				cursors[ focus ]++;
				this.holdTicks = 0;
			}
		}

		else if (keyCode == -3)
		{
			// Moving left ends the pending state too; the byte already written stays in the
			// buffer.
			if ( cursors[ focus ] > 0 ) {
				cursors[ focus ]--;
				this.holdTicks = 0;
			}
		}

		else  {
			int key = keyCode - '0';

			// keyCode - '0' maps the key codes of '0'..'9' to 0-9. Characters are written below
			// byte 15, so byte 15 always remains 0: a different key while byte 14 is pending, which
			// would first move the cursor to 15, is ignored.
			if ( key >= 0 && key < 10 && this.cursors[ this.focus ] + ( this.holdTicks > 0 && key != this.lastKey ? 1 : 0 ) < this.entries[ this.focus ].length - 1)
			{

				if ( this.holdTicks > 0 )
				{
					// Pressing the same key while a character is pending cycles through that key's
					// row and wraps to the start. Example: a row of 4 characters pressed 5 times
					// ends back at index 0.
					if ( key == this.lastKey )	{
						++this.charIndex;
						if ( this.charIndex >= keyChars[this.lastKey].length )
							this.charIndex = 0;
					}
					else
					{
						// A different key commits the pending character by advancing the cursor,
						// then starts the new key's row at index 0.
						++this.cursors[ this.focus ];
						this.charIndex = 0;
						this.lastKey = key;
					}
				}
				else
				{
					this.charIndex = 0;
					this.lastKey = key;
				}
				int pos 			= this.cursors[ this.focus ];
				// The character is written into the buffer at once, before tick commits it.
				this.entries[this.focus][pos] = keyChars[	this.lastKey ][ this.charIndex ];
				// Ticks left before the pending character is committed by tick.
				this.holdTicks 		= 15;
			}
		}

	} // update




	/**
	 * Lays out from the top: title, nick label, then fields whose y comes from each drawField
	 * return. The two soft-key labels sit 20 pixels above the bottom.
	 */
	public final void draw(Graphics g, int layerWidth, int layerHeight)	{
       level.drawPanel(g, 0, 0, layerWidth, layerHeight);

				LocalizedText text = level.text;
		int lineY;

        g.setClip( 0, 0, layerWidth, layerHeight);
        if(mode == 6) {
			text.drawStringId(g, LocalizedText.STR_REGISTER, layerWidth/2, 3, Graphics.HCENTER );
		}
        else {
			text.drawStringId(g, LocalizedText.STR_LOGIN, layerWidth/2,3, Graphics.HCENTER );
		}
		text.drawStringId(g, LocalizedText.STR_NICK, layerWidth/2, 20, Graphics.HCENTER );

		if(mode == 6) {
			lineY = this.drawField(g, layerWidth, layerHeight, NAME_FIELD, 30);
			text.drawStringId(g, LocalizedText.STR_PASSWORD, layerWidth/2, lineY, Graphics.HCENTER );
			lineY += 10;
			lineY = this.drawField(g, layerWidth, layerHeight, PASSWORD_FIELD, lineY);
			text.drawStringId(g, LocalizedText.STR_CONFIRM_PASSWORD, layerWidth/2, lineY, Graphics.HCENTER );
			lineY += 10;
			lineY = this.drawField(g, layerWidth, layerHeight, CONFIRM_FIELD, lineY);
		}
		else {
			// Login shows the stored player name as fixed text; only the password field is
			// editable.
			text.drawString(g, level.playerName, 0, -1, layerWidth/2, 30, Graphics.HCENTER );
			text.drawStringId(g, LocalizedText.STR_PASSWORD, layerWidth/2, 40, Graphics.HCENTER );
			lineY = this.drawField(g, layerWidth, layerHeight, LOGIN_FIELD, 50);
		}

		lineY = layerHeight - 20;
        level.numberFont.drawCell( g, 20, lineY + 2, 13, 0);
		if(mode == 6) {
			// The left label reads Register only where the left soft key submits, matching update.
			if(focus == CONFIRM_FIELD)	{
				text.drawStringId(g, LocalizedText.STR_REGISTER, 23, lineY, Graphics.HCENTER );
			}
	        else        {
				text.drawStringId(g, LocalizedText.STR_OK, 23, lineY, Graphics.HCENTER );
			}
		}else {
			text.drawStringId(g, LocalizedText.STR_LOGIN, 23, lineY, Graphics.HCENTER );
		}
        int rightSoftX = layerWidth - 23;
        level.numberFont.drawCell( g, rightSoftX - 3, lineY + 2, 13, 0);
		if( cursors[focus] == 0 && focus == 0 ) {
			text.drawStringId(g, LocalizedText.STR_CANCEL, rightSoftX, lineY, Graphics.HCENTER );
		}
        else        {
			text.drawStringId(g, LocalizedText.STR_CLEAR, rightSoftX, lineY, Graphics.HCENTER );
		}
	}


	/**
	 * Draws a 104-pixel-wide box centred horizontally and returns the y for the next label, 15
	 * below y; an out-of-range index returns y unchanged. Example: register mode draws the name
	 * box at 30, the password label at 45 and its box at 55, then the confirmation box at 80.
	 */
	public final int drawField(Graphics g, int layerWidth, int layerHeight, int which, int y)
	{
		int fieldWidth	= 104;
		int lineY = y;
		int x = ( layerWidth - fieldWidth ) / 2;

		if(which < 0 || which >= this.entries.length)
			return lineY;

        LocalizedText text = level.text;

		g.setColor( 0x00ff00 );
		g.drawRect(x, lineY, fieldWidth , 10 );

		// The bar uses cursorX from the previous draw and appears only while cursorVisible is 0.
		if(which == focus && cursorX != -1)	{
			if(cursorVisible == 0)	{
				int lineHeight = text.getLineHeight();
				g.fillRect(cursorX + 1, lineY+2, 5, lineHeight);
			}
		}

        if(mode == 6 && which == NAME_FIELD)
        {
            // the nick name is shown in clear text
            text.drawBytes(g, entries[which], 0, -1, x+1, lineY+1, 2 );
	        if(which == focus)	{
	        	cursorX = x + 1 + text.measureWidth( entries[which], 0, cursors[which] );
			}
        }
        else
        {
			// masked field, only the character being typed is visible
			if ( which == focus && this.holdTicks > 0)
			{
				int left, right;

				// Each drawBytes result is used as the x where the next piece starts: masks for
				// the bytes before the cursor, the real pending byte, then masks for the rest.
				// Example: terminator 5 and cursor 2 draw 2 masks, byte 2 in clear, then 5 - 2 - 1
				// = 2 masks.
				left = ( cursors[which] > 0 ) ? text.drawBytes( g, maskRow, 0, cursors[which], x+1, lineY+1, 2 ) : x+1;
				right = text.drawBytes( g, entries[which], cursors[which], 1, left, lineY+1, 2 );
				if ( cursors[which] < text.terminatorIndex( entries[which] ) - 1 )
				{
					text.drawBytes( g, maskRow, 0, text.terminatorIndex( entries[which] ) - cursors[which] - 1, right, lineY+1, 2 );
				}
			}
			else 			{
				// When nothing is pending, one mask is drawn per stored byte, so only the length
				// shows.
				text.drawBytes( g, maskRow, 0, text.terminatorIndex( entries[which] ), x+1, lineY+1, 2 );
			}
			if(which == focus)	{
				// Measured over maskRow, so the bar lines up with the masks rather than with the
				// hidden characters.
				cursorX = x + 1 + text.measureWidth( maskRow, 0, cursors[which] );
	        }
        }

       lineY += 5+2+2+1;
       lineY+=5;
		return lineY;
	}




    /**
     * The first reply line is the status. Either success word sets onlineStatus to 1 and opens
     * screen 5, and registration also stores the decoded nick name as playerName. "Error" shows
     * the next line in upper case; any other status shows the server error text.
     */
    public final void onSuccess( final String httpContent ) {
		synchronized (level)		{
			String lineString;

			level.closeDialog();
			LineReader reader = new LineReader( httpContent );
			lineString = reader.readLine();
			System.out.println("Received HttpResponse: " + lineString);
			if ( ("Login-OK").equals(lineString) )		{

				try {
					level.onlineStatus = 1;
					level.removeOverlay(this);
					level.openScreen(5, 0);

				}	catch( NumberFormatException e ){
					 this.showMessage( LocalizedText.STR_SERVER_ERROR );
                }
			} else if ( ("Register-OK").equals(lineString) )		{
				try {
					level.onlineStatus = 1;
					level.playerName = level.text.decode( this.entries[ NAME_FIELD ] );
					level.removeOverlay(this);
					level.openScreen(5, 0);

				}	catch( NumberFormatException e ){
					 this.showMessage( LocalizedText.STR_SERVER_ERROR );
                }
			}
			else if ( ("Error").equals(lineString) ) {
				lineString = reader.readLine();
				if ( lineString != null ) {
					 this.showAlert( level.text.encode( lineString.toUpperCase() ) );
				}
				else {
					this.showMessage( LocalizedText.STR_SERVER_ERROR );
				}
			}
			else {
				this.showMessage( LocalizedText.STR_SERVER_ERROR );
			}
		}
	}



	public final void showMessage( int id )
	{
        this.showAlert( level.text.getEncoded( id ) );
	}

	/**
	 * Besides showing the message, resets focus to field 0 and that field's cursor to 0. The typed
	 * bytes are kept, so new typing writes over them from the start.
	 */
	public final void showAlert( byte[] text )
	{
		level.showMessage(text);
        this.focus 			= 0;
    	this.cursors[ this.focus ] = 0;
	}



    /**
     * Any transport failure shows the same server error text; the content string is not shown.
     */
    public final void onFailure(  final String httpContent )
	{
		synchronized (level)
		{
           	this.showMessage( LocalizedText.STR_SERVER_ERROR );
		}
	}


}
