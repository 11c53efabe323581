package unnamed;

import javax.microedition.lcdui.Graphics;

/** A localized text resources object which handles character encoding, text 
 * rendering, and retrieval of strings from records stored internally. */
public final class LocalizedText
		extends TextResourceLoader {

	/** Menu option string. */
	public static final short STR_MENU = 0;	
	
	/** Identifier of the new game option string. */
	public static final short STR_NEW_GAME = 1;	
	
	/** Restart option string. */
	public static final short STR_RESTART = 2;	
	
	/** Identifier of the about screen option string. */
	public static final short STR_ABOUT = 3;		
	
	/** Identifier of the main about text. */
	public static final short STR_ABOUT_TEXT = 4;	
	
	/** Identifier of the back option string. */
	public static final short STR_BACK = 5;	
	
	/** Identifier of the continue option string. */
	public static final short STR_CONTINUE = 6;	
	
	/** Identifier of the quit option string. */
	public static final short STR_QUIT = 7;	
	
	/** Identifier of the instruction screen option string. */
	public static final short STR_INSTRUCTIONS = 8;	
	
	/** Identifier of the main instruction screen text. */
	public static final short STR_INSTRUCTIONS_TEXT = 9;	
	
	/** High score option string. */
	public static final short STR_HIGH_SCORES = 11;		
	
	/** Game over option string. */
	public static final short STR_GAME_OVER = 12;		
	
	/** Sounds on option string. */
	public static final short STR_SOUNDS_ON = 13;		
	
	/** Sounds off option string. */
	public static final short STR_SOUNDS_OFF = 14;		
	
	/** Galaxy message text. */
	public static final short STR_GALAXY_M31 = 16;	
	
	/** Space ship lost message text. */
	public static final short STR_SPACE_SHIP_LOST = 22;	
	
	/** Resource index of the main menu title string. */
	public static final short STR_MAIN_MENU = 24;

	/** Post my best option string. */
	public static final short STR_POST_MY_BEST = 25;	
	
	/** Nick label string. */
	public static final short STR_NICK = 26;	
	
	/** Not registered string. */
	public static final short STR_NOT_REGISTERED = 27;	
	
	/** Rank label string. */
	public static final short STR_RANK = 28;	
	
	/** Status offline string. */
	public static final short STR_STATUS_OFFLINE = 29;	
	
	/** Top ratings option string. */
	public static final short STR_TOP_RATINGS = 31;
	
	/** Own record label string. */
	public static final short STR_OWN_RECORD = 32;
	
	/** Register option string. */
	public static final short STR_REGISTER = 33;	
	
	/** Login option string. */
	public static final short STR_LOGIN = 34;	
	
	/** Go online option string. */
	public static final short STR_GO_ONLINE = 35;		
		
	/** OK option string. */
	public static final short STR_OK = 36;		
	
	/** Cancel option string. */
	public static final short STR_CANCEL = 37;		
	
	/** Clear option string. */
	public static final short STR_CLEAR = 38;		
	
	/** Password option string. */
	public static final short STR_PASSWORD = 39;		
	
	/** Confirm Password option string. */
	public static final short STR_CONFIRM_PASSWORD = 40;		
	
	/** Data exchange option string. */
	public static final short STR_DATA_EXCHANGE = 41;		
	
	/** Connection error message string. */
	public static final short STR_CONNECTION_ERROR = 42;		
	
	/** Wrong nick name message string. */
	public static final short STR_WRONG_NICK_NAME = 43;		
	
	/** Wrong password message string. */
	public static final short STR_WRONG_PASSWORD = 44;		
	
	/** Error message string. */
	public static final short STR_ERROR = 45;		
	
	/** Server error message string. */
	public static final short STR_SERVER_ERROR = 46;		
	
	/** Misoperation message string. */
	public static final short STR_MISOPERATION = 47;		
	
	/** Level complete string. */
	public static final short STR_LEVEL_COMPLETE = 49;	
	
	/** Previous option string. */
	public static final short STR_PREVIOUS = 50;		
	
	/** Next option string. */
	public static final short STR_NEXT = 51;		
	
	/** User Info option string. */
	public static final short STR_USER_INFO = 52;		
	
	/** Please wait option string. */
	public static final short STR_PLEASE_WAIT = 53;		
	
	/** Your score is _ option string. */
	public static final short STR_YOUR_SCORE_IS = 54;		
	
	/** Total number of string records used by the game. */
	public static short stringCount = 55;
	
	/** Encoded strings are stored here. */
	private byte[][] encodedStrings = null;
	
	/** A string containing all the text glyphs, indexed by the byte code 
	 * assigned to each glyph. */
	private String charset = null;
	
	/** A sprite sheet used to draw glyphs in a variable width font. */
	private SpriteSheet sprites = null;
	
	/** Contains rows in the format { row, col, width } where width is the pixel
	 * width of the glyph. Rows are indexed by the byte code for the character.
	 * If the first value in this record is a -1, the second value is an index
	 * into the composite glyph array. */
	private short[][] glyphTable = null;
	
	/** Composite glyphs, each a list of { glyph, x offset, y offset } entries
	 * where glyph is a row index within the glyph table. A null entry ends
	 * the list. */
	private short[][][] compositeGlyphs = null;
	
	/** The character code representing a new line. */
	public byte newlineCode = 0;
	
	/** The character code for spaces. */
	public byte spaceCode = 0;
	
	/** A character code for "*". */
	public byte starCode = 0;
	
	/** The locale code used to select the strings. */
	public String locale ="en";
		
	/** Initializes a new text resource using the given localization and 
	 * rendering parameters. */
	public LocalizedText(
			String localeCode,
			SpriteSheet spritesToSet,
			short[][] glyphsToSet,
			short[][][] compositesToSet,
			String controlStringPath){

		if (localeCode != null){
			// Only the prefixes lv, ru and lt are mapped, to full locale codes; any other code
			// keeps "en".
			if (localeCode.startsWith("lv")){
				locale = "lv-LV";
			} else if (localeCode.startsWith("ru")){
				locale = "ru-RU";
			} else if (localeCode.startsWith("lt")){
				locale = "lt-LT";
			}
		}
		
		System.out.println("Locale: " + locale + 
				"Ctrl String Place: " + controlStringPath);
		
		// Initialize glyphs and characters
		glyphTable = glyphsToSet;
		sprites = spritesToSet;
		compositeGlyphs = compositesToSet;
		// The charset must be ready before the strings are encoded below, since encode() looks
		// every character up in it.
		initCharset(controlStringPath);

		// Load the localized strings, falling back to English
		
		if (locale != null && spritesToSet != null){
			
			// When no sprites are given, no strings are loaded, and getEncoded() then returns null
			// for every id.
			String[] strings = loadStrings(locale);
			// An empty or missing about string is taken to mean the locale has no usable records,
			// and English is used instead.
			if (strings[STR_ABOUT] == null || 
					(strings[STR_ABOUT] != null && 
					strings[STR_ABOUT].length() == 0)) 
				strings = loadStrings("en");
		
			if (strings != null){
				encodedStrings = new byte[strings.length][];
				for (int i = 0; i < strings.length; i++)
					encodedStrings[i] = encode(strings[i]);
			}
		}
		
		System.out.println("Locale: " + locale);
	}

	/** Initializes the character set. */
	public final void initCharset(String controlStringPath){
		
		// Both branches use the same space, newline and star codes, so a charset record must put
		// those characters at indices 40, 42 and 43 as the built-in set does.
		String[] chars = readRecords("UTF", 1);
		if (chars != null) {
			charset = chars[0];
			spaceCode = 40;
			newlineCode = 42;
			starCode = 43;
		} else {
			charset = "|ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.:! \r\n*\u00A9";
			spaceCode = 40;
			newlineCode = 42;
			starCode = 43;
		}
	}
	
	/** Searches text for value starting at offset, moving forward if direction
	 * is true and backward otherwise. Returns the index found, or -1. */
	public final int findByte(
			byte[] text, byte value, int offset, boolean direction){
		
		int found = -1;
		// An offset outside the array, including any offset into an empty array, returns -1
		// without searching.
		if (text != null && offset >= 0 && offset < text.length){
			int i = offset;
			while (i < text.length && i >= 0){
				if (text[i] == value) return i;
				i = direction ? i + 1 : i - 1;
			}
		}
		return found;
	}
	
	/** Scans the byte buffer in text for a null (0) value. Returns the index
	 * of the first null value, the length of the buffer if no null value is
	 * found, or -1 if the buffer is null. */
	public final int terminatorIndex(byte[] text){
		
		int found = -1;
		if (text != null){
			int i;
			// For { 5, 0, 7 } this returns 1; for { 5, 7 } it returns 2.
			for (i = 0; i < text.length; i++) if (text[i] == 0) break;
			found = i;
		}
		return found;
	}
	
	/** Returns the rendered width of the given string in pixels. */
	public final int measureWidth(byte[] buffer, int offset, int length){

		int totalWidth = 0;
		// A length of -1 means the whole buffer. That works only with offset 0, because any other
		// offset then fails the bounds test and the width is 0.
		if (length == -1 && buffer != null) length = buffer.length;
		
		if (buffer != null && offset >= 0 && length > 0 && 
				offset + length <= buffer.length && glyphTable != null){

			// A code that is negative or past the end of the glyph table throws. The exception is
			// swallowed and the width summed so far is returned.
			try {
				int i = offset;
				while (i < offset + length){
					int code = buffer[i];
					// A composite glyph adds only the width in its own table row, not the widths
					// of its parts.
					totalWidth += glyphTable[code][2];
					i++;
				}
			} catch (Exception e){}
		}
		
		return totalWidth; 
	}
	
	/** Returns the line height of a single text line. */
	public final int getLineHeight(){
	
		int height = 0;
		if (sprites != null) height = sprites.cellHeight;
		return height;
	}
		
	/** Draws a string resource to the given graphics context at x, y. The 
	 * align flags are used to determine the horizontal anchor of the string.
	 * Returns the next x position to continue drawing at. */
	public final int drawStringId(
			Graphics buffer, int id, int x, int y, int align){
	
		int nextX = x;
		if (encodedStrings != null && id >= 0 && id < encodedStrings.length)
			nextX = drawBytes(buffer, encodedStrings[id], -1, -1, x, y, align);
		return nextX;
	}
	
	/** Draws a buffer of characters to the given graphics context at x, y. 
	 * Uses the align flags to determine the horizontal anchor of the string.
	 * Returns the next x position to continue drawing at. */
	public final int drawString(
			Graphics buffer, String text,
			int offset, int length, int x, int y, int align){
	
		// Encode the string
		byte[] encoded = encode(text);
		return drawBytes(buffer, encoded, offset, length, x, y, align);
	}
	
	/** Draws an encoded array of bytes to the given graphics context at x, y.
	 * Uses the align flags to determine the horizontal anchor of the string.
	 * Returns the next x position to continue drawing at. */
	public final int drawBytes(
			Graphics buffer, byte[] encoded, int offset, int length, 
			int x, int y, int align){
	
		int startX = x;
		// If either offset or length is -1, the whole buffer is drawn.
		if (encoded != null && (offset == -1 || length == -1)){
			offset = 0; length = encoded.length;
		}
		
		// Make sure not to read past the end of the string
		if (encoded != null && offset + length > encoded.length)
			length = encoded.length - offset;
		
		if (encoded != null && buffer != null && sprites != null &&
				glyphTable != null && offset >= 0 && length > 0 && 
				offset + length <= encoded.length){
	
			try {
				// Align flag 1 centers the text on x
				if ((align & 1) != 0)
					startX = x - measureWidth(encoded, offset, length) / 2 - 1;
				int startY = y;
					
				// drawCell changes the clip for every glyph, so the caller's clip is saved here
				// and restored after the loop.
				int clipX = buffer.getClipX();
				int clipY = buffer.getClipY();
				int clipW = buffer.getClipWidth();
				int clipH = buffer.getClipHeight();
				
				for (int i = offset; i < offset + length; i++){
					int code = encoded[i];
					
					// Draw a composite sprite
					if (glyphTable[code][0] == -1 && compositeGlyphs != null){
						
						int id = glyphTable[code][1];
						if (id >= 0 && id < compositeGlyphs.length){
							
							for (int s = 0; s < compositeGlyphs[id].length; s++){
					
								// A null entry ends the parts of a composite glyph early.
								if (compositeGlyphs[id][s] != null){
	
									int glyph = compositeGlyphs[id][s][0];
							
									sprites.drawCell(
										buffer, 
										startX + compositeGlyphs[id][s][1], 
										startY + compositeGlyphs[id][s][2],
										glyphTable[glyph][1],
										glyphTable[glyph][0]);		
								} else break;
							}
						}
					} else sprites.drawCell(
							buffer, startX, startY, 
							glyphTable[code][1], glyphTable[code][0]);
					startX += glyphTable[code][2];
				}
				buffer.setClip(clipX, clipY, clipW, clipH);
				return startX;
			} catch (Exception e){
			
			}
		}		
		return startX;
	}
	
	/**	Encodes string text into a localized set of character codes. Returns null
	 * if the string is null. Characters missing from the character set are
	 * encoded as 0. */
	public final byte[] encode(String text){
		
		byte[] encoded = null;
		
		if (text != null){
			text = text.toUpperCase();
			encoded = new byte[text.length()];
			
			for (int i = 0; i < text.length(); i++){
				
				encoded[i] = 0;
				// The search is linear in the charset for every character. The index is cast to a
				// byte, so only the first 128 charset positions give non-negative codes.
				for (int c = 0; c < charset.length(); c++){
					if (text.charAt(i) == charset.charAt(c)){
						// Characters not found keep code 0 and cannot be drawn. Letters are looked
						// up in upper case.
						encoded[i] = (byte) c;
						break;
					}
				}
			}
		}
		return encoded;
	}
	
	/** Decodes the text in an array of bytes using the localized set of 
	 * character codes, skipping zero codes. Returns an empty string if the
	 * array is null. */
	public final String decode(byte[] text){
		
		String decoded = "";
		if (text != null){
			for (int i = 0; i < text.length; i++){
				// Code 0 doubles as the code for unknown characters, so it is dropped here and the
				// glyph at index 0 never survives a round trip.
				if (text[i] != 0)
					decoded += charset.charAt(text[i]);
			}
		}
		
		return decoded;
	}
		
	/** Loads the strings for the given locale. Falls back to the built-in
	 * English strings if no records are found. */
	public final String[] loadStrings(String locale){
		
		String[] strings = readRecords(locale, stringCount);
		
		// The order of these entries is the string id, so it must match the STR_ constants. There
		// are 55 entries, the same as stringCount, and some ids, such as 10 and 15, have no
		// constant.
		if (strings == null) strings = new String[]{
			
			// Menu strings
			"MENU",
			"NEW GAME",
			"RESTART",
			"ABOUT",
			"FIRE BALL\nVERSION 2.0.16\nVENDOR: NOVA ARCADE\u00A9 2005",
			"BACK", "CONTINUE", "QUIT", 
			"INSTRUCTIONS",
			"USE ARROW KEYS TO CONTROL SPACE SHIP." +
			" PRESS FIRE TO ATTACK ALIENS.",
			"LOADING...",			
			"HIGH SCORES",
			"GAME OVER",
			"SOUNDS ON", "SOUNDS OFF",
			"PRESS ANY KEY",
	
			"GALAXY: M31\nTEMPERATURE: 270K\nLIFE FORM: PRIMITIVE",
			"GALAXY: M82\nTEMPERATURE: 820K\nLIFE FORM: NONE",
			"GALAXY: M87\nTEMPERATURE: 112K\nLIFE FORM: NONE",
			"GALAXY: M100\nTEMPERATURE: 300K\nLIFE FORM: PRIMITIVE",
			"GALAXY: M104\nTEMPERATURE: 648K\nLIFE FORM: NONE",
			"GALAXY: NGC2997\nTEMPERATURE: 400K\nLIFE FORM: NONE",
			"THE SPACE SHIP LOST",
			"BEST RESULT: ",
			"MAIN MENU",
			
			"POST MY BEST",
			"NICK: ",
			"NOT REGISTERED",
			"RANK: ",
			"STATUS: OFFLINE",
			"STATUS: ONLINE",
			"TOP RATINGS",
			"OWN RECORD: ",
			"REGISTER",
			"LOGIN",
			"GO ONLINE", "OK", 
			"CANCEL", "CLEAR", 
			"PASSWORD:", "CONFIRM PASSWORD:",
			"DATA EXCHANGE",
			"CONNECTION ERROR",
			"WRONG NICK NAME",
			"WRONG PASSWORD",
			"ERROR",
			"SERVER ERROR",
			"MISOPERATION",
			"GAME OVER",
			"LEVEL COMPLETE",
			"PREVIOUS",
			"NEXT",
			"USER INFO",
			"PLEASE WAIT...",
			"YOUR SCORE IS:"
		};
		
		return strings;
	}
	
	/** Returns the code array of the string at index id. */
	public final byte[] getEncoded(int id){
		byte[] encoded = null;
		if (encodedStrings != null && id >= 0 && id < encodedStrings.length)
			encoded = encodedStrings[id];
		return encoded;
	}
	
	/** Returns the decoded string at index id. */
	public final String getString(int id){
		
		if (encodedStrings != null && id >= 0 && id < encodedStrings.length)
			return decode(encodedStrings[id]);
		else return "";
	}
}
