package agent.messaging;

import java.util.Date;

/**
 * Plain field holder with no behaviour of its own.
 */
class Record{
  String label;
  Date date;
  String text;
  FQAN fqan;
  boolean persistent;
}
