package agent.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Jif implements Language {

    /**
     * Resolves a colon-separated path: a bracketed step "[n]" selects argument n (with "[0]"
     * giving the name and a final "[]" the arity), and any other step selects the first nested
     * argument with that head name. A step that is not last must land on a nested expression. Any
     * failure gives "". E.g. on (msg (to bob) (body "hi")), "to" gives bob, "[2]:[1]" gives hi and
     * "[]" gives 2.
     */
    public String key(String getKey) {
        Jif rootJif = this;
        String cached;

        // The cache is keyed by the full path and lives on this object; only this object's
        // mutators or clearCache empty it.
        if ((cached = (String) cacheGet(this, getKey)) != null) {
            return cached;
        }
        String name;
        int index;
        StringTokenizer keys = new StringTokenizer(getKey, ":", false);

        try {
            tokens:
            while (keys.hasMoreTokens()) {
                name = keys.nextToken();
                // The bracket must both open and close the step, so "x[1]" or "[1]x" give "".
                int q = name.indexOf("[");
                if (q == -1) {
                    index = 1;
                } else {
                    int close;
                    if ((close = name.indexOf("]")) == -1) {
                        return "";
                    }
                    if (q != 0) {
                        return "";
                    }
                    if (close < (name.length() - 1)) {
                        return "";
                    }
                    if (q + 1 == close) {
                        // "[]" asks for the arity
                        index = -1;
                    } else {
                        index = new Integer(name.substring(q + 1, close));
                    }
                    // q is 0 here, so the name becomes empty and the step is matched by position
                    // below.
                    name = name.substring(0, q);
                }
                // An index above the arity skips this branch and reaches the name search with an
                // empty name.
                if (name.equals("") && (index <= rootJif.arity())) {
                    if (!keys.hasMoreTokens()) {
                        if (index == -1) {
                            // The arity answer is the only one that is not cached.
                            return Integer.toString(rootJif.arity());
                        }
                        String value = rootJif.field(index);
                        cachePut(this, getKey, value);
                        return value;
                    } else if (index != -1 && rootJif.field_type(index).equals("jif")) {
                        rootJif = rootJif.jif_field(index);
                        continue;
                    } else {
                        return "";
                    }
                }
                // Named steps scan nested arguments left to right and take the first whose head
                // name matches; non-nested arguments are skipped.
                for (int i = 1; i <= rootJif.arity(); i++) {
                    if (rootJif.field_type(i).equals("jif")) {
                        Jif subkey = rootJif.jif_field(i);
                        if (subkey.name().equals(name)) {
                            if (!keys.hasMoreTokens()) {
                                // A named final step yields field 1 of the match, not the whole
                                // match: on (msg (to bob)) the path "to" gives bob.
                                String value = subkey.field();
                                cachePut(this, getKey, value);
                                return value;
                            } else {
                                rootJif = subkey;
                                // Restarts the outer loop with the next step, now inside the
                                // matched expression.
                                continue tokens;
                            }
                        }
                    }
                }
                // No nested argument had the requested name.
                return "";
            }
        } catch (JifX j) {
            return "";
        } catch (NumberFormatException n) {
            return "";
        }
        return "";
    }

    /**
     * Copies by printing and parsing the text again, so the copy is built from new vectors; text
     * that does not parse back gives null.
     */
    public Object clone() {
        try {
            return new Jif(this.toString());
        } catch (JifX j) {
            return null;
        }
    }

    /**
     * This relies on key returning the arity for a trailing "[]". A path that does not resolve
     * gives an empty result, which counts as 0.
     */
    public int getNum(String s) {
        int i;
        // E.g. getNum("to") on (msg (to a b)) asks key for "to:[]", which descends into (to a b)
        // and returns 2.
        String num = key(s + ":[]");
        i = num.equals("") ? 0 : new Integer(num).intValue();
        return i;
    }

    /**
     * Prints every slot from the name to lastIndex, each preceded by a space, then a space and the
     * closing bracket, so (msg bob "hi") prints as "( msg bob "hi" )". Quoted strings get their
     * quotes back, variables print with their stored "?" prefix, and embedded objects print as "(
     * JTO classname text )", the nested form parseTokens treats as an embedded object. A JifX from
     * any slot makes the result null.
     */
    private String format(int depthcheck) {
        String e;
        StringBuffer buf = new StringBuffer();

        try {

            buf.append(this.isList ? "[" : "(");
            for (int i = 0; i <= this.lastIndex; i += 1) {
                buf.append(" ");
                if (this.field_type(i).equals("jif")) {
                    buf.append(this.jif_field(i).toString());
                } else if (this.field_type(i).equals("jto")) {
                    buf.append("( JTO ");
                    buf.append(this.obj_field(i).getClass().getName());
                    buf.append(" ");
                    buf.append(this.obj_field(i).toString());
                    buf.append(" )");
                } else if (this.field_type(i).equals("qstring")) {
                    buf.append("\"");
                    buf.append(this.field(i));
                    buf.append("\"");
                } else {
                    buf.append(this.field(i));
                }
            }
            buf.append(" ");
            buf.append(this.isList ? "]" : ")");

            e = buf.toString();
        } catch (JifX j) {
            return null;
        };
        return e;
    }

    public String toString() {
        return this.format(0);
    }

    /**
     * Appending succeeds only on a list: set pads a list up to the index, while on a tuple
     * lastIndex + 1 is out of bounds and set throws.
     */
    public void add(Jif j) throws JifX {
        set(lastIndex + 1, j);
    }

    public void add(String s) throws JifX {
        add(s, false);
    }

    public void add(String s, boolean quote) throws JifX {
        set(lastIndex + 1, s, quote);
    }

    /**
     * Grows the expression by one wildcard slot; set and unifyAt call it to pad a list up to the
     * slot they write. No restriction flag is checked here.
     */
    private void addWildcard() {
        values.addElement("*");
        types.addElement("wild");
        lastIndex += 1;
        return;
    }

    public void set(Jif value) throws JifX {
        set(1, value);
    }

    /**
     * The runtime class test routes a Jif passed as Object to the Jif overload, which tags it
     * "jif"; anything else is stored as it is and tagged "jto". Slot 0 is refused here, unlike in
     * the string setter.
     */
    public void set(int i, Object o) throws JifX {
        if ((o.getClass().getName()).equals("agent.messaging.Jif")) {
            this.set(i, (Jif) o);
            return;
        }
        cacheClear(this);
        // On a list, slots up to i are first filled with wildcards, so set(5, x) on a list of
        // arity 2 adds slots 3 to 5 and then overwrites 5; a tuple never grows.
        if (isList) {
            while (lastIndex < i) {
                addWildcard();
            }
        }
        if ((i < 1) || (i > lastIndex)) {
            throw new JifX("Index out of bounds (6).");
        }
        values.setElementAt(o, i);
        types.setElementAt("jto", i);
    }

    public void set(int i, Jif j) throws JifX {
        // The cache is cleared before the restriction check, so it is emptied even when the call
        // throws.
        cacheClear(this);
        if (this.noJifArgs) {
            throw new JifX("Restriction violation");
        }
        if (isList) {
            while (lastIndex < i) {
                addWildcard();
            }
        }
        if ((i < 1) || (i > lastIndex)) {
            throw new JifX("Index out of bounds (6).");
        }

        values.setElementAt(j, i);
        types.setElementAt("jif", i);
    }

    public void set(int i, String s) throws JifX {
        set(i, s, false);
    }

    public void set(String s, boolean q) throws JifX {
        set(1, s, q);
    }

    public void set(String s) throws JifX {
        set(1, s, false);
    }

    /**
     * Slot 0, the head name, may be written here. With q set and quoted strings allowed, s is
     * stored verbatim as a quoted string; otherwise it is classified by parsing.
     */
    public void set(int i, String s, boolean q) throws JifX {
        cacheClear(this);
        if (isList) {
            while (lastIndex < i) {
                addWildcard();
            }
        }
        if ((i < 0) || (i > lastIndex)) {
            throw new JifX("Index out of bounds (5).");
        }
        if (s == null) {
            throw new JifX("Null is not a legal string value.");
        }

        if (q && !this.noQuotedStrings) {
            types.setElementAt("qstring", i);
            values.setElementAt(s, i);
            return;
        }

        // Parse the value on its own to find out its type.
        Jif temp;
        // Parsing "(temp s )" classifies s by the parser's rules: "?x" becomes a variable with
        // value "?x", "*" a wildcard, "(a b)" a nested expression and "bob" a name. Only the first
        // argument is kept, so "a b" stores a, and text the parser rejects throws JifX from the
        // constructor.
        temp = new Jif("(temp " + s + " )");
        String t = temp.field_type();

        // The temporary expression is parsed with no restrictions, so this object's flags are
        // checked here against the type it produced.
        if (t.equals("variable")) {
            if (this.noVariables) {
                throw new JifX("Restriction violation.");
            }
        } else if (t.equals("qstring")) {
            if (this.noQuotedStrings) {
                throw new JifX("Restriction violation.");
            }
        } else if (t.equals("jif")) {
            if (noJifArgs) {
                throw new JifX("Restriction violation.");
            }
        } else if (t.equals("wild")) {
            if (noWildcards) {
                throw new JifX("Restriction violation.");
            }
        }

        types.setElementAt(t, i);
        // The parsed value is stored, so a variable keeps its "?" prefix and a nested expression
        // is the temporary's own sub-object.
        values.setElementAt(temp.values.elementAt(1), i);

    }

    private void setFromJif(Jif j) throws JifX {
        this.setFieldFrom(1, j);
    }

    /**
     * Copies field 1 of j into slot i with its type: a nested expression is stored as that same
     * object, a quoted string stays quoted, and anything else goes back through the string setter
     * to be classified again.
     */
    private void setFieldFrom(int i, Jif j) throws JifX {
        if (j.field_type().equals("jif")) {
            this.set(i, j.jif_field());
            return;
        }
        if (j.field_type().equals("qstring")) {
            this.set(i, j.field(), true);
            return;
        }
        this.set(i, j.field());
        return;
    }

    private Jif lookup(String key) throws JifX {
        return (this.lookup(key));
    }

    /**
     * Wraps field i as the only argument of a new tuple named by placeholder, e.g. a name bob with
     * placeholder val gives (val bob); unifyAt uses such wrappers as the values held by variable
     * nodes.
     */
    private Jif fieldAsJif(String placeholder, int i) throws JifX {
        Jif temp = new Jif(placeholder, 1);
        if (this.field_type(i).equals("jif")) {
            temp.set(this.jif_field(i));
        } else if (this.field_type(i).equals("qstring")) {
            temp.set(this.field(i), true);
        } else {
            temp.set(this.field(i));
        }
        return temp;
    }

    public Object obj_field() throws JifX {
        return obj_field(1);
    }

    public Object obj_field(int i) throws JifX {
        if (i > lastIndex) {
            throw new JifX("Index out of bounds (3).");
        }

        if (types.elementAt(i).equals("jto")) {
            return values.elementAt(i);
        }
        throw new JifX("Field requested is not an embedded Object.");
    }

    public Jif jif_field() throws JifX {
        return jif_field(1);
    }

    public Jif jif_field(int i) throws JifX {
        if (i > lastIndex) {
            throw new JifX("Index out of bounds (3).");
        }

        if (types.elementAt(i).equals("jif")) {
            return (Jif) values.elementAt(i);
        }
        throw new JifX("Field requested is not a Jif expression.");
    }

    public String field() throws JifX {
        return field(1);
    }

    public String name() throws JifX {
        return field(0);
    }

    /**
     * A nested expression is returned as its printed text; any other value, such as a variable
     * with its "?" prefix or a quoted string without its quotes, is returned as stored.
     */
    public String field(int i) throws JifX {
        if (i > lastIndex) {
            throw new JifX("Index out of bounds (2).");
        }

        if (!types.elementAt(i).equals("jif")) {
            return (String) values.elementAt(i);
        } else {
            return (((Jif) values.elementAt(i)).toString());
        }

    }

    public String field_type() throws JifX {
        return (field_type(1));
    }

    public String field_type(int i) throws JifX {
        if (i > lastIndex) {
            throw new JifX("Index out of bounds (1).");
        }
        return (String) types.elementAt(i);
    }

    /**
     * Rebuilds a bindings table from the roots of original, the nodes that are their own parent:
     * each root is cloned and stored under its key, and each child of the clone is stored under
     * its own label. copy is cleared first; unify uses this both to snapshot the table before each
     * attempt and to write the winning table back into the caller's.
     */
    private static Hashtable copyBindings(Hashtable original, Hashtable copy) {
        if (copy != null) {
            copy.clear();
        }

        // Only root nodes are cloned; their children are registered under their own labels.
        Enumeration variables = original.keys();
        while (variables.hasMoreElements()) {
            String variable = (String) variables.nextElement();
            TreeNode node = (TreeNode) original.get(variable);
            if (node.parent == node) {
                node = (TreeNode) node.clone();
                copy.put(variable, node);
                for (int i = 0; i < node.children.size(); i += 1) {
                    TreeNode child = (TreeNode) node.children.elementAt(i);
                    copy.put(child.label, child);
                }
            }

        }

        return copy;
    }

    private static Hashtable copyBindings(Hashtable b) {
        return copyBindings(b, new Hashtable());

    }

    /**
     * Loads an expression from a URL: bytes are read one per call into a 40960-byte buffer, and
     * the text up to and including the last ')' is parsed, so anything after it is ignored. Any
     * exception, including a parse failure or a stream too long for the buffer, prints a message
     * and gives null.
     */
    public static Jif JifReader(String fName) {
        byte[] buffer = new byte[40960];
        int endOfFile = -1;

        try (InputStream file = new URL(fName).openStream()) {
            int next = 0;
            while (file.read(buffer, next++, 1) != endOfFile) {
                ;
            }

            // Cut the input after the last closing parenthesis.
            next = next - 1;
            while (buffer[next] != ')') {
                next -= 1;
            }
            return new Jif(new String(buffer, 0, next + 1));
        } catch (Exception e) {
            System.out.println("Unable to read requested file " + fName);
        }
        return null;

    }

    /**
     * Replaces, at every depth of expr, each variable that has an entry under the "b" prefix in b
     * by the value held on that node's parent, copying field 1 of the stored wrapper; variables
     * without a value are left alone, and a JifX stops the walk silently.
     */
    protected void substitute(Jif expr, Hashtable b) {

        String bname;
        TreeNode binding;
        try {
            for (int i = 1; i <= expr.arity(); i += 1) {

                if (expr.field_type(i).equals("jif")) {
                    substitute(expr.jif_field(i), b);
                } else if (expr.field_type(i).equals("variable")) {
                    bname = expr.field(i);
                    binding = (TreeNode) b.get("b" + bname);
                    if (binding != null) {
                        TreeNode root = binding.parent;
                        if (root.jif != null) {
                            expr.setFieldFrom(i, root.jif);
                        }
                    }
                }

            }
        } catch (JifX j) {
        }
        return;

    }

    /**
     * Unifies field i1 of this with field i2 of rhs and writes the result into slot i3 of
     * this.resolvent, which unify creates before calling here; false means the pair cannot match.
     * Left-side variables are keyed in b as "a" plus their name and right-side ones as "b" plus
     * their name, so ?x on each side names a different node.
     */
    private boolean unifyAt(int i1, int i2, int i3, Jif rhs, Hashtable b) {

        Jif bind = null, target = null;
        TreeNode start = null;
        try {
            start = new TreeNode(null);
            String ltype = this.field_type(i1);
            String rtype = rhs.field_type(i2);

            if (ltype.equals("variable") || rtype.equals("variable")) {
                // Variables are kept in union-find trees; a constant side is carried by the fresh node.
                String lname = "";
                String rname = "";

                TreeNode end = start;
                Jif o = null;
                boolean end_flag1 = false,
                        end_flag2 = false;
                start.jif = null;
                // Only the right side is a variable: the fresh node made above, still held by end,
                // carries the left constant as (val c), while start moves to the variable's node.
                if (!ltype.equals("variable")) {

                    end_flag2 = true;
                    start.jif = fieldAsJif("val", i1);
                    lname = rhs.field(i2);
                    lname = "b" + lname;
                    start = (TreeNode) b.get(lname);
                    if (start == null) {
                        b.put(lname, start = new TreeNode(null));
                        start.label = lname;
                    }
                } else if (!rtype.equals("variable")) {

                    start.jif = rhs.fieldAsJif("val", i2);
                    lname = this.field(i1);
                    lname = "a" + lname;
                    start = (TreeNode) b.get(lname);
                    if (start == null) {
                        b.put(lname, start = new TreeNode(null));
                        start.label = lname;
                    }
                } else {

                    // Both sides are variables: start and end become their two nodes, to be joined
                    // below.
                    end_flag1 = true;
                    lname = this.field(i1);
                    lname = "a" + lname;
                    start = (TreeNode) b.get(lname);
                    if (start == null) {
                        b.put(lname, start = new TreeNode(null));
                        start.label = lname;
                    }

                    rname = rhs.field(i2);
                    rname = "b" + rname;
                    end = (TreeNode) b.get(rname);
                    if (end == null) {
                        b.put(rname, end = new TreeNode(null));
                        end.label = rname;
                    }
                }

                // start moves to its parent, and the resolvent slot holds the variable under its
                // prefixed name, such as a?x. That parent node records the slot so equals can
                // later write the final value into it.
                start = start.parent;
                // A list resolvent grows with wildcards up to slot i3, as in set.
                while (resolvent.lastIndex < i3) {
                    resolvent.addWildcard();
                }
                resolvent.values.setElementAt(lname, i3);
                resolvent.types.setElementAt("variable", i3);
                start.attributes.addElement(new IndexedJif(resolvent, i3));

                // end's parent tree is hung under start, and its children and recorded slots move
                // to start, so one node gathers every slot the joined variables fill; if both
                // already share a parent there is nothing to join.
                if (end_flag1) {
                    // Merge the right-hand tree into the left-hand one.
                    end = end.parent;
                    if (start == end) {
                        return true;
                    }
                    end.parent = start;
                    start.children.addElement(end);
                    for (int i = 0; i < end.children.size(); i += 1) {
                        start.children.addElement(end.children.elementAt(i));
                    }
                    end.children.removeAllElements();
                    for (int i = 0; i < end.attributes.size(); i += 1) {
                        start.attributes.addElement(end.attributes.elementAt(i));
                    }
                    end.attributes.removeAllElements();

                }
                // Neither side holds a value, so the variables are only linked.
                if ((start.jif == null) && (end.jif == null)) {
                    return true;
                }

                // A side without a value becomes (val *), which matches anything. The swap keeps
                // this object's side on the left when only rhs had a variable. E.g. ?x against
                // bob: o is (val *), bind is (val bob), and the node for a?x ends up holding (val
                // bob).
                o = (start.jif == null) ? new Jif("(val *)") : start.jif;
                bind = ((end.jif == null) ? new Jif("(val *)") : end.jif);
                lname = start.label;
                if (end_flag2) {
                    Jif temp = o;
                    o = bind;
                    bind = temp;
                }

                if (o.unify(bind, b)) {
                    TreeNode t = (TreeNode) b.get(lname);
                    t.jif = o.get_resolvent();
                    return true;

                } else {
                    return false;
                }

            } else if (ltype.equals("jif") || rtype.equals("jif")) {
                // Two nested expressions unify recursively with the same table, and the nested
                // resolvent fills the slot.
                if (ltype.equals("jif") && rtype.equals("jif")) {
                    Jif o = (this.jif_field(i1));
                    bind = (rhs.jif_field(i2));
                    if (o.unify(bind, b)) {
                        resolvent.set(i3, o.get_resolvent());
                        return true;
                    } else {
                        return false;
                    }

                } else if (ltype.equals("wild") && rtype.equals("jif")) {
                    // A wildcard against an expression is matched by building an all-wildcard
                    // expression with the same name, arity and list form, so the result keeps the
                    // expression's shape.
                    target = new Jif((rhs.jif_field(i2)).name(),
                            (rhs.jif_field(i2)).arity());
                    target.isList = (rhs.jif_field(i2)).isList;
                    if (target.unify(rhs.jif_field(i2), b)) {
                        resolvent.set(i3, target.get_resolvent());
                        return true;
                    } else {
                        return false;
                    }
                } else if (rtype.equals("wild") && ltype.equals("jif")) {
                    target = new Jif((this.jif_field(i1)).name(),
                            (this.jif_field(i1)).arity());
                    target.isList = (this.jif_field(i1)).isList;
                    if ((this.jif_field(i1)).unify(target, b)) {
                        resolvent.set(i3, (this.jif_field(i1)).get_resolvent());
                        return true;
                    } else {
                        return false;
                    }

                } else if (ltype.equals("name") || rtype.equals("name")) {
                    return false;
                } else if (rtype.equals("qstring") || ltype.equals("qstring")) {

                    if (this.field(i1).equals(rhs.field(i2))) {
                        resolvent.set(i3, this.field(i1), true);
                        return true;
                    } else {
                        return false;
                    }
                }

            } else {

                // Neither side is a variable or a nested expression here.
                String lvalue = this.field(i1);
                String rvalue = rhs.field(i2);

                // A wildcard takes the other side's value and keeps its quoting.
                if (ltype.equals("wild")) {
                    resolvent.set(i3, rvalue, rtype.equals("qstring"));
                    return true;
                }
                if (rtype.equals("wild")) {
                    resolvent.set(i3, lvalue, ltype.equals("qstring"));
                    return true;
                }

                // Names and quoted strings match on equal text, so the name bob matches "bob"; the
                // result is quoted only when the left side was.
                if ((ltype.equals("name") || ltype.equals("qstring"))
                        && (rtype.equals("name") || rtype.equals("qstring"))) {
                    if (lvalue.equals(rvalue)) {
                        resolvent.set(i3, lvalue, ltype.equals("qstring"));
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        } catch (JifX e) {
            return false;
        }
        return true;
    }

    /**
     * Collapses the resolvent into true if any argument is true, else false: slot 0 gets the
     * answer and lastIndex drops to 0, leaving the old argument slots unread. The scan stops at
     * the first true, so later arguments are not checked; an empty or gives false, and a
     * non-boolean argument reached by the scan throws JifX from isTrue.
     */
    private void reduceOr()
            throws JifX {
        int f = 1;
        while (f <= resolvent.lastIndex && !resolvent.booleanArg(f).isTrue()) {
            f += 1;
        }

        resolvent.values.setElementAt((f > resolvent.lastIndex) ? "false" : "true", 0);
        resolvent.lastIndex = 0;
        return;
    }

    /**
     * Mirror of reduceOr: the first false gives false, and an empty and gives true.
     */
    private void reduceAnd()
            throws JifX {
        int f = 1;
        while ((f <= resolvent.lastIndex) && !resolvent.booleanArg(f).isFalse()) {
            f += 1;
        }
        resolvent.values.setElementAt((f > resolvent.lastIndex) ? "true" : "false", 0);
        resolvent.lastIndex = 0;
        return;
    }

    /**
     * Needs exactly one argument and yields its negation; a non-boolean argument throws JifX.
     */
    private void reduceNot()
            throws JifX {
        if (resolvent.lastIndex != 1) {
            throw new JifX("Wrong number of arguments.");
        }

        resolvent.lastIndex = 0;
        if (resolvent.booleanArg(1).isTrue()) {
            resolvent.values.setElementAt("false", 0);
            return;
        }
        resolvent.values.setElementAt("true", 0);
        return;
    }

    /**
     * An argument that is not a nested expression, such as the word true, is read as the
     * arity-0 expression of that name.
     */
    private Jif booleanArg(int i) throws JifX {
        Object arg = values.elementAt(i);
        return (arg instanceof Jif) ? (Jif) arg : new Jif(arg.toString(), 0);
    }

    /**
     * Only an arity-0 expression named true or false counts as a boolean; anything else throws
     * rather than returning false, and isFalse inherits that.
     */
    public boolean isTrue() throws JifX {
        if ((lastIndex == 0) && (values.elementAt(0).equals("true"))) {
            return true;
        }
        if ((lastIndex == 0) && (values.elementAt(0).equals("false"))) {
            return false;
        }
        throw new JifX("Not a boolean constant.");
    }

    public boolean isFalse() throws JifX {
        return (!isTrue());
    }

    /**
     * Evaluates this expression into resolvent by walking its arguments left to right with
     * backtracking; false means no further result. An arity-0 expression succeeds on its first
     * call and, after resetting, fails on the next.
     */
    private boolean resolve(Hashtable b) throws JifX {

        TreeNode node;
        String val;
        if (lastIndex == 0) {
            if (evaluating) {
                reset();
                return false;
            }
            evaluating = true;
            return true;
        }
        // The walk starts at resumeIndex, which reset sets to 1 and the end of a walk sets one
        // past the last slot.
        int i = resumeIndex;
        if (!evaluating) {
            // Walk the arguments, stepping back when an embedded expression fails.
            while (true) {
                // Stepping back past slot 1 means every choice is used up, so the expression
                // resets and fails.
                if (i == 0) {
                    reset();
                    return false;
                }
                if (i > lastIndex) {
                    break;
                }
                String type = (String) this.types.elementAt(i);
                // A nested expression that succeeds has its resolvent copied into this slot; one
                // that fails resets every nested expression from here on, and the walk steps back
                // one slot.
                if (type.equals("jif")) {
                    if (((Jif) this.values.elementAt(i)).resolve(b)) {
                        this.resolvent.values.setElementAt(((Jif) this.values.elementAt(i)).resolvent, i);
                        this.resolvent.types.setElementAt("jif", i);
                        i += 1;
                    } else {
                        for (int j = i; j <= lastIndex; j += 1) {
                            if (this.embeddedFlags[j]) {
                                ((Jif) this.values.elementAt(j)).reset();
                            }
                        }
                        i -= 1;
                    }

                } else if (this.markedFlags[i]) {
                    for (int j = i; j <= lastIndex; j += 1) {
                        if (this.embeddedFlags[j]) {
                            ((Jif) this.values.elementAt(j)).reset();
                        }
                        this.markedFlags[j] = false;
                        i -= 1;
                    }

                } else if (type.equals("qstring") || type.equals("name") || type.equals("wild") || type.equals("jto")) {
                    this.resolvent.values.setElementAt(this.values.elementAt(i), i);
                    this.resolvent.types.setElementAt(this.types.elementAt(i), i);
                    this.markedFlags[i] = true;
                    i += 1;
                } else if (type.equals("variable")) {

                    val = (String) this.values.elementAt(i);
                    if ((node = (TreeNode) b.get(val)) == null) {
                        b.put(val, node = new TreeNode(null));
                        node.label = val;
                    }

                    node.parent.attributes.addElement(new IndexedJif(resolvent, i));
                    i += 1;
                }

            }
        }
        // After the walk, the head names or, and and not reduce the resolvent to a boolean
        // constant; any other head leaves it as built.
        String f = (String) this.values.elementAt(0);
        evaluating = false;
        if (f.equals("or")) {
            reduceOr();
        } else if (f.equals("and")) {
            reduceAnd();
        } else if (f.equals("not")) {
            reduceNot();
        }

        this.resumeIndex = i;
        return true;
    }

    /**
     * The flag arrays are sized to the arity and are made again only when the arity has grown. The
     * resolvent starts as an all-wildcard tuple with the same name.
     */
    private void reset() {

        try {

            if (this.markedFlags == null || this.markedFlags.length <= lastIndex) {
                this.markedFlags = new boolean[lastIndex + 1];
            }

            if (this.embeddedFlags == null || this.embeddedFlags.length <= lastIndex) {
                this.embeddedFlags = new boolean[lastIndex + 1];
            }

            this.resolvent = new Jif((String) this.values.elementAt(0), lastIndex);
            this.resolvent.make_tuple();
            this.resumeIndex = 1;
            this.evaluating = false;
            // Nested expressions are reset recursively, so one reset at the top prepares the whole
            // tree.
            for (int i = 1; i <= lastIndex; i += 1) {
                this.markedFlags[i] = false;
                this.embeddedFlags[i] = ((this.types.elementAt(i)).equals("jif"));
                if (this.embeddedFlags[i]) {
                    ((Jif) this.values.elementAt(i)).reset();
                }

            }

        } catch (JifX j) {
            System.out.println(j);
        };
    }

    /**
     * Evaluates from scratch with a new bindings table, also kept in this.bindings. E.g. for (and
     * true (not false)): true is copied, the nested not reduces its resolvent to ( true ), and
     * reduceAnd finds no false, so eval returns true and get_resolvent prints ( true ).
     */
    public boolean eval() throws JifX {
        Hashtable bindingHashtable = new Hashtable();
        this.bindings = bindingHashtable;

        this.reset();
        return this.resolve(bindingHashtable);

    }

    /**
     * Matches this against rhs, builds this.resolvent, and merges the bindings found into b only
     * on success. Both must be lists or both tuples, and tuples must have equal arity; lists may
     * differ in length.
     */
    private boolean unify(Jif rhs, Hashtable b) throws JifX {
        if (rhs.isList != this.isList) {
            return false;
        }
        if (!this.isList && (this.lastIndex != rhs.lastIndex)) {
            return false;
        }

        boolean restart = false;
        int change = 0, lsize = 0, rsize = 0, end = 0;
        int levels[] = null;
        Hashtable[] bindings = null;

        lsize = this.arity();
        rsize = rhs.arity();
        end = (lsize > rsize) ? lsize : rsize;

        // A list result starts empty and grows as unifyAt writes slots; a tuple result starts as
        // wildcards.
        if (this.isList) {
            resolvent = new Jif(this.name(), -1);
        } else {
            resolvent = new Jif(this.name(), end);
        }

        // With ordered false, depth becomes -1, level becomes end, and the search starts at
        // position 0.
        if (!ordered) {
            depth = -1;
        }
        this.level = (depth == -1) ? end : this.level;
        int startLevel = (this.level == end) ? (depth + 1) : depth;
        if (startLevel == end) {
            startLevel = 0;
        }

        levels = new int[end + 1];
        int[] stack = new int[end + 1];
        bindings = new Hashtable[end + 1];

        for (int i = 0; i <= end; i += 1) {
            levels[i] = -1;
            stack[i] = -1;
        }

        // Match each argument position in turn, backtracking to the previous one on failure.
        for (int i = startLevel; i <= end; i += 1) {
            depth = i;
            int initialUpper = restart ? i : change;
            int finalUpper = restart ? i : end;

            if (change < initialUpper) {
                initialUpper = change;
            }

            int j;
            // Position i may pair with any right-hand position j not yet taken (levels[j] is -1),
            // tried from change upward, slot 0 included, so argument order does not matter: (p a
            // b) unifies with (p b a), a pairing with slot 2 and b with slot 1.
            for (j = initialUpper; j <= finalUpper; j += 1) {
                this.level = j;
                if (levels[j] == -1) {
                    // Each attempt starts from a fresh copy of the previous position's table, so a
                    // failed attempt leaves no bindings behind.
                    bindings[i] = copyBindings(i == 0 ? b : bindings[i - 1]);

                    // Positions past the shorter list's end are matched against its last element.
                    int lindex = (i > lsize) ? lsize : i;
                    int rindex = (j > rsize) ? rsize : j;
                        if (this.unifyAt(lindex, rindex, i, rhs, bindings[i])) {
                        levels[j] = i;
                        stack[i] = j;
                        change = 0;
                        break;
                    }

                }
            }
            // No partner for i: the previous position gives up its partner and retries from the j
            // after it, and i is set so the loop's increment lands back on previous.
            if (j > finalUpper) {
                if (i == 0) {
                    return false;
                }
                int previous = i - 1;
                change = stack[previous] + 1;
                levels[stack[previous]] = -1;
                stack[previous] = -1;
                i = previous - 1;
            }
        }
        // The table after the last position holds every binding and is copied into the caller's b.
        copyBindings(bindings[end], b);
        return true;
    }

    /**
     * Unifies this with rhs and returns the filled-in resolvent, or null on failure; a JifX while
     * filling variables is printed and also gives null. With a query, the answer is query's shape
     * filled from the bindings instead.
     */
    public Jif equals(Jif rhs, Jif query) {
        Jif q = this;
        String line = "";
        TreeNode p = null;
        try {

            Hashtable b = new Hashtable(10, 0.5f);
            q.resolvent = null;

            if (!q.unify(rhs, b)) {
                q.resolvent = null;
                return null;
            }

            Enumeration varkeys;
            // Slots recorded by the first unification are dropped, so only the query's slots are
            // filled. The query's variables get the "b" prefix like rhs's, so ?x in the query
            // reads the value ?x got in rhs.
            if (query != null) {
                varkeys = b.keys();
                while (varkeys.hasMoreElements()) {
                    line = (String) varkeys.nextElement();
                    p = (TreeNode) b.get(line);
                    p.attributes.removeAllElements();
                }

                Jif temp = new Jif(query.name(), query.arity());
                temp.isList = query.isList;

                if (!temp.unify(query, b)) {
                    q.resolvent = null;
                    return null;
                }
                q.resolvent = temp.get_resolvent();
            }

            // Fill in the variable slots: bound values, or fresh "?vN" names for unbound ones.
            int unbound = 0;
            varkeys = b.keys();
            while (varkeys.hasMoreElements()) {
                line = (String) varkeys.nextElement();
                p = (TreeNode) b.get(line);
                // unbound counts every root reached so far, with or without a value, so the N in
                // ?vN follows the table's order. E.g. matching (p ?x) against (p bob) leaves the
                // root for a?x holding (val bob) with slot 1 recorded, and this writes bob there.
                if (p.parent == p) {
                    unbound += 1;
                    for (int i = 0; i < p.attributes.size(); i += 1) {
                        IndexedJif slot = (IndexedJif) p.attributes.elementAt(i);
                        if (p.jif == null) {
                            slot.jif.set(slot.index, "?v" + unbound);
                        } else {
                            slot.jif.setFieldFrom(slot.index, p.jif);
                        }
                    }
                }
            }
        } catch (JifX x) {
            System.out.println("Failure in variable substitution.\n" + x);
            q.resolvent = null;
            return null;
        }

        return q.resolvent;
    }

    /**
     * True when unification succeeds; variables and wildcards on either side can match, so this is
     * not plain structural equality.
     */
    public boolean equals(Jif rhs) {
        return (this.equals(rhs, null) != null);
    }

    public boolean equals(Object rhs) {
        return (rhs instanceof Jif) && this.equals((Jif) rhs);
    }

    public Jif get_resolvent() {
        return resolvent;
    }

    /**
     * Reads one bracketed expression from input into fresh vectors and returns false on any syntax
     * error or restriction violation. The first field must be a word, which becomes the name;
     * lastIndex is set only when the closing bracket is reached.
     */
    private boolean parseTokens(StreamTokenizer input) {

        try {

            cacheClear(this);
            int t = -1;
            values = new Vector(20, 5);
            types = new Vector(20, 5);

            input.nextToken();
            if (input.ttype == leftParenChar) {
                this.isList = false;
            } else if (input.ttype == leftBracketChar) {
                if (this.noLists) {
                    return false;
                }
                this.isList = true;
            } else {
                return false;
            }

            while (true) {

                t += 1;
                input.nextToken();
                if (input.ttype == StreamTokenizer.TT_WORD) {
                    values.addElement(input.sval);
                    types.addElement("name");
                } else if (t == 0) {
                    return false;
                } else if (input.ttype == questionChar) {
                    input.nextToken();
                    if (this.noVariables) {
                        return false;
                    }
                    if (input.ttype != StreamTokenizer.TT_WORD) {
                        return false;
                    }
                    values.addElement("?" + input.sval);
                    types.addElement("variable");
                } else if (input.ttype == quoteChar) {
                    if (this.noQuotedStrings) {
                        return false;
                    }
                    values.addElement(input.sval);
                    types.addElement("qstring");
                } else if (input.ttype == starChar) {
                    if (noWildcards) {
                        return false;
                    }
                    values.addElement("*");
                    types.addElement("wild");
                } else if ((input.ttype == leftParenChar) || (input.ttype == leftBracketChar)) {
                    if (noJifArgs) {
                        return false;
                    }
                    // The opening bracket is pushed back so the nested constructor, sharing this
                    // tokenizer, reads the whole sub-expression and leaves input after its closing
                    // bracket.
                    input.pushBack();
                    Jif newJif = new Jif(input);
                    // A nested expression named JTO embeds an object: field 1 names a class that
                    // must implement Language, which is loaded with this class's loader, created
                    // with its no-argument constructor and given field 2 to parse.
                    if (newJif.name().equals("JTO")) {
                        Class jtoclass = Class.forName(newJif.field(1), false, Jif.class.getClassLoader());
                        if (!Language.class.isAssignableFrom(jtoclass)) {
                            return false;
                        }
                        Language jto = (Language) jtoclass.newInstance();
                        jto.parse(newJif.field(2));
                        values.addElement(jto);
                        types.addElement("jto");
                    } else {
                        values.addElement(newJif);
                        types.addElement("jif");
                    }

                } else if ((input.ttype == rightParenChar) || (input.ttype == rightBracketChar)) {
                    // Either closing bracket ends the expression; t counts the fields read, name
                    // included, so the arity is one less.
                    lastIndex = t - 1;
                    types.trimToSize();
                    values.trimToSize();
                    return true;
                } else {
                    return false;
                }

            }
        } catch (IOException e) {
            return false;
        } catch (JifX n) {
            return false;
        } catch (ClassNotFoundException x1) {
            return false;
        } catch (InstantiationException x2) {
            return false;
        } catch (IllegalAccessException x3) {
            return false;
        }

    }

    /**
     * Configures a tokenizer for the expression syntax and accepts the text only when one
     * expression fills it exactly; trailing text gives false.
     */
    public boolean parse(String templateJif) {
        StringReader sr = new StringReader(templateJif);
        StreamTokenizer input = new StreamTokenizer(sr);

        input.ordinaryChar(leftParenChar);
        input.ordinaryChar(rightParenChar);
        input.ordinaryChar(leftBracketChar);
        input.ordinaryChar(rightBracketChar);
        input.ordinaryChar(questionChar);
        input.ordinaryChar(starChar);

        // Digits are made ordinary first to drop their number parsing and then made word
        // characters, so 42 and a-b tokenize as words.
        input.ordinaryChars('0', '9');
        input.wordChars('0', '9');
        input.wordChars('A', 'Z');
        input.wordChars('a', 'z');
        input.wordChars('-', '-');
        input.wordChars('_', '_');

        // Characters not set here keep StreamTokenizer's defaults, so for example '/' still starts
        // a comment.
        input.quoteChar(quoteChar);
        input.whitespaceChars('\n', '\n');
        input.whitespaceChars('\r', '\r');
        input.whitespaceChars(spaceChar, spaceChar);
        input.whitespaceChars(tabChar, tabChar);

        if (!parseTokens(input)) {
            return false;
        }

        try {
            input.nextToken();
        } catch (IOException e) {
            return false;
        }

        if (input.ttype == StreamTokenizer.TT_EOF) {
            return true;
        }
        return false;
    }

    public int arity() {
        return lastIndex;
    }

    public void make_tuple() {
        cacheClear(this);
        isList = false;
    }

    public void make_list() throws JifX {
        if (this.noLists) {
            throw new JifX("Restriction violation.");
        }
        cacheClear(this);
        isList = true;
    }

    public void clearCache() {
        if (this.cache == null) {
            return;
        }
        cacheClear(this);
    }

    /**
     * The cache is created on first use and returns the previous value under that key.
     */
    private static Object cachePut(Jif root, Object name, Object obj) {
        if (root.cache == null) {
            root.cache = new Hashtable();
        }
        return root.cache.put(name, obj);
    }

    private static Object cacheGet(Jif root, Object name) {
        if (root.cache == null) {
            return (null);
        }
        return root.cache.get(name);
    }

    private static void cacheClear(Jif root) {
        if (root.cache == null) {
            return;
        }
        root.cache.clear();
    }

    /*
      Instance variables.
     */
    private transient Hashtable cache;
    /**
     * Type tags parallel to values: name, variable, qstring, wild, jif or jto, with index 0
     * holding the head name.
     */
    private Vector types;
    /**
     * Strings for names, variables with their "?" prefix, quoted strings without quotes and
     * wildcards; a Jif for nested expressions; the embedded object for jto.
     */
    private Vector values;
    /**
     * The arity; the vectors may hold more elements than lastIndex + 1, as after a boolean
     * reduction, so readers stop at lastIndex.
     */
    private int lastIndex;
    boolean isList = false;

    /**
     * Where resolve resumes its walk; set by reset and at the end of each walk.
     */
    int resumeIndex;
    /**
     * Set only for arity-0 expressions after their first successful resolve, so the next resolve
     * fails.
     */
    boolean evaluating;
    /**
     * Output of the last unify or eval; unifyAt writes into it, and variable nodes keep references
     * to its slots.
     */
    transient Jif resolvent = null;
    transient Hashtable bindings;

    /**
     * markedFlags notes constants resolve has already copied and embeddedFlags notes slots holding
     * nested expressions; reset sizes both.
     */
    transient boolean[] markedFlags;
    transient boolean[] embeddedFlags;

    /**
     * If true, the Jif language restricts so- called "flat" Jif's, ones whose arguments are all atomic.
     */
    boolean noJifArgs = false;
    /**
     * If true, the Jif language does not allow wildcards.
     */
    boolean noWildcards = false;
    /**
     * If true, turns off the use of the square bracket list notation.
     */
    boolean noLists = false;
    /**
     * If true, the Jif language does not allow variables.
     */
    boolean noVariables = false;
    /**
     * If true, the Jif language does not allow strings enclosed in double quotes.
     */
    boolean noQuotedStrings = false;

    /**
     * Search position kept by unify together with depth and level; with ordered false every unify
     * starts at position 0.
     */
    boolean ordered = false;
    int depth = -1;
    int level = 0;
    boolean flagP = false;

    boolean flagD = false;

    private final int starChar = '*';
    private final int leftParenChar = '(';
    private final int rightParenChar = ')';
    private final int leftBracketChar = '[';
    private final int rightBracketChar = ']';
    private final int questionChar = '?';
    private final int quoteChar = '"';
    private final int tabChar = '\t';
    private final int spaceChar = ' ';

    /**
     * Parses a nested expression from a tokenizer shared with the enclosing parse.
     */
    private Jif(StreamTokenizer input) throws JifX {
        if (!parseTokens(input)) {
            throw new JifX("Failed parse.");
        }
    }

    /**
     * Leaves the vectors null until parse fills them.
     */
    public Jif() {
    }

    public Jif(String templateJif) throws JifX {
        if (!parse(templateJif)) {
            throw new JifX("Failed parse.");
        }
    }

    /**
     * Builds a tuple named name with arity wildcard arguments, e.g. Jif("msg", 2) prints as ( msg
     * * * ); values below -1 throw.
     */
    public Jif(String name, int arity) throws JifX {
        this.lastIndex = arity;
        if (arity < -1) {
            throw new JifX("Arity must be non-negative.");
        }
        // An arity of -1 builds an empty list.
        if (this.lastIndex == -1) {
            if (noLists) {
                throw new JifX("Restriction violation.");
            }
            isList = true;
            this.lastIndex = 0;
            values = new Vector(10, 5);
            values.addElement(name);
            types = new Vector(10, 5);
            types.addElement("name");
        } else {
            isList = false;
            values = new Vector(this.lastIndex + 1);
            values.addElement(name);
            types = new Vector(this.lastIndex + 1);
            types.addElement("name");
        }
        for (int i = 1; i <= this.lastIndex; i += 1) {
            values.addElement("*");
            types.addElement("wild");
        }
    }

    public static void main(String argv[]) {
    }
}
