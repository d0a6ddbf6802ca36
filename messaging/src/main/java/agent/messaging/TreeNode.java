package agent.messaging;

import java.util.Vector;

/**
 * A node holding a Jif, a label, child nodes and attributes.
**/
class TreeNode {
    protected TreeNode parent;
    protected Jif jif;
    protected String label;
    protected Vector children;
    protected Vector attributes;
    
    // Only a root node is cloned; its children are copied one level deep
    protected Object clone() {
	if (parent != this) return null;

	TreeNode node = new TreeNode(jif);
	node.label = this.label;
	node.parent = node;

	TreeNode child, cnode;
	for (int i = 0; i < children.size(); i++) {
	    child = (TreeNode)children.elementAt(i);
	    cnode = new TreeNode(child.jif);
	    cnode.parent = node;
	    cnode.label = child.label;
	    node.children.addElement(cnode);
	}

	for (int i = 0; i < attributes.size(); i++) {
	    node.attributes.addElement(attributes.elementAt(i));
	}
	return node;
    }

    TreeNode (Jif jjif) {
	children = new Vector (10, 5);
	attributes = new Vector (10, 5);
	jif = jjif;
	parent = this;
    }
}
