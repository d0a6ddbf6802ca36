package J3;

import java.io.PrintStream;

/**
 * Lays out strings in a fixed number of columns, filling cells row by row and padding each cell to
 * the widest entry in its column.
 */
class Columnizer {

  private NTSVector[] columns;

  private int numcolumns, widths[], separation, nextcolumn;
  //constructor -- number of columns and degree of separation

  protected Columnizer(int numcolumns, int separation) {

   this.numcolumns = numcolumns;
   this.separation = separation;

   nextcolumn = 0;

   columns = new NTSVector[numcolumns];

   widths = new int[numcolumns];

   for(int i=0;i<numcolumns;i++) {

     widths[i] = 0;

     columns[i] = new NTSVector(5,5);

   }

  }

  //add an element to a column -- columns are filled sequentially

  protected void addElement(Object element) {

    String string = element.toString();

    int width = string.length();

    columns[nextcolumn].addElement(string);

    if(width > widths[nextcolumn]) widths[nextcolumn] = width;

    nextcolumn = (nextcolumn+1)%numcolumns;

    //modulo numcolumns ensures that we "wrap around" after a row

  }

  //add an object an arbitrary number of times

  protected void addElement(Object element,int repetition) {

   for(int i=0;i<repetition;i++) { addElement(element); }

  }

  /**
   * Column 0 always holds the most cells, because filling starts there. A row ends after its last
   * filled cell, so a short final row still gets a newline.
   */
  protected void print(PrintStream stream) { int row, col, numrows;

   //use the length of the first column for the total number of rows

   numrows = columns[0].size();

   for(row = 0;row<numrows;row++){

    for(col=0;col<numcolumns;col++){

     if(columns[col].size()>row){

       stream.print(columns[col].elementAt(row).toString());

       // The padding is the column width minus the cell length plus separation. For example, width
       // 5, cell "ab" and separation 2 give 5 spaces. The last column is never padded.
       if(col<numcolumns-1) stream.print(nspaces(widths[col] - ((String) columns[col].elementAt(row)).length() + separation));

     }

     if(columns[col].size()>row && (col==numcolumns-1 || columns[col+1].size()<=row))

  stream.println();
    

    }

   }

  }

  //generate a sequence of n spaces

  private String nspaces(int n) {

   StringBuffer buf = new StringBuffer(n);

   buf.setLength(n);

   for(int i=0;i<n;i++)  { buf.setCharAt(i,' '); }

   return new String(buf);

  }

}
