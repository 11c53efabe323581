package unnamed;

/** Helper class which constructs escaped records. Newlines and backslashes in
 * the input string are preceded by a leading backslash character. */
public final class EscapedWriter {

	/** Working buffer. */
	private StringBuffer buffer = new StringBuffer();

	/** Writes a line of text, escaping newlines and backslashes. An unescaped
	 * newline is appended after the text. */
	public final void appendLine(String text){

		int len = text.length();
		for (int i = 0; i < len; i++){

			char ch = text.charAt(i);
			// "a\nb" is written as a, a backslash, a newline, b and a closing newline, so only an
			// unescaped newline ends a record. A null text throws.
			if (ch == '\\' || ch == '\n') buffer.append('\\');
			buffer.append(ch);
		}
		buffer.append('\n');
	}

	/** Returns the current buffer's contents. */
	public final String getText(){
		return buffer.toString();
	}
}
