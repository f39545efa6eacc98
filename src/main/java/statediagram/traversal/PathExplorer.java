/*
 * Explores the states a state chart can reach, breadth first. It runs an executor from the model's
 * root, then, for each enabled transition, feeds the transition's event to a new executor built
 * from the parent and reports the step to a PathCallback. Nothing else bounds the search: only the
 * callback's answers decide which executors are expanded further.
 */
package statediagram.traversal;

import java.util.ArrayList;
import java.util.List;

import codegen.CodegenException;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.timer.StateChartExecutor;
import statediagram.timer.StateSet;

public class PathExplorer {

    private PathCallback callback = null;

    public PathExplorer(PathCallback callback) {
        this.callback = callback;
    }

    public void explore(Vertex startState, DiagramModel model) throws CodegenException {
        // A null argument turns the call into a no-op that never invokes the callback.
        if (startState == null || model == null || callback == null) {
            return;
        }
        List<StateChartExecutor> execList = new ArrayList<>();
        StateChartExecutor parent = new StateChartExecutor();
        parent.run(model.getRoot().getRoot(), model);
        execList.add(parent);
        callback.visitStep(parent, null, null, "", parent.hashCode(), model);
        // breadth-first: a copied executor is explored further only while the callback returns false
        while(!execList.isEmpty()) {
            parent = execList.get(0);
            execList.remove(0);
            for (Transition trans : parent.collectEnabledEdges(DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES)) {
                StateChartExecutor child = new StateChartExecutor(parent);
                StateSet before = child.getActiveStates();
                child.processEvent(trans.getEvent());
                StateSet after = child.getActiveStates();
                // The parent's hash code goes in the exitCode slot, tying each step to the
                // executor it came from; the initial call at 560 passes the root executor's own
                // hash code.
                if (!callback.visitStep(child, before, after, trans.getEvent(), parent.hashCode(), model)) {
                    execList.add(child);
                }
            }
        }
    }

}
