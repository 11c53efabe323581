/*
 * Keeps a list of rows of byte-encoded text cells and draws them through a LocalizedText renderer.
 * Each row is a byte[columns][] held in a Vector: addRow fills column 0 and setCell fills the
 * others. selected is the highlighted row, and firstVisible is the top of a window visibleRows
 * tall. The scroll methods move the selection and shift the window by one when the selection
 * leaves it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollTable extends Actor
{  
  public ScrollTable(GameScreen _scene, LocalizedText _text, int _rows, int _columns, int[] _columnWidths, int _rowHeight, int _cellWidth, int _startX, int _startY) {
      super(_scene);
      this.visibleRows = _rows;
      this.columns = _columns;
      this.rowHeight = _rowHeight;
      this.columnWidth = _cellWidth;
      this.renderer = _text;
      this.startX = _startX;
      this.startY = _startY;
      this.columnWidths = _columnWidths;
      this.rows = new Vector();
   }
  
  /**
   * Has no per-frame state and always reports true.
   */
  public final boolean tick() {
     return true;
  }
  
  /**
   * selected and firstVisible keep their values.
   */
  public final void clear() {
     this.rows.removeAllElements();
  }
  
  /**
   * Stops at row 0. With firstVisible 3 and selected 3, both become 2.
   */
  public final void scrollUp() {
     --this.selected;
     if(this.selected < 0) {
        this.selected = 0;
     }
  
     if(this.selected < this.firstVisible) {
        --this.firstVisible;
     }
  
  }
  
  /**
   * Stops at the last row. On an empty table, selected ends at -1.
   */
  public final void scrollDown() {
     ++this.selected;
     if(this.selected >= this.rows.size()) {
        --this.selected;
     }
  
     if(this.selected >= this.firstVisible + this.visibleRows) {
        ++this.firstVisible;
     }
  
  }
  
  /**
   * Returns the new row's index, or -1 on failure. If columns is 0, the store into row[0] throws
   * before the row is added. Columns past 0 stay null until setCell.
   */
  public final int addRow(byte[] _data) {
     int index = -1;
  
     try {
        byte[][] row = new byte[this.columns][];
        row[0] = _data;
        this.rows.addElement(row);
        index = this.rows.size() - 1;
     } catch (Exception ex) {
        ;
     }
  
     return index;
  }
  
  public final void setCell(int _row, int _column, byte[] _data) {
     // Negative indexes are not checked here; elementAt or the array store throws, and the
     // exception is ignored.
     if(_data == null || _row >= this.rows.size() || _column >= this.columns) {
        return;
     }
  
     try {
        byte[][] e = (byte[][])this.rows.elementAt(_row);
        if(e == null) {
           return;
        }
  
        e[_column] = _data;
     } catch (Exception ex) {
        ;
     }
  
  }
  
  public final void draw(Graphics _g, int _x, int _y) {
  
     // Any exception ends drawing for the rest of the table.
     try {
        int e = 0;
        int y = this.startY;
  
        // Only existing rows from firstVisible to firstVisible + visibleRows - 1 are drawn, each
        // rowHeight lower than the last.
        for(int row = 0; row < this.visibleRows; ++row) {
           e = row + this.firstVisible;
           if(e < this.rows.size()) {
              int x = this.startX;
              if(this.selected == e) {
                 _g.setColor(65280);
                 // The highlight starts 2 pixels above the text's y.
                 _g.fillRect(x, y - 2, this.columnWidth, this.rowHeight);
              }
  
              if(this.highlightBorder) {
                 _g.setColor(65280);
                 _g.drawRect(x, y - 2, this.columnWidth - 1, this.rowHeight);
              }
  
              byte[][] row1 = (byte[][])this.rows.elementAt(e);
  
              for(int col = 0; col < this.columns; ++col) {
                 // With bit 1 of alignFlags set, the text x moves to the column's centre and
                 // returns to the column's left edge after the cell.
                 if((this.alignFlags & 1) != 0) {
                    x += this.columnWidths[col] / 2;
                 }
  
                 if(row1 != null && row1[col] != null) {
                    // text that does not fit the column is cut and followed by "..."
                    int chars = this.columnWidths[col] / 7;
                    int endX = this.renderer.drawBytes(_g, row1[col], 0, chars, x, y, this.alignFlags);
                    if(chars < this.renderer.terminatorIndex(row1[col])) {
                       byte[] subdata = this.renderer.encode("...");
                       this.renderer.drawBytes(_g, subdata, -1, -1, endX, y, this.alignFlags);
                    }
                 }
  
                 if((this.alignFlags & 1) != 0) {
                    x -= this.columnWidths[col] / 2;
                 }
  
                 x += this.columnWidths[col];
              }
  
              y += this.rowHeight;
           }
        }
     } catch (Exception ex) {
        ;
     }
  
  }
  
  public LocalizedText renderer = null;
  public int visibleRows = 1;
  public int columns = 1;
  public int rowHeight = 10;
  public int columnWidth = 128;
  public int startX = 0;
  public int startY = 0;
  public Vector rows;
  public int selected = 0;
  public int[] columnWidths = null;
  /**
   * Passed on to drawBytes; only bit 1 is read here.
   */
  public int alignFlags = 4;
  public int firstVisible = 0;
  public boolean highlightBorder = false;

}
