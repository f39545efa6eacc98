package statediagram.analysis;

import java.util.ArrayList;
import java.util.List;

import statediagram.timer.StateSet;

/**
 * A path is a list of transition "pairs". Another way of thinking of a Path is as a sequence of states 
 * (and the selected transition triggers leading from one state to the next state).
 *
 */
public class TransitionPath {

    private ArrayList<TransitionPair> steps = null;

    /** Copy constructor */
    public TransitionPath(final TransitionPath aPath) {
        super();
        // A null argument gives an empty path. Steps are copied into new pairs, but their state
        // sets stay shared.
        this.steps = new ArrayList<TransitionPair>();
        if (aPath != null) {
            for (TransitionPair existingStep : aPath.getSteps()) {
                this.steps.add(new TransitionPair(existingStep));
            }
        }
    }

    /**
     * Add a step to the end of the path.
     * @param trigger trigger name
     * @param source source state set
     * @param target target state set
     */
    public final void addStep(final String trigger, final StateSet source, final StateSet target) {
        this.steps.add(new TransitionPair(source, target, trigger));
    }

    /**
     * Get steps. 
     * @return the steps
     */
    public final List<TransitionPair> getSteps() {
        // The live list is returned, so callers can modify this path's steps.
        return this.steps;
    }

    /**
     * Clear all steps.
     */
    public void clear() {
        this.steps.clear();
    }

    /**
     * Get a name of path.
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Id=");
        // The id is the identity hash, so two paths with equal steps print different ids.
        sb.append(this.hashCode());
        sb.append(" ");
        for (TransitionPair t : this.steps) {
            sb.append(t.getSourceName());
            sb.append("->");
            sb.append(t.getTargetName());
            sb.append(" , ");
        }
        return sb.toString();
    }
}
