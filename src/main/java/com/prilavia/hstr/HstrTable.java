package com.prilavia.hstr;

import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlLinkedHashMap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;

/**
 * An object map using H-STRs (hierarchical-strings) as keys.
 * 
 * @param <E>
 *            the type of objects to store in the set
 */
public class HstrTable<E> {

    /**
     * Generic data structure node.
     */
    public final class Node {
        Node parent;
        String element;
        LinkedHashSet<Node> matchingNodes;

        LinkedHashMap<String, Node> nonWildcardChildren;
        LinkedHashMap<String, Node> wildcardChildren;
        Node levelWildcardChild;

        byte flags;
        static final byte FLAG_WILDCARD_ELEMENT = 0x01;
        static final byte FLAG_LEVEL_WILDCARD_ELEMENT = 0x02;

        E object;

        Node(Node parent, String element) {
            this.parent = parent;
            this.element = element;
            if (this.element != null && Hstr.isWildcard(element)) {
                this.flags = FLAG_WILDCARD_ELEMENT;
                // The level-wildcard is also a wildcard, so it carries both flags. isWildcard is
                // true for it as well.
                if (this.element.compareTo(Hstr.getLevelWildcard()) == 0) {
                    this.flags |= FLAG_LEVEL_WILDCARD_ELEMENT;
                }
            }
        }

        /**
         * A node counts as empty even if its matchingNodes is not empty. Match lists do not keep a
         * node in the tree.
         */
        final boolean isEmpty() {
            return ((this.nonWildcardChildren == null || this.nonWildcardChildren.isEmpty()) && (this.wildcardChildren == null || this.wildcardChildren.isEmpty()) && this.levelWildcardChild == null && this.object == null);
        }

        final boolean isWildcard() {
            return (this.flags & FLAG_WILDCARD_ELEMENT) == FLAG_WILDCARD_ELEMENT;
        }

        final boolean isLevelWildcard() {
            return (this.flags & FLAG_LEVEL_WILDCARD_ELEMENT) == FLAG_LEVEL_WILDCARD_ELEMENT;
        }

        final void addWildcardChild(String element, Node node) {
            if (this.wildcardChildren == null) {
                this.wildcardChildren = new LinkedHashMap<String, HstrTable<E>.Node>();
            }
            this.wildcardChildren.put(element, node);
        }

        final Node getWildcardChild(String element) {
            if (this.wildcardChildren != null) {
                return this.wildcardChildren.get(element);
            } else {
                return null;
            }
        }

        final boolean removeWildcardChild(String element) {
            // A map that becomes empty is set back to null. The null checks elsewhere rely on this
            // to stand for "no children".
            if (this.wildcardChildren != null && this.wildcardChildren.remove(element) != null) {
                if (this.wildcardChildren.isEmpty()) {
                    this.wildcardChildren = null;
                }
                return true;
            } else {
                return false;
            }
        }

        final void addNonWildcardChild(String element, Node node) {
            if (this.nonWildcardChildren == null) {
                this.nonWildcardChildren = new LinkedHashMap<String, HstrTable<E>.Node>();
            }
            this.nonWildcardChildren.put(element, node);
        }

        final Node getNonWildcardChild(String element) {
            if (this.nonWildcardChildren != null) {
                return this.nonWildcardChildren.get(element);
            } else {
                return null;
            }
        }

        final boolean removeNonWildcardChild(String element) {
            if (this.nonWildcardChildren != null && this.nonWildcardChildren.remove(element) != null) {
                if (this.nonWildcardChildren.isEmpty()) {
                    this.nonWildcardChildren = null;
                }
                return true;
            } else {
                return false;
            }
        }

        final void addMatchingNode(Node node) {
            if (this.matchingNodes == null) {
                this.matchingNodes = new LinkedHashSet<Node>();
            }
            this.matchingNodes.add(node);
        }

