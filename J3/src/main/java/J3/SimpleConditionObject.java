package J3;

/**
 * The plain base of LinkedCondition.
 */
class SimpleConditionObject {
  /**
   * Package-private, so only classes in J3 can build or extend it.
   */
  SimpleConditionObject() { }
}
