package agent.messaging;

/**
 * This class contains a key-value entry.
 */
class KeyValue { 
  /**
   * The value associated with the key of this key/value pair
   */
  String value;
  /**
   * The key of this key/value pair
   */
  String key;
  
  /**
   * Stores the key and value as given.
   */
  KeyValue (String key, String value) {
    this.key = key;
    this.value = value;
  }
}