        final boolean removeMatchingNode(Node node) {
            if (this.matchingNodes != null && this.matchingNodes.remove(node)) {
                if (this.matchingNodes.isEmpty()) {
                    this.matchingNodes = null;
                }
                return true;
            } else {
                return false;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final Object clone() {
            // Only matchingNodes is copied. The child maps and the level-wildcard child are shared
            // with the original, so changing them through the clone changes the original too.
            Node node = new Node(this.parent, this.element);
            node.matchingNodes = (LinkedHashSet<Node>) ((this.matchingNodes == null) ? null : this.matchingNodes.clone());
            node.nonWildcardChildren = this.nonWildcardChildren;
            node.wildcardChildren = this.wildcardChildren;
            node.levelWildcardChild = this.levelWildcardChild;
            node.flags = this.flags;
            node.object = this.object;
            return node;
        }

        public final String getName() {
            // The root has a null parent and yields "". Each level adds a separator and its
            // element, so a node "b" under "a" is named separator+"a"+separator+"b".
            return (this.parent == null) ? "" : this.parent.getName() + Hstr.getElementSeparator() + this.element;
        }

        public final E getObject() {
            return this.object;
        }

        public final LinkedHashSet<Node> getMatchingNodes() {
            return this.matchingNodes;
        }

        @Override
        public final String toString() {
            String str = element;
            str = str + " {" + (object == null ? "null" : object.toString());
            str = str + ", ";
            str = str + "matches=(";
            if (matchingNodes != null) {
                Iterator<Node> iterator = this.matchingNodes.iterator();
                while (iterator.hasNext()) {
                    Node iteratorNode = iterator.next();
                    str = str + iteratorNode.getName();
                    if (iterator.hasNext()) {
                        str = str + ", ";
                    }
                }
            }
            str = str + ")";
            str = str + "}";
            return str;
        }
    }

    private final Tracer tracer;
    private final int TRACE_FLAG_CREATE = 0x01;
    private final int TRACE_FLAG_SET_NODE_OBJECT = 0x02;

    private int size;
    private Node root;
    private UtlLinkedHashMap<String, Node> map;
    private UtlLinkedHashMap<String, Node> denormalizedMap; // denormalized keys
                                                            // for non-normalized
                                                            // lookup optimization

    /**
     * Constructor.
     * 
     * @param tracer
     *            the tracer to use in hstr processing
     * @param size
     *            the approx size of the table to construct
     */
    public HstrTable(Tracer tracer, int size) {
        this.size = size;
        this.tracer = (tracer != null) ? tracer : Tracer.create("nv.hstr", Level.INFO);
        this.init();
    }

    /**
     * Constructor.
     * 
     * @param size
     *            the approx size of the table to construct
     */
    public HstrTable(int size) {
        this(null, size);
    }

    /**
     * Constructor.
     */
    public HstrTable() {
        this(null, 0);
    }

    /**
     * Initializes the object map.
     */
    private final void init() {
        this.root = new Node(null, null);
        // size is only a capacity hint; zero or less uses the default capacity.
        this.map = (size > 0) ? new UtlLinkedHashMap<String, Node>(size) : new UtlLinkedHashMap<String, Node>();
        this.denormalizedMap = (size > 0) ? new UtlLinkedHashMap<String, Node>(size) : new UtlLinkedHashMap<String, Node>();
    }

    /**
     * Dumps the table map to the given print stream.
     * 
     * @param node
     *            the node to start from
     * @param out
     *            the print stream to use for output
     * @param leadingString
     *            the string to use as a prepend grouping (for indenting)
     */
    private final void dump(Node node, PrintStream out, String leadingString) {
        if (node.wildcardChildren != null) {
            Iterator<Node> iterator = node.wildcardChildren.values().iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                out.println(" |" + leadingString + " " + iteratorNode);
                dump(iteratorNode, out, leadingString + "--");
            }
        }
        if (node.nonWildcardChildren != null) {
            Iterator<Node> iterator = node.nonWildcardChildren.values().iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                out.println(" |" + leadingString + " " + iteratorNode);
                dump(iteratorNode, out, leadingString + "--");
            }
        }
        if (node.levelWildcardChild != null) {
            out.println(" |" + leadingString + " " + node.levelWildcardChild);
        }
    }

