package agent.messaging;

/**
 * Pairs the two values kept per key by Intercom's config store: the primary
 * (conversation id) and the secondary (thread id) to copy into a reply.
 */
class ConfigEntry {

    String primary;
    String secondary;

    ConfigEntry(String primary, String secondary) {
	this.primary = primary;
	this.secondary = secondary;
    }
}
