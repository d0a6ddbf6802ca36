/*
 * Builds an AWT panel that shows an agent's log and accepts typed commands, with Execute, Pause
 * and Halt buttons. log only enqueues text on logQueue; a ConsoleWorker thread started in the
 * constructor is given that queue, the output area and pauseGate. Execute or Enter in the command
 * field parses the text as a Jif term and runs one of a fixed set of intercom requests. Pause
 * toggles by holding or returning pauseGate's single permit. Halt first asks the intercom to stop,
 * then, once critical_stop has run, releases the thread waiting in it.
 */
package agent.messaging;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AgentConsole
    extends Panel
    implements Logger, ActionListener {

    private ConsoleFrame consoleFrame;
    private Button haltButton;
    private Button pauseButton;
    private Button executeButton;
    private TextField commandField;
    private TextArea outputArea;
    /**
     * Tracks the pause button: true while this panel holds pauseGate's permit.
     */
    private boolean paused;
    /**
     * Set only by critical_stop, just before it blocks; it switches the Halt button from
     * requesting a stop to releasing haltGate.
     */
    private boolean halted = false;
    private String agentName;
    private Intercom intercom;
    private Thread worker;
    private Semaphore pauseGate;
    /**
     * Created as Semaphore(0,1), so critical_stop's P waits here until the Halt handler calls V.
     */
    private Semaphore haltGate = new Semaphore(0,1);
    private FIFO logQueue;

    public void actionPerformed (ActionEvent evt)
    {
	try {
	    // The Execute button and Enter in the command field both run the same command.
	    if (evt.getSource ().equals (executeButton)) {
		executeCommand ();
		return;
	    } else if (evt.getSource ().equals (commandField)) {
		executeCommand ();
		return;
	    } else if (evt.getSource ().equals (haltButton)) {
		if (halted) {
		    haltGate.V ();
		} else {
		    log ("Initiating Emergency Stop.");
		    intercom.markStopping ();
		}
		return;
	    } else if (evt.getSource ().equals (pauseButton)) {
		if (paused) {
		    pauseGate.V ();
		    pauseButton.setBackground (Color.green);
		} else {
		    // Taking pauseGate's one permit makes any other P on the gate wait until the next
		    // press calls V.
		    pauseGate.P ();
		    pauseButton.setBackground (Color.red);
		}
		paused = !paused;
	    }
	} catch (PassThroughException impl) {
	    throw impl;
	}
    }

    protected void executeCommand ()
    {
	try {
	    // Status stays "fail" for an unknown command too, which still logs the final command line
	    // after "Command not found".
	    String executionStatus = new String ("fail");
	    String commandString = commandField.getText ();
	    log ("Requested by " + agentName + "  : " + commandString);
	    try {
		Jif command = new Jif (commandString);
		String commandName = command.name ();
		if (commandName.equals ("start")
		    && (command.arity () == 1)) {
		    String cname = command.field (1);
		    // Instantiates the class that ClassAliases finds for the single argument; lookup and
		    // construction exceptions are logged below.
		    ClassAliases.forName (cname).newInstance ();
		    executionStatus = new String ("success");
		} else if (commandName.equals ("set_principal_agent_name")
		  && (command.arity () == 1)) {
		    boolean result;
		    result =
			intercom.canSetPrincipal (command.
						       field (1));
		    executionStatus = (result) ? "success" : "fail";
		} else if (commandName.
			   equals ("get_principal_agent_name")
			       && (command.arity () == 0)) {
		    executionStatus = intercom.get_principal_agent_name ().toString ();
		} else
		    if (commandName.
			equals ("get_principal-ans_name")
			&& (command.arity () == 0)) {
		    executionStatus = intercom.get_principal_ans_name ().toString ();
		} else if (commandName.equals ("register")
		  && (command.arity () == 2)) {
		    boolean result;
		    result =
			intercom.canRegisterUnder (command.
						      field (1),
						      command.
						      field (2));
		    executionStatus = (result) ? "success" : "fail";
		} else if (commandName.equals ("register")
		  && (command.arity () == 1)) {
		    boolean result;
		    result =
			intercom.canRegister (command.
						      field (1));
		    executionStatus = (result) ? "success" : "fail";
		} else if (commandName.equals ("unregister")
		  && (command.arity () == 1)) {
		    boolean result;
		    result =
			intercom.canUnregister (command.
							 field (1));
		    executionStatus = (result) ? " success" : "fail";
		} else {
		    log ("-----> Command not found.");
		}
		log ("command: " + commandString + " " + executionStatus);
	    } catch (ClassNotFoundException e) {
		log ("-----> " + e.toString ());
	    } catch (InstantiationException e) {
		log ("-----> " + e.toString ());
	    } catch (IllegalAccessException e) {
		log ("-----> " + e.toString ());
	    } catch (JifX x) {
		log ("-----> " + x.toString ());
	    }
	} catch (PassThroughException impl) {
	    throw impl;
	}
    }

    /**
     * Only queues the text for the worker that holds the output area; null is dropped.
     */
    public void log (String string)
    {
	try {
	    if (string != null) {
		logQueue.enqueue (string);
	    }
	} catch (PassThroughException impl) {
	    throw impl;
	}
    }

    /**
     * Order matters: the log queue's source is closed and mourn called, then halted is set before
     * blocking on haltGate, so the next Halt press takes the V branch and lets this call return.
     * The button goes yellow, red, then blue to mark each stage.
     */
    public void critical_stop ()
    {
	try {
	    haltButton.setBackground (Color.yellow);
	    logQueue.close_source ();
	    logQueue.mourn ();
	    haltButton.setBackground (Color.red);
	    halted = true;
	    haltGate.P ();
	    haltButton.setBackground (Color.blue);
	} catch (PassThroughException impl) {
	    throw impl;
	}
    }

    /**
     * Wraps the panel in a 450 by 350, non-resizable frame when createFrame is true; otherwise the
     * caller places the panel.
     */
    AgentConsole (Intercom intercom, String agentName, boolean createFrame)
    {
	this (intercom, agentName);
	if (createFrame) {
	    consoleFrame = new ConsoleFrame (
		"J3 Console for: " + this.agentName);
	    consoleFrame.setSize (450, 350);
	    consoleFrame.add (this);
	    consoleFrame.setResizable (false);
	    consoleFrame.setVisible (true);
	}
    }

    /**
     * Builds the layout top to bottom: agent label, output area, command row, buttons. The worker
     * starts before the command field and buttons exist, and listeners are attached last, so no
     * command can run until construction ends.
     */
    AgentConsole (Intercom intercom, String agentName)
    {
	super (new FlowLayout ());
	this.intercom = intercom;
	this.agentName = agentName;
	this.pauseGate = new Semaphore (1);
	this.logQueue = new FIFO ();
	this.paused = false;
	Panel panel = new Panel ();
	panel.add (new Label ("Agent: " + agentName));
	add (panel);
	outputArea = new TextArea (10, 50);
	add (outputArea);
	this.worker =
	    new ConsoleWorker (this.pauseGate, this.outputArea,
					this.logQueue);
	this.worker.start ();
	Panel panel2 = new Panel ();
	commandField = new TextField ("", 40);
	panel2.add (new Label ("Command:  "));
	panel2.add (commandField);
	add (panel2);
	Panel buttons = new Panel ();
	executeButton = new Button ("Execute");
	pauseButton = new Button ("Pause");
	pauseButton.setBackground (Color.green);
	haltButton = new Button ("Halt");
	haltButton.setBackground (Color.green);
	buttons.add (executeButton);
	buttons.add (pauseButton);
	buttons.add (haltButton);
	add (buttons);
	executeButton.addActionListener (this);
	pauseButton.addActionListener (this);
	haltButton.addActionListener (this);
	commandField.addActionListener (this);
    }
}
