package agent.messaging;

import java.util.Vector;

/**
 * One priority level of a PriorityQueue: the items queued at that priority, in arrival order.
 */
class Bucket {
    int priority;
    Vector items;

    Bucket(int priority) {
	this.priority = priority;
	// Initial capacity 5, growing by 5 items at a time.
	this.items = new Vector(5, 5);
    }
}
