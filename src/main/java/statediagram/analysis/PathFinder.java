package statediagram.analysis;

import java.util.ArrayList;
import java.util.List;

import codegen.CodegenException;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;

/**
 * Base class for classes that can find a path through a state machine that will
 * cover the whole state machine transistions.
 *
 */
public abstract class PathFinder {

    protected ArrayList<TransitionPath> paths = new ArrayList<TransitionPath>();
    protected String reportFileName = "testcases.xls";
    protected DiagramModel model;

    protected PathFinder() {
        super();
    }

    /**
     * Calculate how much the path covers the entire set of transitions.
     * @param path - a subset of allTrans dereferenced to go between states.
     * @param allTrans - typically retrieved from the diagram mode.
     * @return the transitions not covered by the path
     */
    protected List<Transition> computeCoverage(final List<Transition> path, final List<Transition> allTrans, final boolean quite) {
        final List<Transition> missing = new ArrayList<Transition>();
        // Each transition of allTrans found in the path counts once, so repeats do not inflate it.
        int covTrans = 0;
        //Remove initial trans from count
        int sizeTrans = allTrans.size();
        // Transitions leaving an initial vertex are excluded from the total. Every source must
        // resolve to a vertex, or this loop fails with a NullPointerException.
        for (Transition t : allTrans) {
            Vertex srcVern = this.model.findAnyNodeByName(t.getSourceRef());
            boolean initial = srcVern.isInitial();
            if (initial) {
                sizeTrans = sizeTrans - 1;
            } else if (this.isCovered(t, path)) {
                covTrans++;
            }
        }

        //Calculate coverage
        int c = 0;
        // If every transition is initial, the result is 0 rather than a division by zero.
        if (sizeTrans == 0) {
            c = 0;
            if (!quite) {
                System.out.println("Coverage can't be calculated.");
            }
        } else {
            c = 100 * covTrans / sizeTrans;
        }
        if (!quite) {
            System.out.println("Transition Coverage for suggested path(s) " + c + "%");
        }

        //Write out missing transitions into the console
        if (c < 100) {
            System.out.println("\nCoverage = " + c + "%. Missing transitions are:");
            //Search for trans in path
            for (Transition t : allTrans) {
                Vertex srcVertex = this.model.findAnyNodeByName(t.getSourceRef());
                boolean initial = srcVertex.isInitial();
                if (initial) {
                    //ignore initial trans
                    continue;
                }
                boolean isFound = this.isCovered(t, path);
                if (!isFound) {
                    missing.add(t);

                    //Print source and target
                    Vertex src = this.model.findAnyNodeByName(t.getSource());
                    Vertex trg = this.model.findAnyNodeByName(t.getTargetId());
                    System.out.println(src.getName() + " -> " + trg.getName() + " triggered by " + t.getEvent());
                }
            }

            System.out.println();
        }
        return missing;
    }

    /**
     * Set the name of the file where the test cases are stored.
     * A null name is ignored.
     */
    public void setReportFileName(final String fname) {
        if (fname != null) {
            this.reportFileName = fname;
        }
    }

    /**
     * Returns true if trans is covered by paths
     */
    protected boolean isCovered(final Transition trans, final List<Transition> path) {
        for (Transition t : path) {
            // Transitions are matched by id, not by object identity.
            if (t.getId().compareTo(trans.getId()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find paths through statemachine.
     */
    public abstract List<Transition> findPaths() throws CodegenException;

}
