package J3;

import agent.messaging.Jif;
import agent.messaging.Message;
import agent.messaging.MessageX;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A state machine of named states and labelled transitions, used to
 * follow a conversation of messages.
 */
class Conversation
{

  /**
   * Constructs an anonymous conversation whose starting state is
   * named <code>START</code>.
   *
   * @param _intercom the owning intercom.
   */
  public Conversation(Intercom _intercom) throws DuplicateNameX
  {
    // The start state is named "START" and gets the type "initial".
    this(_intercom, "(anon)", "START");
  }

  /**
   * Constructs an anonymous conversation and loads its states and
   * transitions from the given file.
   *
   * @param _intercom the owning intercom.
   * @param url       the file to parse.
   */
  public Conversation(Intercom _intercom, String url)
  {
      this(_intercom, "(anon)", "START");
      // States and transitions from the file are added after the start state exists, so a file
      // transition can leave from "START".
      parse(url);
  } // end of Conversation


  /**
   * Constructs an empty conversation.
   *
   * @param _intercom   the owning intercom.
   *
   * @param name        the name to give the conversation.
   *
   * @param start_state the name to give the starting state.
   *
   */
  public Conversation(Intercom _intercom, String name,
		      String start_state) throws DuplicateNameX
  {
      intercom = _intercom;
      // The stored name is the value checkin returns, not the argument. It is interned so equal
      // names are the same String.
      this.name = intercom.all_conversations.checkin(name.intern(), this).intern();
      this.start_state = start_state.intern();
      // Both namespaces are named from the requested name. For example, "(anon)" gives
      // "(anon)_state" and "(anon)_transition".
      all_states = new Namespace(name + "_state");
      all_transitions = new Namespace(name + "_transition");
      // A load factor of 0.5 makes these tables rehash once they are half full.
      matchers = new Hashtable(10, 0.5f);
      actions = new Hashtable(10, 0.5f);
      consumes_input_flags = new Hashtable(10, 0.5f);
      state_type = new Hashtable(10, 0.5f);
      forward_flags = new Hashtable(10, 0.5f);
      // This must come after the tables are built, because state() writes to all_states and
      // state_type.
      state(start_state, "initial");
  } // end of Conversation

  protected boolean consumes_input(String transition)
  {
    // The flag tables record presence only. The stored value is just the transition name.
    return consumes_input_flags.get(transition.intern()) != null;
  }

  protected boolean forward(String transition)
  {
    return forward_flags.get(transition.intern()) != null;
  }

    protected String get_name()
    {
	return name;
    } // end of get_name

    protected ConversationThread spawn()
    {
      // The thread is already running when it is returned.
      ConversationThread result = new ConversationThread(intercom, this);
      result.start();
      return result;
    }

  /**
   * Adds a state of type <code>nos</code> to the conversation.
   *
   * @param name   the name of the state.
   *
   */
  protected void state(String name)
  {
      state(name, "nos");
  } // end of state

  protected void state(String name, String type)
  {
      // Declaring an existing state again keeps its transition list but overwrites its type.
      if( all_states.get(name.intern()) == null )
      {
	  all_states.put(name.intern(), new NTSVector(5,5));
      }
      state_type.put(name, type);
  } // end of state

  /**
   * Used to determine if a state is contained in this conversation.
   *
   * @param state     the state to search for.
   *
   * @return          true if the state is contained within the conversation,
   *                  false otherwise.
   */
  protected boolean has_state(String state)
  {
    return all_states.get(state.intern()) != null;
  } // end of has_state

  protected String get_start_state()
  {
      return start_state;
  }

  /**
   * Adds a transition that consumes input and forwards.
   *
   * @param name    an identifier for the transition.
   *
   * @param from    the state from which this transition starts.
   *
   * @param to      the state to which this transition leads.
   *
   * @param matcher a {@link Message} to match against incoming messages,
   *                or <code>null</code> for none.
   *
   * @exception NoSuchStateX if either of the states <code>from</code>
   *            or <code>to</code> does not exist.
   */
  public void transition(String name, String from,
			 String to, Object matcher)
    throws NoSuchStateX
  {
    // Both consumes_input and forward default to true here.
    transition(name, from, to, true, true, matcher);
  }

