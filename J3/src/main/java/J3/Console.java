/*
 * Output sink for log lines, plus a critical_stop call.
 */
package J3;

interface Console {

  void log(String string);

  void critical_stop();

}
