package J3;

import agent.messaging.FIFO;
import agent.messaging.Jif;
import agent.messaging.JifX;
import agent.messaging.Semaphore;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
This is an AWT implementation of the Intercom Console.  Where no graphical
display is wanted, use NullConsole.
<p>
The console has a command line at the bottom.  A history of actions and
execution results is shown in the text area above it; logged notes are
queued and written out by a Spool thread.
<p>
If the "frame" parameter given to the constructor is false, the panel can be
added to an existing graphical application.  If it is true, the panel is
placed in its own SmartFrame and displayed.

@see Intercom
@see Spool
@see SmartFrame
*/

class JConsole extends Panel implements ActionListener, Console
{
 private FIFO _queue;
 private Semaphore _semaphore;
 private Thread _spool;
 private Intercom _intercom;
 private String _name;
 private boolean _toggle;

 private TextArea _display;
 private TextField _command;

 private Button _execute;
 private Button _pause;
 private Button _halt;

 private SmartFrame _cabinet;
 private Semaphore _dismiss;
 private boolean dismiss = false;

 /**
Construct a JConsole that will be intertwingled into user's java GUI.
@param intercom Intercom against which JConsole will be used.
@param name Name of agent using JConsole.
   */
   JConsole(Intercom intercom, String name)
   {
    super(new FlowLayout());

    // No permits: critical_stop() waits here until Halt is pressed again.
    _dismiss = new Semaphore(0, 1);

    _intercom = intercom;
    _name = name;
    // Shared with the Spool. Pause takes its only permit, and a second press returns it.
    _semaphore = new Semaphore(1);
    _queue = new FIFO();
    _toggle = false;

    Panel p = new Panel();
    p.add(new Label("Agent: " + name));
    add(p);

    _display = new TextArea(10, 50);
    add(_display);

    // The spool starts before the command line is built, so log() works from this point on.
    _spool = new Spool(_semaphore, _display, _queue);
    _spool.start();

    Panel cmdline = new Panel();

    _command = new TextField("", 40);
    cmdline.add(new Label("Command:  "));
    cmdline.add(_command);
    add(cmdline);

    Panel buttons = new Panel();
    _execute = new Button("Execute");
    _pause = new Button("Pause");
    _pause.setBackground(Color.green);
    _halt = new Button("Halt");
    _halt.setBackground(Color.green);

    buttons.add(_execute);
    buttons.add(_pause);
    buttons.add(_halt);
    add(buttons);

    _execute.addActionListener(this);
    _pause.addActionListener(this);
    _halt.addActionListener(this);
    _command.addActionListener(this);
  }

   /**
Construct a JConsole using a SmartFrame to support the JConsole display.
@param intercom Intercom against which JConsole will be used.
@param name Name of agent using JConsole.
@param frame Flag for Smartframe use (true uses a SmartFrame).
   */
  JConsole(Intercom intercom, String name, boolean frame)
  {
    this(intercom, name);
    if (frame == true)
    {
     _cabinet = new SmartFrame("J3 Console for: " + _name);
     _cabinet.setSize(450,350);
     _cabinet.add(this);
     _cabinet.setResizable(false);
     _cabinet.setVisible(true);
    }
  }

  /**
Stop running immediately.
   */
  public void critical_stop()
  {
   _halt.setBackground(Color.yellow);
   _queue.close_source();
   _queue.mourn();
   _halt.setBackground(Color.red);
   // Set before waiting, so the next Halt press releases the wait instead of raising another all
   // stop.
   dismiss = true;
   // Blocks the calling thread until the user presses Halt. Intercom calls this last during all
   // stop, so shutdown waits for that press.
   _dismiss.P();
   _halt.setBackground(Color.blue);
  }

  /**
Log message to the console.
@param note Message for the log.
   */
  public void log(String note)
  {
    // Null notes are dropped.
    if (note != null)
      _queue.enqueue(note);
  }

  /**
Execute the command in the JConsole input text box.
Currently supports:

start <class name> - create an instance of an arbitrary Java class
set_principal_agent_name <name> - set name
get_principal_agent_name - get name
register <name> <ans name> - register name on named ANS
register <ans name> - register self on named ANS
unregister <name> - unregister name on ANS
   */
  protected void execute()
  {
    String result = new String("fail");
    String commandName = _command.getText();
    log("Requested by " + _name + "  : " + commandName);
    try
    {
      Jif command = new Jif(commandName);
      String cname = command.name();

      if (cname.equals("start") && command.arity() == 1)
      {
       // The class needs an accessible no-arg constructor; the new instance is not kept.
       Class c = Class.forName(command.field(1));
       c.newInstance();
       result = new String("success");
      }
      else if (cname.equals("set_principal_agent_name") && command.arity() == 1)
      {
       // The String overload returns false when the name is not a valid FQAN.
       boolean res = _intercom.set_principal_agent_name(command.field(1));
       result=(res?"success":"fail");
      }
      else if (cname.equals("get_principal_agent_name") && command.arity() == 0)
       result = _intercom.get_principal_agent_name().toString();
      else if (cname.equals("get_principal-ans_name") && command.arity() == 0)
       result = String.valueOf(_intercom.get_principal_ans_name());
      else if (cname.equals("register") && command.arity() == 2)
      {
       // The two register commands are told apart only by arity: two fields name the agent and the
       // ANS, one field names the ANS.
       boolean res =_intercom.register(command.field(1),command.field(2));
       result=(res?"success":"fail");
      }
      else if (cname.equals("register") && command.arity() == 1)
      {
       boolean res =_intercom.register(command.field(1));
       result=(res?"success":"fail");
      }
      else if (cname.equals("unregister") && command.arity() == 1)
      {
       boolean res = _intercom.unregister(command.field(1));
       result=(res?" success":"fail");
      }
      else
       log("-----> Command not found.");

      // Also logged after "Command not found", with result "fail".
      log("command: " + commandName + " " + result);
    }
    catch (ClassNotFoundException e)
    {
     log("-----> " + e.toString());
    }
    catch (InstantiationException e)
    {
     log("-----> " + e.toString());
    }
    catch (IllegalAccessException e)
    {
     log("-----> " + e.toString());
    }
    catch (JifX e)
    {
     log("-----> " + e.toString());
    }
  }

  /**
React to the pushed buttons.
@param e ActionEvent generated when a button on the Console is pressed.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource().equals(_execute))
      execute();
    else if (e.getSource().equals(_command))
      execute(); // enter in command line acts like Execute button
    else if (e.getSource().equals(_halt))
    {
      if (dismiss == true)
        _dismiss.V();
      else
      {
        log("Initiating Emergency Stop.");
        _intercom.all_stop();
      }
    }
    else if (e.getSource().equals(_pause))
    {
      if (_toggle == true)
      {
        _semaphore.V();
        _pause.setBackground(Color.green);
      }
      else
      {
        // Takes the spool permit on the AWT event thread; the toggle flips after either branch.
        _semaphore.P();
        _pause.setBackground(Color.red);
      }
      _toggle = !_toggle;
    }
  }
}