  /**
   * Adds a transition to the conversation.
   *
   * @param name    an identifier for the transition.
   *
   * @param from    the state from which this transition starts.
   *
   * @param to      the state to which this transition leads.
   *
   * @param consumes_input whether the transition consumes its input.
   *
   * @param forward whether the transition forwards.
   *
   * @param match_object a {@link Message} to match against incoming
   *                messages, or <code>null</code> for none.
   *
   * @exception NoSuchStateX if either of the states <code>from</code>
   *            or <code>to</code> does not exist.
   */
  public void transition(String name, String from,
			 String to, boolean consumes_input,
			 boolean forward,
			 Object match_object)
    throws NoSuchStateX
  {
    // Both states are checked before anything is recorded, so a NoSuchStateX leaves no partial
    // transition.
    if( !has_state(from.intern()) )
    {
      throw new NoSuchStateX(from);
    }
    if( !has_state(to.intern()) )
    {
      throw new NoSuchStateX(to);
    }
    // Transition names are unique per conversation. Reusing a name replaces its target, but the
    // old from-state list still holds that name.
    all_transitions.put(name.intern(), to.intern());
    try
    {
      if( match_object != null ) matcher(name, match_object);
      if( consumes_input ) consumes_input_flags.put(name.intern(),name);
      if( forward ) forward_flags.put(name.intern(), name);
    }
    catch(NoSuchTransitionX nstx)
    {
      // matcher() throws only for an unknown transition, and the put above has just added this
      // one.
      intercom.debug("cnv", "Shouldn't happen: " + nstx);
    }
    ((NTSVector) all_states.get(from.intern())).addElement(name.intern());
  } // end of transition

  /**
   * Used to determine if a transition is contained in this conversation.
   *
   * @param transition the name of the transition to search for.
   *
   * @return          true if the transition is contained within the
   *                  conversation, false otherwise.
   */
  protected boolean has_transition(String transition)
  {
    return all_transitions.get(transition.intern()) != null;
  } // end of has_transition

  protected String get_target_state(String transition)
      throws NoSuchTransitionX
  {
    String result = (String) all_transitions.get(transition.intern());
    if( result == null )
    {
      throw new NoSuchTransitionX(transition);
    }
    return result;
  } // end of get_target_state

  protected String select_transition(String state, Object input)
    throws NoSuchStateX
  {
    if( !has_state(state) )
    {
      throw new NoSuchStateX(state);
    }
    // Transitions are tried in the order they were added. The first whose matchers all accept the
    // input wins, and one with no matchers always wins, so adding order decides priority.
    NTSVector transitions = (NTSVector) all_states.get(state.intern());
    search:
    for(int i = 0; i < transitions.size(); i++)
    {
	String transition = (String) transitions.elementAt(i);
	NTSVector match_vector =
	    (NTSVector) matchers.get(transition.intern());
	if( match_vector == null )
	{
	    return transition;
	}
	// otherwise we attempt to subsume the input with each
	// matcher -- if all succeed, the transition has been
	// selected.
	for(int j = 0; j < match_vector.size(); j++)
	{
	    Message matcher = (Message) match_vector.elementAt(j);
	    // Subsumption mode is set before equals, so the comparison tests whether the matcher
	    // subsumes the input. The input must be a Message whenever matchers exist.
	    matcher.subsumption_mode();
	    if( !matcher.equals((Message) input) )
	    {
		intercom.debug("cnv","Match failed!  Continuing with search.");
		continue search;
	    }
	}
	return transition;
    }
    // Null means no transition from this state accepts the input.
    return null;
  } // end of select_transition

  /**
   * Used to choose a transition given an initial message.
   *
   * @param input  the initial message on which to base the choice.
   *
   * @return the name of the initial transition, or <code>null</code>
   *         if no suitable transition could be found.
   */
  protected String select_initial_transition(Object input)
  {
	  try
	  {
		  // The start state was created by the constructor, so NoSuchStateX is not expected here.
		  return select_transition(start_state, input);
	  }
	  catch(NoSuchStateX nsx)
	  {
		  intercom.debug("cnv", "Shouldn't happen: " + nsx);
		  return null;
	  }

  }

  public void action(String transition, ConversationAction action)
    throws NoSuchTransitionX
  {
    if( !has_transition(transition) )
    {
	throw new NoSuchTransitionX(transition.intern());
    }
    NTSVector actions = (NTSVector) this.actions.get(transition.intern());
    if( actions == null )
    {
	actions = new NTSVector(5,3);
	// The key is the name as passed. Equal strings hash alike, so lookups by the interned form
	// still find it.
	this.actions.put(transition, actions);
    }
    // Actions are kept in the order they were added.
    actions.addElement(action);
  } // end of action

  protected NTSVector get_actions(String transition)
      throws NoSuchTransitionX
  {
    if( all_transitions.get(transition.intern()) == null )
    {
	throw new NoSuchTransitionX(transition);
    }
    // Null means the transition exists but has no actions.
    return (NTSVector) actions.get(transition.intern());
  } // end of get_actions

