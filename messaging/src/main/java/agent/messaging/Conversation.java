package agent.messaging;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * State machine container for grammer and rules
 */

class Conversation {
    /*
     * ======================================================
     * METHODS
     */





    /* ---------------------- PUBLIC ---------------------- */

    public   boolean parse(String conversation_string) {
        try {
            try {
                int           num;
                Message       match;
                String        from,
                              to,
                              label,
                              match_text;
                Jif           reader;

                reader = Jif.JifReader(conversation_string);

                // Gather list of "accepting" states in configuration
                num = reader.getNum("accepting-states");
                for (int i=1; i<=num; i++)
                    addState(reader.key("accepting-states:["+i+"]"), "accepting");

                // Gather list of transitions
                num = reader.getNum("transitions");
                for (int i=1; i<=num; i++) {
                    from  = reader.key("transitions:["+i+"]:from");
                    to  = reader.key("transitions:["+i+"]:to");

                    // Register source and target states not yet known
                    if ( ! isState(from) ) addPlainState(from);
                    if ( ! isState(to)   ) addPlainState(to);

                    match_text  = reader.key("transitions:["+i+"]:match");

                    match = new Message(match_text);
                    match.subsumption_mode();

                    label = reader.key("transitions:["+i+"]:label");

                    transition(label, from, to, match);

                    if (((String)stateKinds.get(to)).equals("accepting")) 
                        action(label, new ActionCallback());
                }
            } catch ( ServiceException e ) {
                intercom.logException("cnp", e); return(false);
            } catch ( TextException e ) {
                intercom.logException("cnp", e); return(false);
            } catch ( MessageX e ) {
                intercom.logException("cnp", e); return(false);
            }
        } catch ( Throwable e ) {
            intercom.debugLog("cnp", e.toString()); return(false);
        }

        return(true);
    } /* public boolean parse(String) */





    /*
     * Display transition table for debugging purposes
     */

    public void show_conversation(PrintStream out)  {
        ColumnTable image;
        String      state,
                    transition;
        MessageVector sequence;
        MessageVector checks;

        image = new ColumnTable(4, 2);

        image.add("State");
        image.add("Transition");
        image.add("Goto");
        image.add("Matcher(s)");

        image.add("=====");
        image.add("==========");
        image.add("====");
        image.add("==========");

        for (Enumeration keys = stateTable.keys(); keys.hasMoreElements(); ) {
            state = (String)keys.nextElement();
            sequence = (MessageVector)stateTable.lookup(state);

            for (int i=0; i<sequence.size(); i++) {
                transition = (String)sequence.elementAt(i);
                checks = (MessageVector)matchers.get(transition);

                if (state.equals(startState)) image.add("*"+state);
                else                          image.add(state);

                image.add(transition);

                image.add((String)transitionTable.lookup(transition));
                if( checks == null || checks.size() == 0 ) image.add("");
                else {
                    image.add(checks.elementAt(0).toString());
                    for (int j=1; j<checks.size(); j++) {
                        image.add("");
                        image.add("");
                        image.add("");
                        image.add(checks.elementAt(j).toString());
                    }
                }
            }
        }

        image.printTo(out);
    } /* public void show_conversation(PrintStream) */





    /* Add a message constraint to a transition
    */
    public  void  matcher(String label, Object constraint) throws TextException {
        MessageVector temp;

        if(!hasTransition(label))
            throw new TextException(label);

        temp = (MessageVector)matchers.get(label.intern());
        if( temp == null )
            matchers.put(label.intern(), temp = new MessageVector(3,3)); 

        temp.addElement(constraint);

    } /* public void matcher(String, Object) throws TextException */





    /* Obtain all actions associated with the supplied transition */

    protected   MessageVector  actionsFor(String name) throws TextException {
        if( transitionTable.lookup(name.intern()) == null )
            throw new TextException(name);

        return( (MessageVector)actions.get(name.intern()) );

    } /* protected MessageVector actionsFor(String) throws TextException */





    /* Add an action to a transition
     * Actions are handlers collected per transition label.
    */

    public void   action(String name, ActionHandler handler) throws TextException {
        MessageVector temp;

        if(!hasTransition(name))
            throw new TextException(name.intern());

        temp = (MessageVector)actions.get(name.intern());
        if( temp == null ) actions.put(name, temp = new MessageVector(5,3));

        temp.addElement(handler);

    } /* public void action(String, ActionHandler) throws TextException */





    /* Obtain the label of the first transition out of the start state
     * whose matchers all accept the supplied context (or null if none does)
    */

    protected   String    lookupTransition(Object context) {
        try {
            return( findTransition(startState, context) );
        } catch ( ServiceException e ) {
            intercom.debugLog("cnv", "Shouldn't happen: "+e);
            return(null);
        }
    } /* protected String lookupTransition(Object) */



    protected   String    findTransition(String current_state, Object context) throws ServiceException {
        MessageVector sequence,
                      checks;
        Message       check;
        String        next;

        if( !isState(current_state) )
            throw new ServiceException(current_state);

        sequence = (MessageVector)stateTable.lookup(current_state.intern());
    search:
        for (int i=0; i<sequence.size(); i++) {
            next = (String)sequence.elementAt(i);
            checks = (MessageVector)matchers.get(next.intern());

            if( checks == null ) return(next);

            // A transition qualifies when every one of its matchers equals the context
            for (int j=0; j<checks.size(); j++) {
                check = (Message)checks.elementAt(j);
                check.subsumption_mode();
                if( ! check.equals((Message)context) ) {
                    intercom.debugLog("cnv", "Match failed!  Continuing with search.");
                    continue search;
                }
            }

            return(next);
        }

        return(null);
    } /* protected String findTransition(String, Object) throws ServiceException */





