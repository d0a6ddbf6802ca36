package J3;

/**
 * Pairs the conversation id and thread id to copy into a reply.
 */
class msgInfo {
  // Records cid and tid information for replies.

  String cid;
  String tid;

  msgInfo(String _cid, String _tid) {
    cid = _cid;
    tid = _tid;
  }
}
