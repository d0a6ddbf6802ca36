package J3;

import agent.messaging.FIFO;
import agent.messaging.Semaphore;

import java.awt.TextArea;

/**
Drains the console's queue into its display.  Each line passes the pause
semaphore, so Pause holds the log; the spool ends once the queue is closed
and empty.
@see JConsole
*/

class Spool extends Thread
{
 private Semaphore pause;
 private TextArea display;
 private FIFO queue;

 Spool(Semaphore _pause, TextArea _display, FIFO _queue)
 {
  pause = _pause;
  display = _display;
  queue = _queue;
 }

 public void run()
 {
  String line;
  // A null from dequeue means the queue is closed and drained, which ends this thread.
  while ((line = (String) queue.dequeue()) != null)
  {
   // Each line waits on the pause semaphore, so Pause blocks the display between lines.
   pause.P();
   display.append(line + "\n");
   pause.V();
  }
 }
}
