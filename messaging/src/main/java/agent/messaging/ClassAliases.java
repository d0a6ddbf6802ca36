/*
 * Wraps look-and-feel setup, bean instantiation and class loading so that a name which fails with
 * ClassNotFoundException gets one retry under an alias. Each public method first tries the name as
 * given. On ClassNotFoundException it transforms the name with decodeName, looks the result up in
 * the static aliases table, and retries with the stored alternative. If no alias is found, it
 * rethrows the original exception. The table is built once in the static initializer and only read
 * afterwards. Any exception thrown by the retry itself propagates in place of the original.
 */
package agent.messaging;

import java.beans.AppletInitializer;
import java.beans.Beans;
import java.beans.beancontext.BeanContext;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ClassAliases {

    // -------------------
    // this is the class alias database
    // -------------------

    //
    // build list of class name aliases
    //
    private static Hashtable aliases;
    static {
        Hashtable h = new Hashtable();
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");
        h.put("", "");

        // The field is assigned only after every put, so readers never see a partly filled table.
        // Static initialization finishes before any static method of the class can run.
        aliases = h;
    }

    // -------------------
    // ClassLoader Methods
    // Class Aliasing is added to these methods
    // -------------------


    public static void setLookAndFeel(String name)
        throws UnsupportedLookAndFeelException,
               IllegalAccessException,
               InstantiationException,
               ClassNotFoundException
    {
        try {
            UIManager.setLookAndFeel(name);
        }
        catch (ClassNotFoundException cnfe) {
            // Only ClassNotFoundException triggers the alias retry. Other UIManager failures, such
            // as InstantiationException or UnsupportedLookAndFeelException, propagate directly.
            String altname = (String)aliases.get(decodeName(name));
            if (altname != null) {
                UIManager.setLookAndFeel(altname);
            }
            else {
                throw cnfe;
            }
        }
    }


    /**
     * Returns a copy of the name in which each character code from 12 to 127 is replaced by (code
     * + 11) & 127. For example, 122 becomes 133 & 127 = 5. Codes up to 11 and above 127 are kept.
     * Each character is handled on its own, so the backward loop order has no effect on the
     * result.
     */
    private static final String decodeName(String oname) {
        char[] buf = oname.toCharArray();
        for (int i = buf.length-1; i >= 0; i--) {
            char cur = buf[i];
            // (cur | 127) == 127 holds only when no bit above the low seven is set, that is cur <=
            // 127. The & 127 therefore wraps codes 117..127 around to 0..10.
            if (cur > 11 && (cur | 127) == 127)
                buf[i] = (char) ((cur + 11) & 127);
        }
        return new String(buf);
    }


    /**
     * The retry passes the same loader, context and initializer, so only the bean name differs
     * between the two attempts.
     */
    public static Object instantiate(ClassLoader cl, String beanName, BeanContext beanContext, AppletInitializer initializer)
        throws java.lang.ClassNotFoundException, java.io.IOException
    {
        try {
            return Beans.instantiate(cl, beanName, beanContext, initializer);
        }
        catch (ClassNotFoundException cnfe) {
            String altname = (String)aliases.get(decodeName(beanName));
            if (altname != null) {
                return Beans.instantiate(cl, altname, beanContext, initializer);
            }
            else {
                throw cnfe;
            }
        }
    }


    public static Object instantiate(ClassLoader cl, String beanName, BeanContext beanContext)
        throws java.lang.ClassNotFoundException, java.io.IOException
    {
        try {
            return Beans.instantiate(cl, beanName, beanContext);
        }
        catch (ClassNotFoundException cnfe) {
            String altname = (String)aliases.get(decodeName(beanName));
            if (altname != null) {
                return Beans.instantiate(cl, altname, beanContext);
            }
            else {
                throw cnfe;
            }
        }
    }


    public static Object instantiate(ClassLoader cl, String cname)
        throws java.lang.ClassNotFoundException, java.io.IOException
    {
        try {
            return Beans.instantiate(cl, cname);
        }
        catch (ClassNotFoundException cnfe) {
            String altname = (String)aliases.get(decodeName(cname));
            if (altname != null) {
                return Beans.instantiate(cl, altname);
            }
            else {
                throw cnfe;
            }
        }
    }

    /**
     * The init flag and loader go unchanged into the retry, so the alias resolves under the same
     * loading rules as the first attempt.
     */
    public static Class forName(String name, boolean init, ClassLoader loader)
        throws java.lang.ClassNotFoundException
    {
        try {
            return Class.forName(name, init, loader);
        }
        catch (ClassNotFoundException cnfe) {
            String altname = (String)aliases.get(decodeName(name));
            if (altname != null) {
                return Class.forName(altname, init, loader);
            }
            else {
                throw cnfe;
            }
        }
    }


    /**
     * Both attempts use Class.forName(String), which resolves against the class loader of its
     * caller, here ClassAliases.
     */
    public static Class forName(String cname)
        throws java.lang.ClassNotFoundException
    {
        try {
            return Class.forName(cname);
        }
        catch (ClassNotFoundException cnfe) {
            String altname = (String)aliases.get(decodeName(cname));
            if (altname != null) {
                return Class.forName(altname);
            }
            else {
                throw cnfe;
            }
        }
    }

}
