package agent.messaging;

/**
 * Lays out text entries in columns, each padded to the width of its widest
 * entry.
 */

class ColumnTable {

  //
  // the currently active column
  //
  private int currentColumn;

  //
  // This constant determines the amount of extra padding between columns
  //
  private int columnGap;

  //
  // The width of the widest entry of each column
  //
  private int [] columnWidths;

  private int columnCount;

  //
  // This array of vectors holds the contents of each of the columns
  //
  private MessageVector[] columns;

  //
  // Returns a string of the given number of spaces.
  // 
  private String padding(int length) {
    StringBuffer space = new StringBuffer(length);
    space.setLength(length);
    for (int i = 0; i < length; i++) space.setCharAt(i, ' ');
    return new String(space);
  }

  //
  // Prints the table row by row, as many rows as the first column has,
  // padding every column but the last to its width plus the gap.
  // 
  protected void printTo(java.io.PrintStream out) {
    int i = 0;
    int j = 0;
    // The first column sets the row count; it must be the longest, which holds when entries are
    // added in row order.
    int columnLength = columns[0].size();
    for (i = 0; i < columnLength; i++) {
      for (j = 0; j < columnCount; j++) {
        if (columns[j].size() > i) {
          out.print(columns[j].elementAt(i).toString());
          if (j < columnCount - 1) 
            out.print(padding(columnWidths[j] - ((String)columns[j].elementAt(i)).length()
                              + columnGap));
        }
        
        // A row ends after the last column, or early when the next column has no entry for this
        // row.
        if (columns[j].size() > i &&
            (j == columnCount - 1 || columns[j+1].size() <= i))
          out.println();
      }
    }
  }

  protected void addRepeated(Object obj, int count) {
    for (int i = 0; i < count; i++)
      add(obj);
  }

  //
  // Adds an entry to the current column and moves on to the next column.
  //
  protected void add(Object obj) {
    String str = obj.toString();
    int len = str.length();
    columns[currentColumn].addElement(str);
    // Column widths only grow, so padding is never negative.
    if (len > columnWidths[currentColumn]) {
      columnWidths[currentColumn] = len;
    }

    // Entries fill rows left to right, wrapping to column 0 after the last column.
    currentColumn = (currentColumn + 1) % columnCount;
  }
  
  protected ColumnTable(int columnCount, int columnGap) {
    int i = 0;
    this.columnCount = columnCount;
    this.columnGap = columnGap;
    this.currentColumn = 0;
    columns = new MessageVector[columnCount];
    columnWidths = new int[columnCount];
    for (i = 0; i < columnCount; i++) { 
      columnWidths[i] = 0;
      columns[i] = new MessageVector(5, 5);
    }
  }
}
