/*
 * Represents bracketed symbolic expressions as two parallel vectors, one of values and one of type
 * tags. They are built by a recursive-descent parse over a shared StreamTokenizer or by the set
 * and add mutators, and toString turns them back into text. Unification runs through equals, which
 * calls the backtracking match. match pairs fields through match_elements, which records variable
 * bindings as Binder groups in a Hashtable keyed by side-prefixed variable text and points them at
 * positions of a freshly built resolvent. eval walks nested expressions depth first, keeping
 * per-position state in fail, jift and eval_index, and folds and, or and not into true or false.
 * key navigates nested expressions by a colon-separated path and memoizes its answers in a
 * per-object cache that parse and the setters clear.
 */
package J3;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// A Jif is a tuple "( name ... )" or a list "[ name ... ]" whose fields are
// names, quoted strings, variables, wildcards, embedded objects or nested Jifs.
// Jifs can be matched against each other with variable binding and evaluated.

public class Jif implements Language
{
  /**
   * Holds a String for name, qstring, wild and variable fields, with variables keeping their
   * leading '?'. Nested expressions are stored as a Jif and jto fields as the embedded Language
   * object.
   */
  private Vector v; //field values; element 0 is the name.
  /**
   * Tags are the strings name, qstring, variable, wild, jif and jto, and every type test in the
   * class compares against them by string equality.
   */
  private Vector t; //field types, parallel to v.
  /**
   * Created lazily by cache_put and keyed by the full path string passed to key(); being
   * transient, it is not carried through serialization.
   */
  private transient Hashtable cache;// results of key() lookups
  /**
   * Index of the last field, so 0 means only the name; tuple matching requires equal arity, while
   * lists may differ.
   */
  private int arity;//number of fields after the name.

  boolean list;//true if [], false if ()
  /**
   * Rebuilt by each match and each reset; equals returns it, and the builtins overwrite it in
   * place.
   */
  transient Jif resolvent; // result of the last match or evaluation

  public static void main(String[] argv)
  {
  }

  //constructor 1
  public Jif(String _name, int _arity) throws JifX
  {
    // An arity of -1 selects list form with no fields, while any arity n of 0 or more gives a
    // tuple of n wildcards, so new Jif("val", 1) prints as ( val * ).
    arity = _arity;
    if (_arity < -1)
    {
      throw new JifX("Arity must be non-negative.");
    }
    if (arity == -1)
    {
      if (prohibit_list_form)
      {
        throw new JifX("Restriction violation.");
      }
      // Lists start empty and grow through extend() when set or add writes past the end.
      list = true;
      arity = 0;
      v = new Vector(10, 5);
      v.addElement(_name);
      t = new Vector(10, 5);
      t.addElement("name");
    }
    else
    {
      list = false;
      // Tuple vectors are sized exactly for the name plus arity fields.
      v = new Vector(arity + 1);
      v.addElement(_name);
      t = new Vector(arity + 1);
      t.addElement("name");
    }
    int i;
    for (i = 1; i <= arity; i++)
    {
      v.addElement("*");
      t.addElement("wild");
    }
  }
  //constructor 2
  public Jif(String tuple) throws JifX
  {
    // Builds from text such as ( point 3 ?y ); any parse failure, including tokens left after the
    // closing bracket, surfaces as JifX.
    if (!parse(tuple))
    {
      throw new JifX("Failed parse.");
    }
  }
  //constructor 3
  public Jif()
  {
  }
  //private constructor 4
  private Jif(StreamTokenizer st) throws JifX
  {
    // Reads one bracketed expression from a tokenizer shared with an enclosing parse, leaving it
    // just past this expression's closing bracket so the outer loop continues from there.
    if (!parse(st))
    {
      throw new JifX("Failed parse.");
    }
  }
  /**
   * These static helpers tolerate a null cache, so an object that has never answered a key()
   * lookup does no work on invalidation.
   */
  private static void cache_clear(Jif jif)
  {
    if (jif.cache != null)
    {
      jif.cache.clear();
    }
  }
  private static Object cache_get(Jif jif, Object key)
  {
    if (jif.cache == null)
    {
      return null;
    }
    return jif.cache.get(key);
  }
  private static Object cache_put(Jif jif, Object key, Object value)
  {
    if (jif.cache == null)
    {
      // The first stored answer creates the table.
      jif.cache = new Hashtable();
    }
    return jif.cache.put(key, value);
  }

  public void clearCache()
  {
    if (cache != null)
    {
      cache_clear(this);
    }
  }

  /**
   * Only flips the bracket kind and leaves the fields untouched, so a former tuple can afterwards
   * grow through set or add past its arity.
   */
  public void make_list() throws JifX
  {
    if (prohibit_list_form)
    {
      throw new JifX("Restriction violation.");
    }
    cache_clear(this);
    list = true;
  }

  /**
   * Switching to a tuple fixes the current arity, so later writes past it throw instead of
   * extending.
   */
  public void make_tuple()
  {
    cache_clear(this);
    list = false;
  }

  public int arity()
  {
    return arity;
  }

  //restrictions on what a Jif may contain
  boolean prohibit_quoted_string = false; // allow quoted strings
  boolean prohibit_variable = false; // allow variables
  /**
   * These flags are checked only by this object's parse and setters, and nested children built
   * during parsing start with every flag false.
   */
  boolean prohibit_list_form = false; // allow [ ] (lists)
  boolean prohibit_wildcard = false; // allow '*'s
  boolean prohibit_embedding = false; // allow embedded jifs and objects

  boolean frame_form = false;
  boolean slot_name_restriction = false;

