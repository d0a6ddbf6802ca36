package J3;

import java.awt.Frame;

/**
The window that holds a JConsole.
@see JConsole
*/

class SmartFrame extends Frame
{
 SmartFrame(String title)
 {
  // The title goes straight to the AWT Frame and is shown in its title bar.
  super(title);
 }
}
