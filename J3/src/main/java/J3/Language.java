/*
 * Serializable contract for languages: parse a string with a boolean result, plus text form and
 * equality.
 */
package J3;

import java.io.Serializable;

/**
Language interface specification.
*/

public interface Language extends Serializable
{
    boolean parse(String s);
    String toString();
    boolean equals(Object o);
}