  /**
   * Character codes the tokenizer reports in ttype for the ordinary characters configured in
   * parse(String).
   */
  private final int WILDCARD = '*';
  private final int OPEN_TUPLE = '(';
  private final int CLOSE_TUPLE = ')';
  private final int OPEN_LIST = '[';
  private final int CLOSE_LIST = ']';
  private final int VARIABLE = '?';
  private final int QUOTE = '"';
  private final int TAB = '\t';
  private final int SPACE = ' ';

  /**
   * Returns false rather than throwing, and the whole string must be consumed, so ( a ) b fails at
   * the end-of-input check.
   */
  public boolean parse(String string_tuple)
  {
    StringReader sr = new StringReader(string_tuple);
    StreamTokenizer st = new StreamTokenizer(sr);
    //set up the tokenizer: brackets, '?' and '*' are single tokens, digits are word characters.
    st.ordinaryChar(OPEN_TUPLE);
    st.ordinaryChar(CLOSE_TUPLE);
    st.ordinaryChar(OPEN_LIST);
    st.ordinaryChar(CLOSE_LIST);
    st.ordinaryChar(VARIABLE);
    st.ordinaryChar(WILDCARD);
    // Dropping numeric parsing for digits and making them word characters means 42 or a1 arrive as
    // TT_WORD names, not numbers.
    st.ordinaryChars('0', '9');
    st.wordChars('0', '9');
    st.wordChars('A', 'Z');
    st.wordChars('a', 'z');
    st.wordChars('-', '-');
    st.wordChars('_', '_');
    // Quoted text arrives with ttype QUOTE and with sval holding the text without its quotes.
    st.quoteChar(QUOTE);
    st.whitespaceChars('\n', '\n');
    st.whitespaceChars('\r', '\r');
    st.whitespaceChars(SPACE, SPACE);
    st.whitespaceChars(TAB, TAB);
    if (!parse(st))
    {
      return false;
    }
    try
    {
      st.nextToken();
    }
    catch(IOException e)
    {
      return false;
    }
    // Anything left after the top-level expression makes the whole parse fail.
    if (st.ttype != StreamTokenizer.TT_EOF)
    {
      return false;
    }
    return true;
  }

  //private parse
  private boolean parse(StreamTokenizer st)
  {
    // v and t are replaced before reading, so on failure the object holds a partial field list
    // while arity keeps its previous value.
    try
    {
      cache_clear(this);
      // index counts the tokens read after the opening bracket; position 0 must be a word, which
      // becomes the name.
      int index = -1;
      v = new Vector(20, 5);
      t = new Vector(20, 5);
      st.nextToken();
      if (st.ttype == OPEN_TUPLE)
      {
        list = false;
      }
      else if (st.ttype == OPEN_LIST)
      {
        if (prohibit_list_form)
          return false;
        list = true;
      }
      else
        return false;
      while (true)
      {
        index++;
        st.nextToken();
        if (st.ttype == StreamTokenizer.TT_WORD)
        {
          v.addElement(st.sval);
          t.addElement("name");
        }
        else if (index == 0) // IE the first element was not a [name]
        {
          return false;
        }
        else if (st.ttype == VARIABLE)
        {
          // A '?' must be followed by a word and the stored value keeps the '?', so "? x" is
          // stored as ?x.
          st.nextToken();
          if (prohibit_variable)
          {
            return false;
          }
          if (st.ttype == StreamTokenizer.TT_WORD)
          {
            v.addElement("?" + st.sval);
            t.addElement("variable");
          }
          else return false;
        }
        else if (st.ttype == QUOTE)
        {
          if (prohibit_quoted_string)
          {
            return false;
          }
          v.addElement(st.sval);
          t.addElement("qstring");
        }
        else if (st.ttype == WILDCARD)
        {
          if (prohibit_wildcard)
          {
            return false;
          }
          v.addElement("*");
          t.addElement("wild");
        }
        else if (st.ttype == OPEN_TUPLE || st.ttype == OPEN_LIST)
        {
          if (prohibit_embedding)
          {
            return false;
          }
          // The bracket is pushed back so the nested constructor reads its own opening token.
          st.pushBack();
          Jif jif = new Jif(st);
          // An embedded expression named JTO carries a class name in field 1 and that object's
          // text in field 2. The class must implement Language and be instantiable with no
          // arguments, and its parse must accept the text.
          if (jif.name().equals("JTO"))
          {
            Class type = Class.forName(jif.field(1), false, Jif.class.getClassLoader());
            if (!Language.class.isAssignableFrom(type))
            {
              return false;
            }
            Language lang =(Language)(type.newInstance());
            if (!lang.parse(jif.field(2)))
            {
              return false;
            }
            v.addElement(lang);
            t.addElement("jto");
          }
          else
          {
            v.addElement(jif);
            t.addElement("jif");
          }
        }
        else if (st.ttype == CLOSE_TUPLE || st.ttype == CLOSE_LIST)
        {
          break;
        }
        else
        {
          return false;
        }
      }
      // At the break, index points at the closing bracket, so ( a b c ) ends with index 3 and
      // arity 2.
      arity = index - 1;
      t.trimToSize();
      v.trimToSize();
      return true;
    }
    catch(IOException e)
    {
    }
    catch(JifX e)
    {
    }
    catch(ClassNotFoundException e)
    {
    }
    catch(InstantiationException e)
    {
    }
    catch(IllegalAccessException e)
    {
    }
    // Every failure, including class loading errors and nested parse errors, collapses to false.
    return false;
  }

  //equality

  public Jif get_resolvent()
  {
    return resolvent;
  }

