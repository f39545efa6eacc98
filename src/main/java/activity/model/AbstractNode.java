package activity.model;

import java.util.Iterator;

/** ***********************
 * Abstract class representing some node within one activity. An activity
 * consists of set of nodes and set of edges. A node can have one or more
 * incoming edges and one or more outgoing edges. Nodes and edges are always
 * connected and have no dangling connections.
 * **************************
 */

public abstract class AbstractNode extends Node {

  public AbstractNode() {
  }

  /** *******************
   * Produces a informative string describing the node.
   *
   * @return Informative string describing the node.
   * ********************
   */
  public String toString() {
    // Lists outgoing edge ids before incoming ones, one per line, for example "   --> e1".
    StringBuffer sb = new StringBuffer();
    sb.append("  Node Name: " + getName()+"\n");
    for (Iterator it = getOutgoingEdges().iterator(); it.hasNext(); )
      sb.append("   --> "+(String)it.next()+"\n");
    for (Iterator it = getIncomingEdges().iterator(); it.hasNext(); )
      sb.append("   <-- "+(String)it.next()+"\n");

    return sb.toString();
  }
}
