/*
 * Callback interface that receives a conversation thread and the input it handles.
 */
package J3;

interface ConversationAction
{
  public void action(ConversationThread thread, Object input);
}
