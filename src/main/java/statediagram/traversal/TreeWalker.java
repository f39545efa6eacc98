/*
 * Walks a state tree depth first, asking a TransitionVisitor about each vertex. Regions come
 * first: each region's root, wrapped in a PathStep, is walked with the region as model, and the
 * loop stops at the first region the visitor rejects. Non-initial children are visited next and
 * walked into only when accepted.
 */
package statediagram.traversal;

import codegen.CodegenException;
import statediagram.model.DiagramModel;
import statediagram.model.PathStep;
import statediagram.model.SubState;
import statediagram.model.Vertex;

public class TreeWalker {

    private TransitionVisitor visitor = null;

    public TreeWalker(TransitionVisitor visitor) {
        this.visitor = visitor;
    }

    public void traverse(Vertex source, DiagramModel model) throws CodegenException {
        if (source.hasRegions()) {
            for (SubState regState : source.getRegions()) {
                if (!visitor.visitTransition(source, regState)) {
                    break;
                }
                traverse(new PathStep(regState, regState.getRoot().getRoot()), regState);
            }
        }
        for (Vertex child : source.getChildren()) {
            if (child.isInitial()) {
                continue;
            }
            if (visitor.visitTransition(child, model)) {
                traverse(child, model);
            }
        }
        // The source is reported again after all its children, so a descended child is seen both
        // before and after its subtree; this final result is not checked.
        visitor.visitTransition(source, model);
    }

}
