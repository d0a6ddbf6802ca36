package agent.messaging;

// Callback invoked with a task and the object it threw.

interface ActionHandler {

    void action(Task t, Object thrown);

}