  public boolean equals(Object jif)
  {
    // A non-Jif argument or null is not equal; a successful match also replaces resolvent.
    return (jif instanceof Jif) && equals((Jif)jif);
  }

  public boolean equals(Jif jif)
  {
    // Unification test: succeeds when match does, and as a side effect resolvent then holds the
    // unified expression.
    Jif result = equals(jif, null);
    if (result == null)
    {
      return false;
    }
    return true;
  }

  /**
   * Unifies this with jif in a fresh environment and returns the unified expression, or null on
   * failure; when rjif is given, the result is rjif rewritten with the bindings instead.
   */
  public Jif equals(Jif jif, Jif rjif)
  {
    int count = 0;
    try
    {
      Hashtable env = new Hashtable(10, 0.5f);

      resolvent = null;
      if (!match(jif, env))
      {
        resolvent = null;
        return null;
      }
      if (rjif != null) //substitution
      {
        Enumeration vbls = env.keys();
        while (vbls.hasMoreElements())
        {
          String v =(String)(vbls.nextElement());
          Binder b =(Binder)(env.get(v));
          // References gathered during the first match point into the first resolvent, and
          // clearing them makes the rewrite below touch only the template built from rjif.
          b.ref.removeAllElements();
        }

        // The template is all wildcards with rjif's name and arity. Matching it against rjif
        // copies rjif into a new resolvent and registers rjif's variables under the b prefix, the
        // same prefix the argument's variables received, so a variable named in both shares its
        // binding.
        Jif template = new Jif(rjif.name(), rjif.arity());
        template.match(rjif, env);
        resolvent = template.get_resolvent();

      }
      // rename unbound variables and substitute bound values
      Enumeration vbls = env.keys();

      while (vbls.hasMoreElements())
      {
        String v =(String)(vbls.nextElement());
        Binder b =(Binder)(env.get(v));
        // Only group owners are processed, because linked binders have handed their references to
        // their owner. An unbound group gets a fresh name ?v1, ?v2 and so on in table enumeration
        // order, while a bound group has its value written into every referenced position.
        if (b.owner == b)
        {
          count++;
          for (int i = 0; i < b.ref.size(); i++)
          {
            Reference r =(Reference)(b.ref.elementAt(i));
            if (b.tuple == null)
            {
              r.jif.set(r.posn, "?v" + count);
            }
            else
            {
              r.jif.infuse(r.posn, b.tuple);
            }
          }
        }
      }
    }
    catch(JifX e)
    {
      System.out.println("Failure in variable substitution.\n" + e);
      resolvent = null;
      return null;
    }
    return resolvent;
  }

  /**
   * Backtracking assignment between the positions of this and jif, where lists pair only with
   * lists and tuples need equal arity. Pairing ignores order: every position i from 0 to
   * max_arity, the name included, is tried against each position j not yet taken.
   */
  private boolean match(Jif jif, Hashtable env) throws JifX
  {
    if (jif.list != list)
    {
      return false;
    }
    if (!list && arity != jif.arity)
    {
      return false;
    }
    boolean ordered = false;
    int arity1 = arity();
    int arity2 = jif.arity();
    int max_arity = (arity1 > arity2) ? arity1 : arity2;
    // The resolvent takes this Jif's name and form; a list resolvent starts empty and grows as
    // match_elements writes into it.
    if (list)
    {
      resolvent = new Jif(name(), -1);
    }
    else
    {
      resolvent = new Jif(name(), max_arity);
    }

    // With warm_restart set, the saved mem_i and mem_j resume the search; otherwise mem_i of -1
    // makes init_i 0 and the search starts fresh.
    if (!warm_restart)
    {
      mem_i = -1;
    }
    mem_j = (mem_i == -1) ? max_arity : mem_j;
    int init_i =(mem_j == max_arity) ? mem_i + 1 : mem_i;
    if (init_i == max_arity)
    {
      init_i = 0;
    }
    int init_j =(mem_j == max_arity) ? 0 : mem_j + 1;

    // match[j] records which row i took position j, and hctam[i] which j row i took, with -1
    // meaning free. environment[i] is the binding table after row i succeeded, so backing up to a
    // row discards everything bound later.
    int[] match = new int[max_arity + 1];
    int[] hctam = new int[max_arity + 1];
    Hashtable environment[] = new Hashtable[max_arity + 1];
    int restart = 0;

    int i, j, k;
    for (k = 0; k <= max_arity; k++)
    {
      hctam[k] = -1;
      match[k] = -1;
    }
    // backtracking search: pair every field i with an unused field j
    for (i = init_i; i <= max_arity; i++)
    {
      mem_i = i;
      int j_lo = (ordered) ? i : restart;
      int j_hi = (ordered) ? i : max_arity;
      // restart beyond the row's upper bound means every partner was exhausted for this row, so
      // no partner is tried and the search backs up past this row.
      if (restart < j_lo) j_lo = restart;
      else if (restart > j_hi)
      {
        j_lo = restart;
      }

      for (j = j_lo; j <= j_hi; j++)
      {
        mem_j = j;
        if (match[j] == -1)
        {
          environment[i] = clone_env((i == 0) ? env : environment[i - 1]);
          // When list lengths differ, positions beyond the shorter side reuse its last field: with
          // arity1 2 and arity2 4, rows 3 and 4 both compare field 2 of this.
          int pseudo_i = i > arity1 ? arity1 : i;
          int pseudo_j = j > arity2 ? arity2 : j;
          if (match_elements(pseudo_i, pseudo_j, i, jif, environment[i]))
          {
            match[j] = i;
            hctam[i] = j;
            restart = 0;
            break;
          }
        }
      }
      // With no partner found, the search steps back to the previous row, frees its partner and
      // retries it from the next candidate, and the double decrement offsets the loop's i++.
      // Failing on row 0 means no assignment exists.
      if (j > j_hi)
      {
        if (i == 0) return false;
        i--;
        restart = hctam[i] + 1;
        match[hctam[i]] = -1;
        hctam[i] = -1;
        i--;
      }
    }
    // The final row's table is copied into the caller's env in place, so the bindings reach equals
    // and recursive callers.
    clone_env(environment[max_arity], env);
    return true;
  }