    /**
     * Finds matches to the given node starting from the given parentNode.
     * 
     * @param node
     *            the node to match
     * @param parentNode
     *            the parent node to match against
     * @param inMatchingNodes
     *            any prepared matching nodes (for convenience)
     * @return a list of matching nodes or null if no matches exist
     */
    private final ArrayList<Node> matchNodes(Node node, Node parentNode, ArrayList<Node> inMatchingNodes) {
        ArrayList<Node> outMatchingNodes = inMatchingNodes;
        // first try wildcard children...
        if (tracer.debug) {
            tracer.log("HstrTable [" + hashCode() + "] Finding matches to " + node.getName() + " from '" + parentNode.getName() + "' wildcard children...", Level.DEBUG);
        }
        if (parentNode.wildcardChildren != null) {
            Iterator<Node> iterator = parentNode.wildcardChildren.values().iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                if (tracer.debug) {
                    tracer.log("HstrTable [" + hashCode() + "] ...matching against " + iteratorNode.getName() + "...", Level.DEBUG);
                }
                // The node itself may already sit in the parent's wildcard table, so it is skipped
                // to avoid matching itself.
                if (iteratorNode != node && Hstr.isElementMatch(iteratorNode.element, node.element)) {
                    if (outMatchingNodes == null) {
                        outMatchingNodes = new ArrayList<Node>();
                    }
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ......match", Level.DEBUG);
                    }
                    outMatchingNodes.add(iteratorNode);
                } else if (tracer.debug) {
                    tracer.log("HstrTable [" + hashCode() + "] ......not a match", Level.DEBUG);
                }
            }
        } else {
            if (tracer.debug) {
                tracer.log("HstrTable [" + hashCode() + "] ...no wildcard children.", Level.DEBUG);
            }
        }
        // ... then try non-wildcard children
        // if the node we are searching for is a wildcard we search all children
        // in the parent node
        // else, we just try to find an exact match in that parent. If the
        // parent is the same as the wildcard parent, no need to do this here as
        // we have already done the search when looking up wildcard children.
        if (tracer.debug) {
            tracer.log("HstrTable [" + hashCode() + "] Finding matches to " + node.getName() + " from '" + parentNode.getName() + "' non-wildcard children...", Level.DEBUG);
        }
        if (parentNode.nonWildcardChildren != null) {
            // A wildcard element can match any non-wildcard sibling, so all of them are scanned. A
            // plain element can only equal one key, so a single map lookup is enough.
            if (node.isWildcard()) {
                Iterator<Node> iterator = parentNode.nonWildcardChildren.values().iterator();
                while (iterator.hasNext()) {
                    Node iteratorNode = iterator.next();
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...matching against " + iteratorNode.getName() + "...", Level.DEBUG);
                    }
                    if (iteratorNode != node && Hstr.isElementMatch(iteratorNode.element, node.element)) {
                        if (outMatchingNodes == null) {
                            outMatchingNodes = new ArrayList<Node>();
                        }
                        if (tracer.debug) {
                            tracer.log("HstrTable [" + hashCode() + "] ......match", Level.DEBUG);
                        }
                        outMatchingNodes.add(iteratorNode);
                    } else if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ......not a match", Level.DEBUG);
                    }
                }
            } else if (parentNode != node.parent) {
                if (tracer.debug) {
                    tracer.log("HstrTable [" + hashCode() + "] ...finding exact match in parent's non-wildcard table...", Level.DEBUG);
                }
                Node childNode = parentNode.getNonWildcardChild(node.element);
                if (childNode != null && node != childNode) {
                    if (outMatchingNodes == null) {
                        outMatchingNodes = new ArrayList<Node>();
                    }
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ......match ('" + childNode.getName() + "')", Level.DEBUG);
                    }
                    outMatchingNodes.add(childNode);
                } else {
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ......no match", Level.DEBUG);
                    }
                }
            }
        } else {
            if (tracer.debug) {
                tracer.log("HstrTable [" + hashCode() + "] ...no non-wildcard children.", Level.DEBUG);
            }
        }

        return outMatchingNodes;
    }

    /**
     * Finds a child of the given node.
     * 
     * @param node
     *            the parent node from which to find a child node
     * @param element
     *            element equivalent of the child node desired
     * @param flags
     *            search flags to use (e.g. create if not found)
     * @return the found node or null if node is not present and the create flag
     *         is not set.
     */
    private final Node getChildNode(Node node, String element, int flags) {
        Node childNode = null;
        if (tracer.debug) {
            tracer.log("HstrTable [" + hashCode() + "] Finding child node '" + element + "' (parent='" + node.getName() + "')", Level.DEBUG);
        }
        if (!Hstr.isWildcard(element)) {
            if ((childNode = node.getNonWildcardChild(element)) != null) {
                if (tracer.debug) {
                    tracer.log("HstrTable [" + hashCode() + "] ...found node " + childNode, Level.DEBUG);
                }
            } else {
                if (tracer.debug) {
                    tracer.log("HstrTable [" + hashCode() + "] ...child not found.", Level.DEBUG);
                }
                if ((flags & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE) {
                    node.addNonWildcardChild(element, childNode = new Node(node, element));
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...created child node (non-wildcard node) " + childNode + ".", Level.DEBUG);
                    }
                } else {
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...not creating child node (create flag not set).", Level.DEBUG);
                    }
                }
            }
        } else {
            if (element.compareTo(Hstr.getLevelWildcard()) == 0) {
                if ((childNode = node.levelWildcardChild) != null) {
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...found node " + childNode, Level.DEBUG);
                    }
                } else {
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...child not found.", Level.DEBUG);
                    }
                    if ((flags & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE) {
                        childNode = node.levelWildcardChild = new Node(node, element);
                        if (tracer.debug) {
                            tracer.log("HstrTable [" + hashCode() + "] ...created child node (level-wildcard node) " + childNode + ".", Level.DEBUG);
                        }
                    } else {
                        if (tracer.debug) {
                            tracer.log("HstrTable [" + hashCode() + "] ...not creating child node (create flag not set).", Level.DEBUG);
                        }
                    }
                }
            } else {
                if ((childNode = node.getWildcardChild(element)) != null) {
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...found node " + childNode, Level.DEBUG);
                    }
                } else {
                    if (tracer.debug) {
                        tracer.log("HstrTable [" + hashCode() + "] ...child not found.", Level.DEBUG);
                    }
                    if ((flags & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE) {
                        node.addWildcardChild(element, childNode = new Node(node, element));
                        if (tracer.debug) {
                            tracer.log("HstrTable [" + hashCode() + "] ...created child node (non-level-wildcard node) " + childNode + ".", Level.DEBUG);
                        }
                    } else {
                        if (tracer.debug) {
                            tracer.log("HstrTable [" + hashCode() + "] ...not creating child node (create flag not set).", Level.DEBUG);
                        }
                    }
                }
            }
        }
        return childNode;
    }

    /**
     * Prepares the set of matching nodes for a given sibling node.
     * 
     * @param node
     *            the sibling node
     * @param parentNode
     *            the parent node of the sibling
     * @param parentMatchingNodes
     *            the set of matching parent sibling nodes
     * @return the list of matching nodes to this node (sibling list) or null if
     *         no matches exist.
     */
    private final ArrayList<Node> prepareSiblingMatchingNodes(Node node, Node parentNode, ArrayList<Node> parentMatchingNodes) {
        if (tracer.debug) {
            tracer.log("HstrTable [" + hashCode() + "] Finding sibling matches to node '" + node.getName() + "' (parent=" + parentNode.getName() + ")...", Level.DEBUG);
        }

        // find matches from parent directly
        ArrayList<Node> matchingNodes = matchNodes(node, parentNode, null);
        // find matches from parent-siblings of the node (cousins)
        if (parentMatchingNodes != null) {
            Iterator<Node> iterator = parentMatchingNodes.iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                if (tracer.debug) {
                    tracer.log("HstrTable [" + hashCode() + "] Finding cousin matches to node '" + node.getName() + "' (parent sibling=" + iteratorNode.getName() + ")...", Level.DEBUG);
                }
                matchingNodes = matchNodes(node, iteratorNode, matchingNodes);
            }
        } else {
            if (tracer.debug) {
                tracer.log("HstrTable [" + hashCode() + "] Parent has no siblings i.e. node has no cousin matches", Level.DEBUG);
            }
        }
        return matchingNodes;
    }

    /**
     * Match a node to all the children (and their children) in a given node.
     * 
     * @param node
     *            the node to match
     * @param parentNode
     *            the parent node in which to match this node
     */
    private final void matchNodeToChildrenOfANode(Node node, Node parentNode) {
        if (parentNode.wildcardChildren != null) {
            Iterator<Node> iterator = parentNode.wildcardChildren.values().iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                if (iteratorNode != node && iteratorNode.object != null) {
                    node.addMatchingNode(iteratorNode);
                    iteratorNode.addMatchingNode(node);
                }
                matchNodeToChildrenOfANode(node, iteratorNode);
            }
        }
        if (parentNode.nonWildcardChildren != null) {
            Iterator<Node> iterator = parentNode.nonWildcardChildren.values().iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                if (iteratorNode != node && iteratorNode.object != null) {
                    node.addMatchingNode(iteratorNode);
                    iteratorNode.addMatchingNode(node);
                }
                matchNodeToChildrenOfANode(node, iteratorNode);
            }
        }
        if (parentNode.levelWildcardChild != null && parentNode.levelWildcardChild != node) {
            node.addMatchingNode(parentNode.levelWildcardChild);
            parentNode.levelWildcardChild.addMatchingNode(node);
        }
    }

    /**
     * Matches a node to any possible level-wildcard nodes in this node and
     * ancestors that are set to match to this node.
     * 
     * @param foundNode
     *            the found node
     * @param ancestorNode
     *            the ancestor node to check
     * @param ancestorMatchingNodes
     *            the ancestor's matching sibling list
     */
    private final void matchNodeToLevelWildcard(Node foundNode, Node ancestorNode, ArrayList<Node> ancestorMatchingNodes) {
        // If foundNode is itself this level's level-wildcard, it matches everything below the
        // ancestor and its siblings at any depth, so the full subtree walk is used instead.
        if (ancestorNode.levelWildcardChild != foundNode) {
            // the level-wildcard only records foundNode as a match if foundNode
            // is a valid map entry
            if (ancestorNode.levelWildcardChild != null) {
                if (foundNode.object != null) {
                    ancestorNode.levelWildcardChild.addMatchingNode(foundNode);
                }
                foundNode.addMatchingNode(ancestorNode.levelWildcardChild);
            }
            if (ancestorMatchingNodes != null) {
                Iterator<Node> iterator = ancestorMatchingNodes.iterator();
                while (iterator.hasNext()) {
                    Node iteratorNode = iterator.next();
                    if (iteratorNode.levelWildcardChild != null) {
                        if (foundNode.object != null) {
                            iteratorNode.levelWildcardChild.addMatchingNode(foundNode);
                        }
                        foundNode.addMatchingNode(iteratorNode.levelWildcardChild);
                    }
                }
            }
        } else {
            // in this case there was a level-wildcard in the child node that is
            // the node being overwritten.
            // We will have to find matches to this node from all sub-entries
            // that have this node as a parent.
            matchNodeToChildrenOfANode(foundNode, ancestorNode);
            if (ancestorMatchingNodes != null) {
                Iterator<Node> iterator = ancestorMatchingNodes.iterator();
                while (iterator.hasNext()) {
                    Node iteratorNode = iterator.next();
                    matchNodeToChildrenOfANode(foundNode, iteratorNode);
                }
            }
        }
    }

    /**
     * Checks if a child node is empty and prunes it from the parent if so.
     * 
     * @param parentNode
     *            the parent node to check
     * @param childNode
     *            the child node to check
     */
    private final void checkNPruneChildNode(Node parentNode, Node childNode) {
        if (childNode.isEmpty()) {
            if (!parentNode.removeNonWildcardChild(childNode.element)) {
                if (!parentNode.removeWildcardChild(childNode.element)) {
                    parentNode.levelWildcardChild = null;
                }
            }
            childNode.parent = null;
            if (childNode.matchingNodes != null) {
                Iterator<Node> iterator = childNode.matchingNodes.iterator();
                while (iterator.hasNext()) {
                    Node iteratorNode = iterator.next();
                    iteratorNode.removeMatchingNode(childNode);
                }
            }
        }
    }

    /**
     * Sets matches for a given node within a given set of nodes.
     * 
     * @param node
     *            the node for which to set matches for
     * @param matchingNodes
     *            the set of matches
     */
    private final void setMatchingNodes(Node node, ArrayList<Node> matchingNodes) {
        if (matchingNodes != null) {
            Iterator<Node> iterator = matchingNodes.iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                if (iteratorNode.object != null) {
                    iteratorNode.addMatchingNode(node);
                    node.addMatchingNode(iteratorNode);
                }
            }
        }
    }

    /**
     * Checks if a found node has a valid (non-null) object and if so just
     * returns. It also cleans the match list.
     * 
     * @param node
     *            the found node to check
     * @return the found node cloned if it still had a bogus matches list (post
     *         cleanup) or the node itself if there was nothing to cleanup.
     */
    private final Node checkNCleanFoundNodeMatchList(Node node) {
        Node clonedNode = node;
        if (node.object == null && node.matchingNodes != null) {
            // create a copy of foundNode and return it but remove it from
            // matching nodes so it get GCd later
            clonedNode = (Node) node.clone();
            Iterator<Node> iterator = node.matchingNodes.iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                iteratorNode.removeMatchingNode(node);
            }
            node.matchingNodes.clear();
        }
        return clonedNode;
    }

    /**
     * Walks the split key one element per call, from the root down. On the way down it finds or
     * creates each child, using the create flag. On the way back up it links the found node to
     * level-wildcards, prunes emptied children, and at the root cleans a stale match list. Returns
     * the node for the full key, or null when a child is missing and create is not set.
     */
    private final Node trace(String[] hstr, int currentElement, Node node, ArrayList<Node> matchingNodes, E object, int flags) {
        String element = null;
        // An element that is empty after trim ends the walk just like running out of elements. So
        // "a..b" stops at "a", and the rest of the key is ignored.
        if (currentElement < hstr.length && (element = hstr[currentElement].trim().toLowerCase()).length() > 0) {
            // create child behavior
            // first walk down the name structure and create the nodes in the
            // relevant parents
            // then, work back up and if not a level-wildcard, check all
            // siblings and add relevant matches.
            // also, setup all relevant matches in all children of sibling.
            // finally, if any matches exist in any parent, set these at each
            // level
            // also add this node's matches at each level.
            ArrayList<Node> childMatchingNodes = null;
            Node childNode = getChildNode(node, element, flags);
            if (childNode != null) {
                // call trace with the prepared sibling matching nodes
                if (!childNode.isLevelWildcard() && (flags & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE) {
                    childMatchingNodes = prepareSiblingMatchingNodes(childNode, node, matchingNodes);
                }
                Node foundNode = trace(hstr, currentElement + 1, childNode, childMatchingNodes, object, flags);
                // on a rucurse back
                if (foundNode != null) {
                    if ((flags & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE) {
                        // this method matches up the foundnode to any
                        // level-wildcard at this level and those set up as
                        // siblings
                        matchNodeToLevelWildcard(foundNode, node, matchingNodes);
                    }
                    // prune any nodes at this level that were just deleted
                    checkNPruneChildNode(node, childNode);
                    // in the case where we are returning back to the root we
                    // check if a clean up was done in a deep level removal (it
                    // would have removed matches)
                    if (node == root) {
                        foundNode = checkNCleanFoundNodeMatchList(foundNode);
                    }
                }
                return foundNode;
            } else {
                return null;
            }
        } else {
            // set the object if we were asked to
            if ((flags & TRACE_FLAG_SET_NODE_OBJECT) == TRACE_FLAG_SET_NODE_OBJECT) {
                // With only the set-object flag, object is null and this clears the entry. That is
                // how remove empties a node before the unwind prunes it.
                node.object = object;
            }
            // set matches if we were asked to
            if ((flags & TRACE_FLAG_CREATE) == TRACE_FLAG_CREATE) {
                // The match list is the one prepared by the parent level. It is applied only at
                // the leaf, and only for matching nodes that already hold an object.
                setMatchingNodes(node, matchingNodes);
            }
            return node;
        }
    }

    /**
     * Puts an object into the table.
     * 
     * @param hstr
     *            the unique name to associate with the mapped object
     * @param object
     *            the object to be mapped
     * @return the node that was used to map this object.
     * @throws EHstrFormatException
     *             thrown if the given hstr is invalid
     */
    public final Node put(String hstr, E object) throws EHstrFormatException {
        if (object == null) {
            throw new IllegalArgumentException("object cannot be null");
        }
        // With validation on, normalize can throw EHstrFormatException for a bad key. The same
        // normalized form is used as the map key and to split the key for the tree walk.
        hstr = Hstr.normalize(hstr, true);
        if (tracer.debug) {
            tracer.log("HstrTable [" + hashCode() + "] Putting object " + object + " with name '" + hstr + "'...", Level.DEBUG);
        }
        // With both flags set, the walk creates missing nodes, builds matches, and stores the
        // object. Putting the same key again replaces the object and map entries without adding a
        // second entry.
        Node node = trace(Hstr.split(hstr), 0, root, null, object, TRACE_FLAG_CREATE | TRACE_FLAG_SET_NODE_OBJECT);
        // finally add to the map
        map.put(hstr, node);
        // The denormalized form is kept as a second key so get() can often skip normalizing.
        denormalizedMap.put(Hstr.denormalize(hstr, false), node);
        return node;
    }

    /**
     * Returns the number of objects set in the table.
     * 
     * @return the number of objects set in the table.
     */
    public final int size() {
        // The count comes from the map, so probe nodes created by matches() are not counted.
        return map.size();
    }

    /**
     * Gets the node associated with the given name, or <tt>null</tt> if there
     * is no mapping for that name.
     * 
     * @param hstr
     *            the hstr whose associated node is to be returned
     * @return the node associated with the given name, or <tt>null</tt> if
     *         there is no mapping for that name
     */
    public final Node get(String hstr) {
        // lookup denormalized map first
        if (!hstr.startsWith(Hstr.getElementSeparator())) { // skip if hierarchy
                                                            // relative path
            Node node;
            if ((node = denormalizedMap.get(hstr)) != null) {
                return node;
            }
        }

        // otherwise normalize the hstr and look it up in the normalized map
        try {
            // Normalizing without validation is not expected to throw. Should it throw, the result
            // is InternalError instead of a checked exception.
            hstr = Hstr.normalize(hstr, false);
        } catch (EHstrFormatException ex) {
            throw new InternalError("hstr normalizer threw format exception with validate set to false!");
        }

        return map.get(hstr);
    }

    /**
     * Finds all named matches of the given hstr from the table.
     * 
     * @param hstr
     *            the hstr for which to find matches
     * @return the list of matches
     * @throws EHstrFormatException
     *             thrown if the given hstr is invalid
     * @see Hstr#isValid(String)
     */
    @SuppressWarnings("unchecked")
    public final LinkedHashMap<String, Node> matches(String hstr) throws EHstrFormatException {
        hstr = Hstr.normalize(hstr, true);
        LinkedHashMap<String, Node> map = new LinkedHashMap<String, Node>();
        if (tracer.debug) {
            tracer.log("HstrTable [" + hashCode() + "] Finding matches to '" + hstr + "...", Level.DEBUG);
        }
        // look the node up first; if it holds no object, create it so that its
        // match list gets built
        Node node = trace(Hstr.split(hstr), 0, root, null, null, 0);
        if (node == null || node.object == null) {
            if (tracer.debug) {
                tracer.log("HstrTable [" + hashCode() + "] Node not found. Creating...", Level.DEBUG);
            }
            // The create pass builds a probe node and its match list. On the way up the root
            // cleanup may return a clone that holds the matches while the real node is stripped.
            // The probe stays in the tree until pruned.
            node = trace(Hstr.split(hstr), 0, root, null, null, TRACE_FLAG_CREATE);
        }
        if (node.matchingNodes != null) {
            if (tracer.debug) {
                tracer.log("HstrTable [" + hashCode() + "] " + node.matchingNodes.size() + " matching nodes found.", Level.DEBUG);
            }
            Iterator<Node> iterator = node.matchingNodes.iterator();
            while (iterator.hasNext()) {
                Node iteratorNode = iterator.next();
                // Every node in a match list should hold an object. A null here means the links
                // are out of sync, and this fails hard rather than returning a partial result.
                if (iteratorNode.object != null) {
                    // we have a match
                    // each time we find a valid match, we put it in out map
                    // keyed by name
                    map.put(iteratorNode.getName(), iteratorNode);
                } else {
                    // if we get here, we have a valid match list with a bogus
                    // matching node. The map integrity is broken on this node.
                    throw new InternalError("Node with null object present in matching node list!");
                }
            }
        } else {
            if (tracer.debug) {
                tracer.log("HstrTable [" + hashCode() + "] No matching nodes found.", Level.DEBUG);
            }
        }
        return map;
    }

    /**
     * Dumps the table map to the given print stream.
     * 
     * @param out
     *            the print stream to use for output
     */
    public final void dump(PrintStream out) {
        out.println("");
        dump(this.root, out, "");
        out.println("");
    }

    /**
     * Removes a mapped object from the table.
     * 
     * @param hstr
     *            the name of the mapped object to remove
     * @return the node mapped with the object that was removed
     * @throws EHstrFormatException
     *             thrown if the given hstr is invalid
     */
    public final Node remove(String hstr) throws EHstrFormatException {
        Node node;
        hstr = Hstr.normalize(hstr, true);
        // The tree is only touched for keys present in the map, so removing a missing key changes
        // nothing and returns null.
        if ((node = map.remove(hstr)) != null) {
            // Only the set-object flag is used, so the walk stores null and prunes on the way up
            // without building new matches.
            trace(Hstr.split(hstr), 0, root, null, null, TRACE_FLAG_SET_NODE_OBJECT);
            denormalizedMap.remove(Hstr.denormalize(hstr, false));
        }
        return node;
    }

    /**
     * Gets the list of values mapped to this table.
     * 
     * @return the list of values mapped
     */
    public final Collection<Node> values() {
        return map.values();
    }

    /**
     * Gets the fast entry iterator for this table. This iterator is fast and
     * lightweight and can be reused to iterate other collections of a
     * compatible type.
     * 
     * @return the fast entry iterator for this table
     */
    public final ListIterator<Map.Entry<String, Node>> fastValueIterator() {
        return map.fastIterator().toFirst();
    }

    /**
     * Clears the table.
     */
    public final void clear() {
        // Tree and maps are replaced. Nodes given out earlier stay linked to each other but not to
        // the new table.
        init();
    }
}
