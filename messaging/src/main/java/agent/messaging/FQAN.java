package agent.messaging;

import java.util.StringTokenizer;

/**
 * Fully Qualified Agent Name.
 * 
 *  Format:
 *
 *  FQAN := [name]{[serial]} "." FQAN 
 *  FQAN := [name]{[serial]}
 *  name := [ Up to 64 letters, digits, '_' or '-' ]
 *  serial := [ Up to 13 digits 0-9 ]
 *
 *  The last (root) part must be "ans" or "local"; no other part may be.
 */
public class FQAN implements Language {
    
    private final String rootName;
    private int maxNameLength;
    private int maxSerialDigits;
    
    /** whether a zero serial number is left out of the string form */
    private boolean omitZeroSerial;
     
    private String name;
    private long serial;
     
    private FQAN parent;

    private boolean explicit;
     
    private int level;
     
    /** The root level of the FQAN hierarchy */
    private final String ansLabel = "ans";
     
    /** Return the level counting down from the root domain
     *  If the FQAN is agent.ans, ans has a depth of 0 while
     *  agent has a depth of 1. */
    public int depth() {
	return level;
    }
     
    /** return the parent FQAN */
    public FQAN domain() {
	return parent;
    }
     
    /** Returns the serial number, or 0 if none was given */
    public long serialNumber() {
	return serial;
    }
     
    /** Returns the local name of the agent as it exists in its parent domain. */
    public String localName() {
	return name;
    }
     
    protected void incrementSerial() {
	serial = serial + 1;
    }
     
    /** Returns a string representing the FQAN */
    public String toString() {
	return toString(0);
    }
     
    public String toString(int format) {
	String rval = "";
	rval = name;
	if (serial > 0)
	    rval = rval + "[" + serial + "]";
	else
	    if (serial == 0 && !omitZeroSerial)
		rval = rval + "[" + serial + "]";
	if (format >= 0) {
	    if (level == format)
		return rval;
	    else
		return rval + "." + parent.toString(format);
	}
	// A negative format selects the ancestor at depth -format and prints its full name. For
	// "a.b.ans", toString(-1) gives "b.ans", while toString(1) cuts the name at depth 1 and gives
	// "a.b".
	int ancestorLevel = format * -1;
	if (level == ancestorLevel)
	    return toString(0);
	else
	    return parent.toString(format);
    }
    
    /** Returns true if the argument consists of, and only of digits
     * 0...9 */
    private boolean isSerialDigits(String a) {
	if (a == null)
	    return false;
	if (a.length() == 0)
	    return false;
	if (a.length() > maxSerialDigits)
	    return false;
	for (int i = 0; i < a.length(); i++)
	    if (!Character.isDigit(a.charAt(i)))
		return false;
	return true;
    }
    
    public boolean equals(FQAN candidate) {
	if (candidate == null)
	    return false;
	if (!name.equals(candidate.name))
	    return false;
	if (serial != candidate.serial)
	    return false;
	if (parent == null && candidate.parent == null)
	    return true;
	// Equality requires the same name and serial at every level, compared recursively up to the
	// root.
	return parent.equals(candidate.parent);
    }
    
    private boolean isValidName(String name) {
	if (name == null)
	    return false;
	if (name.length() == 0)
	    return false;
	if (name.length() > maxNameLength)
	    return false;
	boolean valid = true;
	for (int i = 0; i < name.length(); i++) {
	    char c = name.charAt(i);
	    valid = valid && (Character.isLetter(c) || Character.isDigit(c) 
		    	|| c == '_' || c == '-');
	    if (!valid) break;
	}
	return valid;
    }
    