  public boolean eval() throws JifX
  {
    // A fresh table per top-level call, and reset must run before eval(env) so the per-field
    // arrays and the resolvent fit the current arity.
    env = new Hashtable();
    reset();
    return eval(env);
  }

  /**
   * fail[i] marks a constant field already copied into the resolvent, so stepping back onto it
   * keeps backing up; jift[i] marks positions holding nested expressions, and both are used from
   * index 1 to arity.
   */
  transient boolean fail[];
  transient boolean jift[];


  private void reset()
  {
    try
    {
      // Arrays are reallocated only when too short, so a smaller arity reuses them.
      if (fail == null || fail.length <= arity)
      {
        fail = new boolean[arity + 1];
      }
      if (jift == null || jift.length <= arity)
      {
        jift = new boolean[arity + 1];
      }
      // eval fills the positions of this wildcard tuple one at a time.
      resolvent = new Jif((String)(v.elementAt(0)), arity);
      resolvent.make_tuple();
      eval_index = 1;
      retry = false;
      for (int j = 1; j <= arity; j++)
      {
        fail[j] = false;
        // Nested expressions are reset recursively, so the whole tree restarts from its first
        // field.
        jift[j] =(((String)(t.elementAt(j))).equals("jif"));
        if (jift[j])
        {
          ((Jif)(v.elementAt(j))).reset();
        }
      }
    }
    catch(JifX e)
    {
      System.out.println(e);
    }
  }
  /**
   * Binding table of the last top-level eval(), into which variable fields add Reference entries.
   */
  transient Hashtable env;
  /**
   * Set once a field-less expression has produced its single answer, so the next call reports
   * exhaustion.
   */
  boolean retry;

  private boolean eval(Hashtable env) throws JifX
  {

    // A field-less expression such as ( true ) yields exactly once: the first call returns true,
    // and the next resets and returns false.
    if (arity == 0)
    {
      if (retry)
      {
        reset();
        return false;
      }
      retry = true;
      return true; // boolean values...
    }
    // eval_index is where evaluation continues; i reaching 0 means every alternative is exhausted,
    // and passing arity means all fields are filled.
    int i = eval_index;
    String name;
    if (!retry)
    {
      while (true)
      {
        if (i == 0)// No more successes.
        {
          reset();
          return false;
        }
        else if (i > arity)// All fields done.
        {
          break;
        }
        String type =(String)(t.elementAt(i));
        if (type.equals("jif"))
        {
          // A nested expression that evaluates copies its resolvent into this position, while one
          // that fails resets itself and the later nested ones and backs up one position.
          if (((Jif)(v.elementAt(i))).eval(env))
          {
            resolvent.v.setElementAt(((Jif)(v.elementAt(i))).resolvent, i);
            resolvent.t.setElementAt("jif", i);
            i++;
          }
          else
          {
            for (int j = i; j <= arity; j++) if (jift[j]) ((Jif)(v.elementAt(j))).reset();
            i--;
          }
        }
        else
        {
          if (fail[i])
          {
            for (int j = i; j <= arity; j++)
            {
              if (jift[j]) ((Jif)(v.elementAt(j))).reset();
              fail[j] = false;
              i--;
            }
          }
          else
          {
            // Constants are copied unchanged and flagged in fail.
            if (type.equals("qstring") || type.equals("name") || type.equals("wild") || type.equals("jto"))
            {
              resolvent.v.setElementAt(v.elementAt(i), i);
              resolvent.t.setElementAt(t.elementAt(i), i);
              fail[i] = true;
              i++;
            }
            else
            {
              // a variable field is recorded in the environment
              if (type.equals("variable"))
              {
                // A variable records its resolvent position in the binder group for its text, but
                // no value is assigned here.
                String val =(String)(v.elementAt(i));
                Binder b;
                if ((b =(Binder)(env.get(val))) == null)
                {
                  env.put(val, b = new Binder(null));
                  b.name = val;
                }
                b = b.owner;
                b.ref.addElement(new Reference(resolvent, i));
                i++;
              }
            }
          }
        }
      }
    }

    //
    //  Begin builtins...
    //

    name =(String)(v.elementAt(0));
    retry = false;
    // Builtins replace the collected resolvent. For ( and ( true ) ( false ) ), fields 1 and 2
    // hold ( true ) and ( false ), function_and stops at field 2, and the resolvent becomes (
    // false ).
    if (name.equals("or")) // boolean or
    {
      function_or();
    }
    else if (name.equals("and")) // boolean and
    {
      function_and();
    }
    else if (name.equals("not")) // boolean not
    {
      function_not();
    }

    // end builtins
    eval_index = i;
    return true;
  } // eval

  public boolean isFalse() throws JifX
  {
    return !isTrue();
  }

  /**
   * Only field-less expressions named true or false count as booleans; anything else throws JifX,
   * which propagates out of the builtins when a nested argument is not a boolean constant.
   */
  public boolean isTrue() throws JifX
  {
    if (arity == 0 && v.elementAt(0).equals("true"))
    {
      return true;
    }
    else if (arity == 0 && v.elementAt(0).equals("false"))
    {
      return false;
    }
    throw new JifX("Not a boolean constant.");
  }