    /* Obtain resulting state of supplied transition */

    protected   String    getTransitionTarget(String name) throws TextException {
        String temp;

        if( (temp = (String)transitionTable.lookup(name.intern())) == null )
            throw new TextException(name);

        return( temp );
    } /* protected String getTransitionTarget(String) throws TextException */





    /* Does this conversation have a transition of this name? */

    protected   boolean hasTransition(String name) {
        return( transitionTable.lookup(name.intern()) != null );
    } /* protected boolean hasTransition(String) */





    /* Add a message transition to the graph
     * @param label
     *        The label by which the specific transition is to be known
     *
     * @param from
     *        The name of the source state.
     *
     * @param to
     *        The name of the destination state.
     *
     * @param match
     *        The constraint, if any, to be registered as matcher of the transition.
     *
     * @param sticky
     *       "True" if the transition is to become sticky.
     *
     * @param flagged
     *       "True" if the transition is to become a flagged operation.
     *
     * @exception ServiceException
     *        The source or destination state is unknown.
    */

    public void   transition(String label, String from, String to, boolean flagged, boolean sticky, Object match) 
        throws ServiceException {

        if( !isState(from.intern()) ) throw new ServiceException(from);
        if( !isState(to.intern())   ) throw new ServiceException(to);

        transitionTable.bind(label.intern(), to.intern());

        try {
            if( match    != null ) matcher(label, match);
            if( flagged           ) flaggedNames.put(label.intern(), label);
            if( sticky            ) stickyNames.put(label.intern(), label);
        } catch ( TextException e ) {
            intercom.debugLog("cnv", "Shouldn't happen: "+e);
        }

        ((MessageVector)stateTable.lookup(from.intern())).addElement(label.intern());
    } /* public void transition(String, String, String, boolean, boolean, Object) throws ServiceException */



    public void   transition(String label, String from, String to, Object match) throws ServiceException {
        this.transition(label, from, to, true, true, match);
    } /* public void   transition(String, String, String, Object) throws ServiceException */





    /* Fetch the label used as the start state */

    protected   String  getStartState() { 
        return(startState); 
    } /* protected String getStartState() */





    /* Is this conversation already aware of the specified state? */

    protected   boolean isState(String name) {
        return( stateTable.lookup(name.intern()) != null );
    } /* protected boolean isState(String) */





    /* Add a state to the conversation 
     * @param name
     *        The name by which the state is to be known
     *
     * @param kind
     *        The modifiers, if any, for the the state.
    */

    protected void   addState(String name, String kind) {
        if( stateTable.lookup(name.intern()) == null )
            stateTable.bind(name.intern(), new MessageVector(5,5));

        stateKinds.put(name, kind);
    } /* protected void addState(String, String) */



    protected void   addPlainState(String name) {
        addState(name, "nos");
    } /* protected void addPlainState(String) */





    /* Execute the behaviors associated with the background message processing */

    protected   Task  startWatcher() { 
        Task t;

        t = new Task(intercom, this); t.start();
        return( t );
    } /* protected Task startWatcher() */





    /* Obtain name of "checkin" for actual conversation state */

    protected   String  getCheckinName() { 
        return(checkinName); 
    } /* protected String getCheckinName() */





    /* Check whether "label" is the name of a sticky transition */

    protected   boolean isSticky(String label) { 
        return( stickyNames.get(label.intern()) != null ); 
    } /* protected boolean isSticky(String) */
                



               
              
    /* Check whether "label" is the name of a flagged transition */
                
    protected   boolean isFlagged(String label) { 
        return( flaggedNames.get(label.intern()) != null ); 
    } /* protected boolean isFlagged(String) */





    /* Constructor
     *
     * @param root_name
     *        The name by which the state machine is known to other objects.
     *
     * @param reference_name
     *        The name by which the starting state is known to, and referenced by, other objects.
     *
     * @exception JifArgumentException
     *        The root name could not be checked in.
    */

    public Conversation(Intercom intercom, String root_name, String reference_name) throws JifArgumentException {
        this.intercom = intercom;

        checkinName  = this.intercom.conversationLabel.checkin(root_name.intern(), this).intern();
        startState      = reference_name.intern();
        stateTable      = new Namespace(root_name+"_state");
        transitionTable = new Namespace(root_name+"_transition");

        matchers        = new Hashtable(10, .5f);
        actions         = new Hashtable(10, .5f);
        flaggedNames    = new Hashtable(10, .5f);
        stateKinds      = new Hashtable(10, .5f);
        stickyNames     = new Hashtable(10, .5f);

        // Conversation always has a "start" state
        addState(reference_name, "initial");

    } /* public Conversation(Intercom, String, String) throws JifArgumentException */





    /* Constructor
     * @param configuration_text
     *        The serialized form of a finite state machine, as Jif text
     *        listing its accepting states and transitions.
    */

    public Conversation(Intercom intercom, String configuration_text) {
        this(intercom, "(anon)", "START");
        parse(configuration_text);
    } /* public Conversation(Intercom, String) */





    /* Automatically-named conversation with name "(anon)" and an initial
     * state named "START"
    */

    public Conversation(Intercom intercom) throws JifArgumentException {
        this(intercom, "(anon)", "START");
    } /* public Conversation(Intercom) throws JifArgumentException */





    /*
     * ======================================================
     * DEFINITIONS
     */

    private   String              checkinName,
            startState;
    private   Namespace           stateTable;
    private   Namespace           transitionTable;
    private   Hashtable           stateKinds;
    private   Hashtable           matchers;

    private   Hashtable           actions,
              stickyNames,
              flaggedNames;

    private   Intercom            intercom;

} /* class Conversation */
