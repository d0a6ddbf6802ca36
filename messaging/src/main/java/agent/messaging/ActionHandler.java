package agent.messaging;

// Callback invoked with a task and the input that triggered the transition.

interface ActionHandler {

    void action(Task t, Object input);

}
