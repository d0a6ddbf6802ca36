/*
 * Enumerates a MessageVector's elements array from index 0 up to its count. Count is read on every
 * call, so the enumeration reflects changes to the vector made while it is in progress.
 */
package agent.messaging;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final
class VectorEnumerator implements Enumeration {

    int            index;
    MessageVector  vector;

    public Object nextElement() 
    {
	if( index < vector.count )
	    return vector.elements[ index++ ];

	throw new
	    NoSuchElementException( "NTSVectorEnumerator" );
    }
    
    public boolean hasMoreElements()
    {
	return index < vector.count;
    }
    
    VectorEnumerator( MessageVector v )
    {
	vector = v;
	index  = 0;
    }
}