  private void function_not() throws JifX
  {
    if (resolvent.arity != 1)
    {
      throw new JifX("Wrong number of arguments.");
    }
    // Setting arity to 0 first turns the resolvent into a bare name, but field 1 stays in v and is
    // still read below.
    resolvent.arity = 0;
    if(((Jif)(resolvent.v.elementAt(1))).isTrue())
    {
      resolvent.v.setElementAt("false", 0);
    }
    else
    {
      resolvent.v.setElementAt("true", 0);
    }
  }

  private void function_and() throws JifX
  {
    int i = 0;
    // The loop stops at the first false argument, and i passing arity means none was false, so an
    // and with no arguments yields true.
    for (i = 1; i <= resolvent.arity; i++)
    {
      if(((Jif)(resolvent.v.elementAt(i))).isFalse())break;
    }
    resolvent.v.setElementAt((i >resolvent.arity ) ? "true" : "false", 0);
    resolvent.arity = 0;
  }

  private void function_or() throws JifX
  {
    int i = 0;
    // Mirror of and: the loop stops at the first true argument, so an or with no arguments yields
    // false.
    for (i = 1; i <= resolvent.arity; i++)
    {
      if(((Jif)(resolvent.v.elementAt(i))).isTrue())break;
    }
    resolvent.v.setElementAt((i >resolvent.arity ) ? "false" : "true", 0);
    resolvent.arity = 0;
  }

  /**
   * Unifies field ii of this with field jj of jif and writes the result at position kk of
   * resolvent. Variables are keyed with an a prefix on this side and a b prefix on jif's side, so
   * ?x appearing in both expressions binds separately.
   */
  private boolean match_elements(int ii, int jj, int kk, Jif jif, Hashtable env)
  {
    String t1 = null, t2 = null;
    // anon stands in for a constant side: it never enters env and carries that constant wrapped as
    // ( val x ).
    Binder anon = new Binder(null);
    try
    {
      t1 = field_type(ii);
      t2 = jif.field_type(jj);

      if (t1.equals("variable") || t2.equals("variable"))
      {
        if (t1.equals("variable") || t2.equals("variable"))
        {
          Binder b1 = null, b2 = anon;
          String v1 = null, v2 = null;
          boolean link = false;
          boolean swapped = false;
          anon.tuple = null;
          // only the second field is a variable
          if (!t1.equals("variable"))
          {
            swapped = true;
            anon.tuple = extract("val", ii);
            v1 = "b" + jif.field(jj);
            if ((b1 =(Binder)(env.get(v1))) == null)
            {
              env.put(v1, b1 = new Binder(null)); // implicit binding
              b1.name = v1;
            }
          }
          // only the first field is a variable
          else if (!t2.equals("variable"))
          {
            anon.tuple = jif.extract("val", jj);
            v1 = "a" + field(ii);
            if ((b1 =(Binder)(env.get(v1))) == null)
            {
              env.put(v1, b1 = new Binder(null));
              b1.name = v1;
            }
          }
          else
          { // both are variables
            link = true;
            v1 = "a" + field(ii);
            v2 = "b" + jif.field(jj);
            if ((b1 =(Binder)(env.get(v1))) == null)
            {
              env.put(v1, b1 = new Binder(null));
              b1.name = v1;
            }
            if ((b2 =(Binder)(env.get(v2))) == null)
            {
              env.put(v2, b2 = new Binder(null));
              b2.name = v2;
            }
          }
          // Only the group owner collects references, and the resolvent position holds the
          // prefixed key text until equals renames it or fills in the value.
          b1 = b1.owner;
          if (resolvent.list) while (resolvent.arity < kk) resolvent.extend();
          resolvent.v.setElementAt(v1, kk);
          resolvent.t.setElementAt("variable", kk);
          b1.ref.addElement(new Reference(resolvent, kk));
          if (link)
          {
            // merge the second binder into the first
            b2 = b2.owner;
            // Both sides are already in the same group, so there is nothing to merge or compare.
            if (b1 == b2)
            {
              return true;
            }
            // The second group's satellites and references move to the first, leaving the first
            // owner alone to represent the merged variable.
            b2.owner = b1;
            b1.links.addElement(b2);
            for (int n = 0; n <b2.links.size(); n++) b1.links.addElement(b2.links.elementAt(n));
            b2.links.removeAllElements();

            for (int n = 0; n <b2.ref.size(); n++) b1.ref.addElement(b2.ref.elementAt(n));
            b2.ref.removeAllElements();
          }
          // match the bound values if either side has one
          if (b1.tuple != null || b2.tuple != null)
          {
            // Worked case: ?x against foo wraps foo as ( val foo ), and since ?x has no value yet,
            // ( val * ) is matched with it so ( val foo ) becomes the group's value. A later ?x
            // against bar then compares ( val foo ) with ( val bar ) and fails.
            Jif j1 = (b1.tuple == null) ? new Jif("(val *)") : b1.tuple;
            Jif j2 = (b2.tuple == null) ? new Jif("(val *)") : b2.tuple;
            String vname = b1.name;
            // Swapping puts this Jif's side first again, so the value match keeps the a and b
            // prefix roles.
            if (swapped)
            {
              Jif swap = j1;
              j1 = j2;
              j2 = swap;
            }
            if (j1.match(j2, env))
            {
              // The group's value is read back by the owner's name from env.
              b1 =(Binder)(env.get(vname));
              b1.tuple = j1.get_resolvent();
            }
            else return false;
          }
          return true;
        }
      }
      else if (t1.equals("jif") || t2.equals("jif"))// OR jif
      {
        if (t1.equals("jif") && t2.equals("jif"))// if BOTH jif
        {
          // Both sides are nested, so they are unified recursively in the same env and bindings
          // flow across nesting levels.
          if (jif_field(ii).match(jif.jif_field(jj), env))
          {
            resolvent.set(kk, jif_field(ii).get_resolvent());
          }
          else
          {
            return false;
          }
        }
        else if (t1.equals("wild") && t2.equals("jif"))
        {
          // A wildcard against a nested expression matches an all-wildcard copy of the same name
          // and arity, so the nested expression's variables are still registered and the
          // wildcard's side stays first.
          Jif mock = new Jif(jif.jif_field(jj).name(), jif.jif_field(jj).arity());
          if (mock.match(jif.jif_field(jj), env))
          {
            resolvent.set(kk, mock.get_resolvent());
          }
          else
          {
            return false;
          }
        }
        else if (t2.equals("wild") && t1.equals("jif"))
        {
          Jif mock = new Jif(jif_field(ii).name(), jif_field(ii).arity());
          if (jif_field(ii).match(mock, env))
          {
            resolvent.set(kk, jif_field(ii).get_resolvent());
          }
          else
          {
            return false;
          }
        }
        else if (t1.equals("name") || t2.equals("name"))
        {
          // A plain name never unifies with a nested expression.
          return false;
        }
        else if (t1.equals("qstring") || t2.equals("qstring"))// and hence neither is a variable
        {
          if (field(ii).equals(jif.field(jj)))
          {
            resolvent.set(kk, field(ii), true);
          }
          else
          {
            return false;
          }
        }
        else
        {
          return false;
        }
      }
      else // neither a variable nor a jif
      {
        String v1 = field(ii);
        String v2 = jif.field(jj);
        // A wildcard adopts the other value along with its quoting, so * against "hi" yields a
        // quoted hi.
        if (t1.equals("wild"))
        {
          // take the second value
          resolvent.set(kk, v2, (t2.equals("qstring")));
        }
        else if (t2.equals("wild"))// and t1 non wild
        {
          // take the first value
          resolvent.set(kk, v1, (t1.equals("qstring")));
        }
        else if ((t1.equals("name") || t1.equals("qstring")) &&(t2.equals("name") || t2.equals("qstring")))// and both != *
        {
          // Names and quoted strings compare by text alone, so abc matches "abc", and the result
          // takes the first side's type.
          if (v1.equals(v2))
          {
            resolvent.set(kk, v1, (t1.equals("qstring")));
          }
          else return false;
        }
      }
    }
    catch(JifX e)
    {
      return false;
    }
    return true;
  }