  /**
   * Used to associate a matcher with a transition.
   *
   * @param name     an identifier for a transition of this conversation.
   *
   * @param matcher  any object.
   *
   * @exception NoSuchTransitionX if the transition does not exist.
   */
  public void matcher(String name, Object matcher)
    throws NoSuchTransitionX
  {
    if( !has_transition(name) )
    {
	throw new NoSuchTransitionX(name);
    }
    NTSVector matchers = (NTSVector) this.matchers.get(name.intern());
    if( matchers == null )
    {
	matchers = new NTSVector(3,3);
	this.matchers.put(name.intern(), matchers);
    }
    matchers.addElement(matcher);
  } // end of matcher

  /**
   * Method <code>show_conversation</code> -- Prints out the contents
   * of this conversation to the stream
   * <code>stream</code> argument in a human-readable form.
   *
   * @param stream   the open <code>PrintStream</code> object to write to.
   */
  public void show_conversation(PrintStream stream)
  {
    // The table has four columns, and each addElement fills the next cell row by row. Every row
    // must therefore add exactly four cells.
    Columnizer columnizer = new Columnizer(4, 2);
    columnizer.addElement("State");
    columnizer.addElement("Transition");
    columnizer.addElement("Goto");
    columnizer.addElement("Matcher(s)");
    columnizer.addElement("=====");
    columnizer.addElement("==========");
    columnizer.addElement("====");
    columnizer.addElement("==========");
    Enumeration states = all_states.keys();
    while(states.hasMoreElements())
    {
      String state = (String) states.nextElement();
      NTSVector transitions = (NTSVector) all_states.get(state);
      for(int i = 0; i < transitions.size(); i++)
      {
	String transition = (String) transitions.elementAt(i);
	String target_state = (String) all_transitions.get(transition);
	NTSVector tmatchers = (NTSVector) matchers.get(transition);
	// The start state is marked with a leading "*".
	if(state.equals(start_state))
	{
	    columnizer.addElement("*" + state);
	}
	else
	{
	    columnizer.addElement(state);
	}
	columnizer.addElement(transition);
	columnizer.addElement(target_state);
	if( tmatchers == null || tmatchers.size() == 0 )
	{
	    columnizer.addElement("");
	}
	else
	{
	    columnizer.addElement(tmatchers.elementAt(0).toString());
	    // Each further matcher gets its own row, with the first three cells left blank to keep the
	    // columns aligned.
	    for(int j = 1; j < tmatchers.size(); j++)
	    {
		columnizer.addElement("");
		columnizer.addElement("");
		columnizer.addElement("");
		columnizer.addElement(tmatchers.elementAt(j).toString());
	    }
	}
      }
    }
    columnizer.print(stream);
  } // end of show_conversation

  public boolean parse(String filename)
  {
      try
      {
	  Jif template = Jif.JifReader(filename);
	  // states first.
	  for(int i = 1; i <= template.getNum("accepting-states"); i++)
	  {
	      String state =
		template.key("accepting-states:[" + i + "]");
	      // Accepting states are declared first. This keeps the has_state guards below from
	      // re-declaring them as "nos".
	      state(state, "accepting");
	  }
	  Message matcher = null;
	  for(int i = 1; i <= template.getNum("transitions"); i++)
	  {
	      String init = 
		  template.key("transitions:[" + i + "]:from");
	      String dest =
		  template.key("transitions:[" + i + "]:to");
	      // States that only appear in transitions are created on demand with the type "nos".
	      if( !has_state(init) ) state(init);
	      if( !has_state(dest) ) state(dest);
	      String match =
		  template.key("transitions:[" + i + "]:match");
	      matcher = new Message(match);
	      matcher.subsumption_mode();
	      transition(template.key("transitions:[" + i + "]:label"),
			 init, dest, matcher);
	      // Every transition into an accepting state gets an EndOfInputAction appended.
	      if(((String) state_type.get(dest)).equals("accepting"))
	      {
		  action(template.key("transitions:[" + i + "]:label"),
			 new EndOfInputAction());
	      }
	  }
      }
      catch(NoSuchStateX nssx)
      {
	  intercom.debug("cnp", nssx);
	  return false;
      }
      catch(NoSuchTransitionX nstx)
      {
	  intercom.debug("cnp", nstx);
	  return false;
      }
      catch(MessageX mx)
      {
	  intercom.debug("cnp", mx);
	  return false;
      }
      catch(Throwable x)
      {
	  intercom.debug("cnp", x.toString());
	  return false;
      }
      return true;
  }


  private Intercom intercom = null;

  /** *  Private members */

  private String name;
  private Namespace all_states;
  private String start_state;
  private Hashtable state_type;
  private Namespace all_transitions;
  private Hashtable matchers;
  private Hashtable actions;
  private Hashtable consumes_input_flags;
  private Hashtable forward_flags;
}
