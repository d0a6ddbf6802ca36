package agent.messaging;

import java.util.Date;

/**
 * What was sent under one message id to one recipient; a plain field holder.
 */
class Record{
  String protocol;
  Date date;
  String key;
  FQAN alias;
  boolean sent;
}
