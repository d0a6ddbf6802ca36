/*
 * Pairs a Jif term with an integer index, both set once by the constructor.
 */
package agent.messaging;

class IndexedJif {

    protected int index;
    protected Jif jif;

    IndexedJif(Jif jif, int index)
    {
        super ();
        this.jif = jif;
        this.index = index;
    }
}
