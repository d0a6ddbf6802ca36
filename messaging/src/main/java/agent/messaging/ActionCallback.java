/*
 * Handles an action by calling perform on the given task; arg is ignored.
 */
package agent.messaging;

class ActionCallback
    implements ActionHandler {

    public void action (Task task, Object arg)
    {
        task.perform ();
    }
}
