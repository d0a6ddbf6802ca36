/*
 * Condition object with next and prev links to other conditions, and a busy flag.
 */
package J3;

final class LinkedCondition extends SimpleConditionObject
{
    LinkedCondition next = null;
    LinkedCondition prev = null;
    boolean busy = false;
}
