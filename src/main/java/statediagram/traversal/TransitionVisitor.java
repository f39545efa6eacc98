/*
 * TreeWalker calls this per vertex; returning true lets the walk descend into that child.
 */
package statediagram.traversal;

import codegen.CodegenException;
import statediagram.model.DiagramModel;
import statediagram.model.Vertex;

public interface TransitionVisitor {
    boolean visitTransition(Vertex source, DiagramModel model) throws CodegenException;
}
