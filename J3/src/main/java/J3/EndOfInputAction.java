package J3;

/**
 * Appended to every transition into an accepting state: ends the conversation thread.
 */
class EndOfInputAction implements ConversationAction {

  // The input is ignored.
  public void action(ConversationThread thread, Object input) {
    // Closes input only. Messages already queued are still processed.
    thread.end_of_input();
  }

}
