/*
 * Visits a start state and its descendants breadth first, calling the StateVisitor once for the
 * start state and once for each child it reaches; the visitor's boolean result never changes the
 * walk.
 */
package statediagram.traversal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import codegen.CodegenException;
import statediagram.model.PathStep;
import statediagram.model.SubState;
import statediagram.model.Vertex;

public class StateCollector {

    private StateVisitor visitor = null;
    private Set<Vertex> collected = new HashSet<>();

    public StateCollector(StateVisitor visitor) {
        this.visitor = visitor;
    }

    public void collect(Vertex startState) throws CodegenException {
        if (visitor == null) {
            return;
        }
        List<Vertex> list = new ArrayList<>();
        list.add(startState);
        visitor.visitState(startState);
        collected.add(startState);
        while(!list.isEmpty()) {
            Vertex node = list.get(0);
            list.remove(0);
            // A node with regions is not expanded through its own children. Instead, each region's
            // root is wrapped in a PathStep and queued; the wrapper itself is not visited, only
            // its children are.
            if (node.hasRegions()) {
                for (SubState ss : node.getRegions()) {
                    list.add(new PathStep(ss, ss.getRoot().getRoot()));
                }
                continue;
            }
            for (Vertex subNode : node.getChildren()) {
                collected.add(subNode);
                visitor.visitState(subNode);
                list.add(subNode);
            }
        }
    }

}
