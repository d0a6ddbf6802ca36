package agent.messaging;

import java.io.Serializable;

/**
 *  A language whose values can be parsed from and written to strings.
 */
public interface Language extends Serializable {
    public boolean equals(Object other);
    public String toString();
    /**
     * Returns false when the packet cannot be parsed, as FQAN.parse does.
     */
    public boolean parse(String packet);
}
