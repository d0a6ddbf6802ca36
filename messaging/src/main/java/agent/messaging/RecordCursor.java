package agent.messaging;

/**
 * Walks the records of one EntryList from its front: enduring records
 * first, then the others.
 */
class RecordCursor {
    ContactRecord ptr1;
    ContactRecord ptr2;

    boolean init1 = false;
    boolean init2 = false;

    RecordCursor(ContactRecord front) {
	// Both walks start at the front. ptr1 returns only enduring records and ptr2 only the others,
	// so each record is returned at most once.
	ptr1 = ptr2 = front;
    }

    protected ContactRecord next() {
	boolean adv1 = false;
	boolean adv2 = false;
	// A record already returned is passed over before the walk goes on.
	while (ptr1.getNext() != null && (!ptr1.isEnduring() || (init1 && !adv1))) {
	    ptr1 = ptr1.getNext();
	    adv1 = true;
	}
	if (ptr1.isEnduring()) {
	    if (!init1 || adv1) {
		init1 = true;
		return ptr1;
	    }
	}
	while (ptr2.getNext() != null && (ptr2.isEnduring() || (init2 && !adv2))) {
	    ptr2 = ptr2.getNext();
	    adv2 = true;
	}
	if (!ptr2.isEnduring()) {
	    if (!init2 || adv2) {
		init2 = true;
		return ptr2;
	    }
	}
	// Reached once both walks are at the end of the list with nothing new, and again on every
	// later call.
	return null;
    }

    /** Same as next(). */
    protected ContactRecord getRecord() {
	return next();
    }
}
