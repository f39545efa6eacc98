/*
 * Writes loop sets to standard output. Each non-empty set gets a running number, and each of its
 * transition lists is printed as a chain of event names, starting from the source state of its
 * first transition.
 */
package statediagram.analysis;

import java.util.ArrayList;
import java.util.List;

import statediagram.analysis.loops.LoopSet;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;

/**
 * Prints loops found in a UML statechart diagram to the console.
 * 
 * @see LoopFinder
 */
public class LoopPrinter {

    /**
     * Print the given loops to the console.
     */
    public final void printLoops(String algorithm, List<LoopSet> loops, final DiagramModel model) {
        int i = 1;

        System.out.println("Note: the loop detection algorithm is new and still in beta phase. If you detect any problems " +
            "please issue a bug report.");

        for (LoopSet l : loops) {
            // Empty sets are skipped before the counter advances, so numbering stays consecutive:
            // sets holding 2, 0 and 1 lists print as loops 1 and 2.
            if (l.getLoops().size() == 0) {
                continue;
            }

            System.out.println("Loop nr." + i);

            for (ArrayList<Transition> t : l.getLoops()) {
                // The first transition supplies the start vertex, so each list needs at least one
                // element.
                final Transition transition = t.get(0);
                final Vertex startVertex = model.findAnyNodeByName(transition.getSource());
                System.out.println("Using the following transtions starting from " + startVertex.getName() + ":");
                for (int j = 0; j < t.size(); j++) {
                    System.out.print(t.get(j).getEvent());
                    // The separator follows every event but the last, so events a, b, c print as a
                    // -> b -> c.
                    if (j != (t.size() - 1)) {
                        System.out.print(" -> ");
                    }
                }
                System.out.println("\n\n");
            }

            i++;
        }
    }
}