    /** @param str the string to parse */
    private void parseInto(String str, boolean parsePrematureRoot) throws FQANX {
	
	FQANX fqanx = new FQANX();
	 
	// True only for the outermost part of the parse; parent parts are parsed with false.
	explicit = parsePrematureRoot;  // is this part of the parse root?
	 
	str = str.trim();
	// Delimiters are returned as tokens, so a leading or doubled '.' appears as a "." token.
	StringTokenizer stringtok = new StringTokenizer(str,".",true);
	if (!stringtok.hasMoreTokens()) // an empty name
	    throw fqanx;
	 
	String tok = stringtok.nextToken(".");
	if (tok.equals(".")) // don't do .local or .ans or .X
	    throw fqanx;
	
	if (tok.length() == 0)
	    throw fqanx;
	  
	// get whatever is before the first '.'
	StringTokenizer substringtok = new StringTokenizer(tok,".",true);
	// Passing "[" switches the delimiter set, so the name runs up to the first '['.
	name = substringtok.nextToken("[");
	if (name.equals("["))
	    throw fqanx;
	
	if (isValidName(name)) {
	    if (substringtok.hasMoreTokens()) { // if there is, it should be digits
		substringtok.nextToken(); // toss the '['
		if (!substringtok.hasMoreTokens())
		    throw fqanx;
		// Switching to "]" makes the serial everything between '[' and ']'.
		tok = substringtok.nextToken("]");
		if (tok.equals("]"))
		    throw fqanx;
		// The limit of 13 digits keeps the value well inside the range of a long.
		if (isSerialDigits(tok))
		    serial = (new Long(tok)).longValue();
		else
		    throw fqanx;
		tok = substringtok.nextToken("]"); // toss the ']'
		
		// Any text after ']' in the same part, as in "a[1]x", is rejected.
		if (substringtok.hasMoreTokens())
		    throw fqanx;
	    } else
		    serial = 0;
	} else
	    throw fqanx;
	 
	if (stringtok.hasMoreTokens()) { // there exists a parent (eg WB6.ISIS)
	    tok = stringtok.nextToken(); // get the '.'
	    if (!stringtok.hasMoreTokens()) // "ISIS[3]." is rejected
		throw fqanx;
	    
	    // With " " as the delimiter, the whole remainder becomes the parent text. A further token
	    // means a space was present, and the name is rejected.
	    tok = stringtok.nextToken(" "); // the rest of the name
	    if (stringtok.hasMoreTokens())
		throw fqanx;
	      
	    // 'ans' and 'local' may only appear as the root
	    if (name.equals(ansLabel)) 
		throw fqanx;
	    if (name.equals("local"))
		throw fqanx;
	    
	    parent = new FQAN();
	    // Recursion parses each parent part in turn until the root, "ans" or "local", is reached.
	    parent.parseInto(tok, false);
	} else {
	    if (!name.equals(ansLabel) && !name.equals("local")) // the root must be 'ans' or 'local'
		throw fqanx;
	}
	  	  
	if (parent != null) 
	    level = parent.depth() + 1;
	else
	    level = 0;
    }
    
    /** Parses a string giving an FQAN.
     *  Returns false if the parse fails.
     */
    public boolean parse(String str) {
	try {
	    parseInto(str, true);
	} catch (FQANX fqanx) {
	    return false;
	}
	return true;
    }
    
    /** Constructs an FQAN on a string */
    public FQAN(String str) throws FQANX {
	this.rootName = "local";
	this.maxNameLength = 64;
	this.maxSerialDigits = 13;
	this.omitZeroSerial = true;
	this.name = null;
	this.serial = 0;
	this.parent = null;
	explicit = false;
	if (!parse(str)) throw new FQANX();
    }
    
    public FQAN() {
	this.rootName = "local";
	this.maxNameLength = 64;
	this.maxSerialDigits = 13;
	this.omitZeroSerial = true;
	this.name = null;
	this.serial = 0;
	this.parent = null;
	explicit = false;
    }
    
    public int commonAncestor(FQAN potentialAncestor) {
	if (level == potentialAncestor.depth()) {
	    boolean levelEquality = ((serial == potentialAncestor.serialNumber()) && 
				     (potentialAncestor.localName().equals(name)));
	    // At the root, equal name and serial give 0; otherwise the result is -1.
	    if (level == 0)
		if (!levelEquality)
		    return -1;
		else
		    return 0;
	    int v = parent.commonAncestor(potentialAncestor);
	    // This level is shared only when its name and serial are equal too.
	    if (v == level - 1 && levelEquality)
		return level;
	    else
		return v;
	} else if (level > potentialAncestor.depth())
	    return parent.commonAncestor(potentialAncestor);
	else if (level < potentialAncestor.depth())
	    return commonAncestor(potentialAncestor.domain());
	return -1;
    }

}
