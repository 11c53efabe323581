/*
 * Hands out the lines of a string one at a time, keeping its read position between calls. A
 * backslash escapes another backslash or a newline, and any other escaped character becomes '?'.
 */
package unnamed;

public final class LineReader
{
  private String text;
  private int position = 0;

  public LineReader(
    final String text)
  {
    this.text = text;
  }

  public final String readLine()
  {
    StringBuffer result = new StringBuffer();
    String line = null;

    if (text != null)
    {
      final int len = text.length();

      while (this.position < len)
      {
        char ch = text.charAt(this.position);

        if (ch == '\\')
        {
          this.position++;

          // A backslash as the last character is dropped.
          if (this.position == len)
            break;
          ch = text.charAt(this.position);

          if (ch == '\\' || ch == '\n')
            result.append(ch);
          else
            result.append('?');
        }
        else if (ch == '\n')
        {
          line = result.toString();
          this.position++;
          break;
        }
        else
          result.append(ch);

        this.position++;
      }

      // A last line with no newline is still returned; once the text is used up, or if it is null,
      // the result is null, while a blank line in the middle gives an empty string.
      if (line == null && result.length() > 0)
        line = result.toString();
    }

    return line;
  }

  /**
   * Throws NumberFormatException once the lines run out, since parseInt then receives null.
   */
  public final int readInt() throws NumberFormatException
  {
    return Integer.parseInt(readLine());
  }
}