  /**
   * Writes bound values into jif's variables in place, looking each one up under the b prefix and
   * recursing into nested expressions. Variables without a binder or value are left as they are,
   * and a JifX stops the walk without reporting.
   */
  protected void instantiate(Jif jif, Hashtable env)
  {
    try
    {
      String name;
      String v;
      // Instantiate Jif
      for (int i = 1; i <= jif.arity(); i++)
      {
        if (jif.field_type(i).equals("jif"))
        {
          instantiate(jif.jif_field(i), env);
        }
        else if (jif.field_type(i).equals("variable"))
        {
          name = jif.field(i);
          v = "b" + name;
          Binder b =(Binder)(env.get(v));
          if (b != null)
          {
            b = b.owner;
            if (b.tuple != null)
            {
              jif.infuse(i, b.tuple);
            }
          }
        }
      }
    }
    catch(JifX e)
    {
    }
  }

  /**
   * Reads a whole resource from a URL one byte at a time into a 40960-byte buffer and parses the
   * text up to the last ')'. Any failure, such as a larger resource, text with no ')' or a parse
   * error, prints a message and returns null.
   */
  public static Jif JifReader(String name)
  {
    byte[] line = new byte[40960];
    int EOF = -1;
    try (InputStream fis = new URL(name).openStream())
    {
      int x = 0;
      // x ends one past the position of the failed read, so the backward scan starts at the
      // unwritten byte there.
      while (fis.read(line, x++, 1) != EOF)
      ;
      // cut everything after the last ')'
      while (line[--x] != ')')
      ;
      // Bytes are decoded with the platform default charset.
      return new Jif(new String(line, 0, x + 1));
    }
    catch(Exception e)
    {
      System.out.println("Unable to read requested file " + name);
      return null;
    }
  }

  private static Hashtable clone_env(Hashtable env)
  {
    return clone_env(env, new Hashtable());
  }

  /**
   * Copies only group owners, via Binder.clone, and re-registers each binder listed in the copy's
   * links under its own name; non-owners are skipped because they arrive through their owner's
   * links. new_env is cleared first, so it can be a caller's table that is refilled in place.
   */
  private static Hashtable clone_env(Hashtable env, Hashtable new_env)
  {
    if (new_env != null)
    {
      new_env.clear();
    }
    Enumeration keys = env.keys();
    String key;
    Binder binder;
    while (keys.hasMoreElements())
    {
      key =(String)(keys.nextElement());
      binder =(Binder)(env.get(key));
      if (binder.owner != binder)
      {
        continue;
      }
      Binder new_binder =(Binder)(binder.clone());
      new_env.put(key, new_binder);
      for (int i = 0; i<new_binder.links.size(); i++)
      {
        Binder satellite =(Binder)(new_binder.links.elementAt(i));
        new_env.put(satellite.name, satellite);
      }
    }
    return new_env;
  }

  public String field_type(int n)throws JifX
  {
    // Only the upper bound is checked; index 0 is the name.
    if (n > arity)
    {
      throw new JifX("Index out of bounds (1).");
    }
    return(String)(t.elementAt(n));
  }

  public String field_type() throws JifX
  {
    return field_type(1);
  }

  public String field(int n)throws JifX
  {
    if (n > arity)
    {
      throw new JifX("Index out of bounds (2).");
    }
    // Nested expressions come back as their text, and other fields come back as stored, so
    // variables keep their '?'.
    if (!(t.elementAt(n).equals("jif")))
    {
      return(String)(v.elementAt(n));
    }
    else
    {
      return((Jif)(v.elementAt(n))).toString();
    }
  }

  public String name()throws JifX
  {
    return field(0);
  }

  public String field() throws JifX
  {
    return field(1);
  }

  public Jif jif_field(int n)throws JifX
  {
    if (n > arity)
    {
      throw new JifX("Index out of bounds (3).");
    }
    if ((t.elementAt(n)).equals("jif"))
    {
      return((Jif)(v.elementAt(n)));
    }
    else
    {
      throw new JifX("Field requested is not a Jif expression.");
    }
  }

  public Jif jif_field()throws JifX
  {
    return jif_field(1);
  }

  public Object obj_field(int n)throws JifX
  {
    if (n > arity)
    {
      throw new JifX("Index out of bounds (3).");
    }
    if ((t.elementAt(n)).equals("jto"))
    {
      return v.elementAt(n);
    }
    else
    {
      throw new JifX("Field requested is not an embedded Object.");
    }
  }

  public Object obj_field()throws JifX
  {
    return obj_field(1);
  }

  // Private accessors

  // these functions return jifs rather than strings
  // otherwise similar to their counterparts.
  private Jif extract(String name, int posn) throws JifX
  {
    // Wraps field posn as the single field of ( name value ), keeping its type, so a value can be
    // carried and matched as a whole expression; extract("val", 2) on ( p a "b" ) yields ( val "b"
    // ).
    Jif jif = new Jif(name, 1);

    if (field_type(posn).equals("jif"))
    {
      jif.set(jif_field(posn));
    }
    else if (field_type(posn).equals("qstring"))
    {
      jif.set(field(posn), true);
    }
    else jif.set(field(posn));
    return jif;
  }

  private Jif extract(String name) throws JifX
  {
    return extract(name);
  }

  private void infuse(int posn, Jif jif) throws JifX
  {
    // Inverse of extract: copies field 1 of a wrapper into position posn with its type, and name,
    // wild and variable text passes through set's parse again.
    if (jif.field_type().equals("jif"))
    {
      set(posn, jif.jif_field());
    }
    else if (jif.field_type().equals("qstring"))
    {
      set(posn, jif.field(), true);
    }
    else set(posn, jif.field());
  }

  private void infuse(Jif jif) throws JifX
  {
    infuse(1, jif);
  }

  public void set(int n, String value, boolean quote)throws JifX
  {
    // Writing past the end grows a list with wildcards, while on a tuple it throws; position 0 is
    // accepted, which renames the expression.
    cache_clear(this);
    if (list)
    {
      while(arity<n)extend();
    }
    if (n < 0 || n > arity)
    {
      throw new JifX("Index out of bounds (5).");
    }
    else if(value == null)
    {
      throw new JifX("Null is not a legal string value.");
    }
    else if (quote && !prohibit_quoted_string)
    {
      // Raw text is stored without parsing, but when quoted strings are prohibited the quote flag
      // is ignored and the text goes through the parse below.
      t.setElementAt("qstring", n);
      v.setElementAt(value, n);
    }
    else
    {
      // parse the value to find out its type.
      Jif temp = new Jif("(temp " + value + " )");
      // Parsing inside ( temp ... ) lets the text's own syntax pick the type: ?x gives variable, *
      // gives wild, ( a b ) gives jif and abc gives name. Only the first field is kept, so "a b"
      // stores just a.
      String type = temp.field_type();
      if (type.equals("variable"))
      {
        if (prohibit_variable)
        {
          throw new JifX("Restriction violation.");
        }
      }
      else if (type.equals("qstring"))
      {
        if (prohibit_quoted_string)
        {
          throw new JifX("Restriction violation.");
        }
      }
      else if (type.equals("jif"))
      {
        if (prohibit_embedding)
        {
          throw new JifX("Restriction violation.");
        }
      }
      else if (type.equals("wild"))
      {
        if (prohibit_wildcard)
        {
          throw new JifX("Restriction violation.");
        }
      }
      t.setElementAt(type, n);
      v.setElementAt(temp.v.elementAt(1), n);
    }
  }

  public void set(String val)throws JifX
  {
    set(1, val, false);
  }

  public void set(String val, boolean str)throws JifX
  {
    set(1, val, str);
  }

  public void set(int posn, String val)throws JifX
  {
    set(posn, val, false);
  }

  public void set(int n, Jif value)throws JifX
  {
    cache_clear(this);
    if (prohibit_embedding)
    {
      throw new JifX("Restriction violation");
    }
    if (list)
    {
      while(arity<n)extend();
    }
    if (n < 1 || n > arity)
    {
      throw new JifX("Index out of bounds (6).");
    }
    // The given Jif itself is stored, so later changes made through it show up in this expression
    // without clearing this object's cache.
    v.setElementAt(value, n);
    t.setElementAt("jif", n);
  }

  public void set(int n, Object value)throws JifX
  {
    // Only an object whose runtime class is exactly J3.Jif takes the nested path, while any other
    // object, a Jif subclass included, is stored as an embedded jto field.
    if (value.getClass().getName().equals("J3.Jif"))
    {
      set(n,(Jif)value);
      return;
    }
    cache_clear(this);
    if (list)
    {
      while(arity<n)extend();
    }
    if (n < 1 || n > arity)
    {
      throw new JifX("Index out of bounds (6).");
    }
    v.setElementAt(value, n);
    t.setElementAt("jto", n);
  }

  public void set(Jif jif)throws JifX
  {
    set(1, jif);
  }

  private void extend()
  {
    // Called only for lists, where a write past the end grows the expression by wildcards.
    v.addElement("*");
    t.addElement("wild");
    arity++;
  }

  /**
   * Appends after the last field; on a tuple that position is out of range, so it throws.
   */
  public void add(String str, boolean quote)throws JifX
  {
    set(arity + 1, str, quote);
  }

  public void add(String str)throws JifX
  {
    add(str, false);
  }

  public void add(Jif jif)throws JifX
  {
    set(arity + 1, jif);
  }

  public String toString()
  {
    return toString(0);
  }

  private String toString(int tabLevel)
  {
    // Produces text that parse reads back, with space-separated fields and a space before the
    // closing bracket, as in ( p "b" ( q ) ). An embedded object is written as ( JTO class text ),
    // quoted strings are written without escaping, and any JifX yields null.
    StringBuffer result = new StringBuffer();
    try
    {
      result.append(list ? "[" : "(");
      for(int i = 0;i <= arity;i++)
      {
        result.append(" ");
        if(field_type(i).equals("jif"))
        {
          result.append(jif_field(i).toString());
        }
        else if(field_type(i).equals("jto"))
        {
          result.append("( JTO ")
                .append(obj_field(i).getClass().getName())
                .append(" ")
                .append(obj_field(i).toString())
                .append(" )");
        }
        else if(field_type(i).equals("qstring"))
        {
          result.append("\"").append(field(i)).append("\"");
        }
        else
        {
          result.append(field(i));
        }
      }
      result.append(" ");
      result.append(list ? "]" : ")");
      return result.toString();
    }
    catch(JifX e)
    {
      return null;
    }
  }

  // number of fields of the element found by key
  public int getNum(String key)
  {
    // Appends :[] so that key returns the field count at that path; getNum("items") on ( cfg (
    // items a b c ) ) gives 3, and an unresolved path gives "", which makes the Integer parse
    // throw NumberFormatException.
    return new Integer(key(key + ":[]"));
  }

  public Object clone()
  {
    try
    {
      // Copies by printing and reparsing, so restriction flags return to their defaults, embedded
      // objects are rebuilt through their own parse, and null comes back if the text does not
      // parse.
      return new Jif(toString());
    }
    catch(JifX e)
    {
      return null;
    }
  }

  // looks up a value by a ':'-separated path of names or [index] parts
  public String key(String key)
  {
    // Each path part is either a name, selecting the first nested child with that name, or [n],
    // selecting field n by position, with [] giving the field count. For ( cfg ( port 80 ) ( host
    // "a" ) ), port gives 80, host gives a, [2] gives the text ( host "a" ) and [] gives 2.
    String key_orig = key; // for cacheing
    Jif mark = this;
    int index;
    String val;
    // Answers are cached under the full path, but the [] count never is; only this object's
    // mutators clear the cache, so editing a nested child through its own setters leaves earlier
    // answers here unchanged.
    if ((val =(String)(cache_get(this, key))) != null)
    {
      return val;
    }
    StringTokenizer st = new StringTokenizer(key, ":", false);
    String tag = null;
    try
    {
      path: while(st.hasMoreTokens())
      {
        tag = st.nextToken();
        int x, y;
        //First detect for simplified case [i]
        if ((x = tag.indexOf("[")) == -1)
        {
          index = 1; //no [blah]...
        }
        else
        {
          //2nd detect for appropriate sub part
          if ((y = tag.indexOf("]")) == -1)
          {
            return "";
          }
          // Text before '[' or after ']' fails the lookup, and a non-numeric index throws a
          // NumberFormatException that is not caught here.
          if (x != 0)
          {
            return "";
          }
          if (y < tag.length() - 1)
          {
            return "";
          }
          if (x + 1 == y)
          {
            index = -1;
          }
          else
          {
            index = new Integer(tag.substring(x + 1, y));
          }
          // The tag is now empty, which routes this part to the positional branch below.
          tag = tag.substring(0, x);
        }



        if (tag.equals("") && index <= mark.arity())
        {
          if (!st.hasMoreTokens())
          {
            if (index == -1)
              return Integer.toString(mark.arity());
            else
            {
              cache_put(this, key_orig, val = mark.field(index));
              return val;
            }
          }
          // A positional part in the middle of a path must land on a nested expression to descend;
          // otherwise the lookup fails.
          if (mark.field_type(index).equals("jif"))
          {
            mark = mark.jif_field(index);
            continue;
          }
          return "";
        }
        // Named lookups pick the first child with that name; a name with no such child resolves to
        // "".
        for(int i = 1;i <= mark.arity();i++)
        {
          Jif _mark;
          if (mark.field_type(i).equals("jif"))
          {
            if ((_mark = mark.jif_field(i)).name().equals(tag))
            {
              if (!st.hasMoreTokens())
              {
                cache_put(this, key_orig, val = _mark.field());
                return val;
              }
              else
              {
                mark = _mark;
                continue path;
              }
            }
          }
        }
        return "";
      }
      return "";
    }
    catch(JifX e)
    {
    }
    return "";
  }

  /**
   * Saved search position of match: warm_restart makes the next match resume from mem_i and mem_j
   * instead of starting over, and eval_index plays the same role for eval.
   */
  boolean warm_restart = false;
  int mem_i = -1;
  int mem_j = 0;
  int eval_index = 0;
}
