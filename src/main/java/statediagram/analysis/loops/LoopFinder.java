package statediagram.analysis.loops;

import java.util.ArrayList;
import java.util.List;

import codegen.CodegenConfig;
import statediagram.model.DiagramModel;
import statediagram.model.StateChart;
import statediagram.model.Transition;
import statediagram.model.Vertex;

/**
 * Identifies loops in a UML statechart diagram by repeatedly
 * multiplying a matrix of the transitions between its states.
 *
 */
public class LoopFinder {

    /**
     * Find the loops of the diagram.
     */
    public List<LoopSet> findLoops(final DiagramModel mdl) {
        List<LoopSet> loops = null;
        final LoopMatrix m = buildLoopMatrix(mdl);

        final int n = m.size();
        // The verbosity level sets how many multiplication rounds run, which caps the loop length
        // searched.
        final int loopDepth = CodegenConfig.getInstance().getVerbosityLevel();
        loops = this.collectLoops(loopDepth, m);

        return loops;
    }
    /**
     * Find the loops of the given loop matrix.
     */
    public List<LoopSet> findLoops(final LoopMatrix m) {
        List<LoopSet> loops = null;
        final int loopDepth = CodegenConfig.getInstance().getVerbosityLevel();
        loops = this.collectLoops(loopDepth, m);
        return loops;
    }
    
    /**
     * Collect loops of increasing length.
     * @param loopDepth number of multiplication rounds
     * @param m loop matrix
     * @return the loops found
     */
    private List<LoopSet> collectLoops(int loopDepth, final LoopMatrix m) {
        final int n = m.size();
        // The depth is capped at the state count.
        if (CodegenConfig.getInstance().getVerbosityLevel() > n) {
            loopDepth = n;
        }
        final LoopMatrix m1 = this.closure(m);
        LoopMatrix mx = m1; 
        // Loops of length one come from the diagonal of the raw matrix. Every later round
        // multiplies by the closure, which adds one step each time.
        final List<LoopSet> l = this.extractLoops(m);
        for (int i = 0; i < loopDepth; i++) {
            mx = this.multiplyMatrices(mx, m1);
            final List<LoopSet> l1 = this.extractLoops(mx);
            // Repeats are collapsed first, so a new loop that only repeats a known one matches it
            // in the next step.
            this.normalizeLoops(l1);
            //Removes loops from l1 that are already covered by l
            removeCoveredLoops(l, l1);
            l.addAll(l1);
        }
        return l;
    }
    /**
     * Consecutive repeats of the same transition are collapsed into one,
     * so {@code a -> a} becomes {@code a}.
     * @param loops
     */
    private void normalizeLoops(final List<LoopSet> loops) {
        List<Transition> newTransList;
        for (LoopSet l : loops) {
            for (ArrayList<Transition> t : l.getLoops()) {
                if (t.size() == 2) {
                    // This relies on Transition.equals. Only adjacent duplicates are removed, and
                    // a list such as a,b,a is left unchanged.
                    if (t.get(0).equals(t.get(1))) {
                        t.remove(1);
                    }
                } else
                if (t.size() > 2) {
                    newTransList = new ArrayList<>();
                    Transition tPrevious = t.get(0);
                    newTransList.add(tPrevious);
                    for (int j = 1; j < t.size(); j++) {
                        if (!t.get(j).equals(tPrevious)) {
                            newTransList.add(t.get(j));
                            tPrevious = t.get(j);
                        }
                    }
                    t.clear();
                    t.addAll(newTransList);
                }
            }
        }
    }

    /**
     * As loops are calculated in increasing path length, lets remove all paths 
     * that only repeat already scheduled paths. 
     * Modifies arguments.
     * @param loops
     * @param newLoops
     */
    private void removeCoveredLoops(final List<LoopSet> loops, final List<LoopSet> newLoops) {        
        for (LoopSet l : newLoops) {
            final ArrayList<ArrayList<Transition>> removeThese = new ArrayList<>();
            for (ArrayList<Transition> t1 : l.getLoops()) {
                if (containsLoop(loops, t1)) {
                    removeThese.add(t1);
                }
            }
            // Removal is done after the loop over the set's loops, to avoid changing that list
            // while iterating it.
            l.getLoops().removeAll(removeThese);
        }
    }

    /**
     * The point of this method is to solve the case when a longer transition path seems valid, but where 
     * it actually consists of a series of smaller cycles.
     * The objective is to not include the longer path, since it will not validate coverage.
     */
    public boolean containsLoop(final List<LoopSet> loops, final List<Transition> l) {
        boolean exists = false;
        for (LoopSet l1 : loops) {
            if (this.matchesLoop(l, l1)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private boolean matchesLoop(final List<Transition> l, final LoopSet l1) {
        nextLoop:
        for (ArrayList<Transition> t1 : l1.getLoops()) {
            //sublist or complete list should be equal
            int limit = l.size();
            final int step = t1.size();
            int i = 0;
            // Candidate l is split into consecutive segments of the known loop's length. It counts
            // as covered only if every segment equals that loop and nothing is left over. For
            // example, with the known loop [a,b], [a,b,a,b] matches, but [a,b,a] does not.
            while ((limit - i) >= step) {
                final List<Transition> segment = l.subList(i, i + step);
                for (int j = 0; j < step; j++) {
                    if (!t1.get(j).equals(segment.get(j))) {
                        // A single mismatching segment rules out this loop, and the search
                        // moves on to the remaining loops of l1.
                        continue nextLoop;
                    }
                }
                i = i + step;
            }
            //All loops concatenated the same
            if ((limit - i) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build loop matrix for all States. 
     * Two transitions can be concatenated if the target of the first transition is the source of the second transition.
     * @param diagram
     * @return
     */
    private LoopMatrix buildLoopMatrix(final DiagramModel diagram) {
        final StateChart rt = diagram.getRoot();
        // The matrix is indexed by the root's states in list order. Row i and column i both refer
        // to states.get(i).
        final List<Vertex> leafStates = rt.getLeafStates();

        final LoopMatrix lMatrix = new LoopMatrix(leafStates.size());
        for (int i = 0; i < leafStates.size(); i++) {
            for (int j = 0; j < leafStates.size(); j++) {
                final List<Transition> t = this.transitionsBetween(diagram, leafStates, i, j);
                if (t.isEmpty()) {
                    lMatrix.set(i, j, new LoopSet());
                } else {
                    // Only the first transition between two states is kept, so parallel
                    // transitions are reduced to one.
                    lMatrix.set(i, j, new LoopSet(t.get(0)));
                }
            }
        }
        return lMatrix;
    }

    /**
     * Collect the transitions leading from one state to another.
     * @param diagram diagram
     * @param states states
     * @param index1 index1
     * @param index2 index2
     */
    private List<Transition> transitionsBetween(final DiagramModel diagram, final List<Vertex> states, final int index1, final int index2) {
        final Vertex s1 = states.get(index1);
        final Vertex s2 = states.get(index2);
        final DiagramModel.ResolveMode re_write_trans2_choice_transitions = DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES;
        final List<Transition> allTransitions = diagram.getTransitions().getTransitions();
        
        // Every cell resolves all the transitions again, which costs n squared resolutions per
        // matrix.
        final List<Transition> transitions = diagram.resolveTransitions(
                allTransitions, 
                DiagramModel.EscapeMode.ESCAPE_QUOTATiON_MARKS, 
                re_write_trans2_choice_transitions, 
                false);
        //Now collect all transitions that originate from the state
        final List<Transition> ts = new ArrayList<Transition>();
        final List<Transition> t1 = diagram.collectTransitions(s1, transitions, null);
        //Now lets see if any of the t transitions actually targets s2
        final List<Transition> t2 = diagram.collectIncomingTransitions(s2, transitions);

        // A transition is kept when it both leaves s1 and enters s2.
        for (final Transition t : t2) {
            if (t1.contains(t)) {
                ts.add(t);
            }
        }
        return ts;
    }

    /**
     * Matrix multiplication method. It should run in polynomial cubic time (n^3).
     */
    public LoopMatrix multiplyMatrices(final LoopMatrix m1, final LoopMatrix m2) {
        final int c = m1.size();
        final LoopMatrix m = new LoopMatrix(c);

        for (int r = 0; r < c; r++) {
            for (int cl = 0; cl < c; cl++) {
                // Each cell collects, over every k, the results of joining paths r→k with paths
                // k→cl.
                for (int k = 0; k < m1.size(); k++) {
                    //Concatenate;
                    final LoopSet loopSetm1 = new LoopSet(m1.get(r, k));
                    final LoopSet loopSetm2 = new LoopSet(m2.get(k, cl));
                    final LoopSet loopSetm = new LoopSet(m.get(r, cl));
                    LoopSet finalCell;
                    //The trick here is that if the source of a loop is equal to the target of a loop, 
                    //then append m2 with current to get an exhausive list of all loops between two points (no concatenation).
                    if ((r == k) && (loopSetm1.loops.size() == 0)) {
                        //The source of loop matrix
                        finalCell = loopSetm.append(loopSetm2);
                    } else {
                        // Here concat mutates loopSetm1, which is a copy, so m1 is left unchanged.
                        final LoopSet concat = loopSetm1.concat(loopSetm2);
                        finalCell = loopSetm.append(concat);
                    }

                    m.set(r, cl, finalCell);
                }
            }
        }
        return m;
    }

    /**
     * Calculate the path closure for the Loop Matrix. At this point no computation
     * has been made to find any loops in the path unions.
     * @param loopMatrix loopMatrix
     * @return The calculated closure.
     */
    public LoopMatrix closure(final LoopMatrix loopMatrix) {
        final int c = loopMatrix.size();

        //Start from a copy of the matrix
        final LoopMatrix m = new LoopMatrix(loopMatrix);
        for (int i = 0; i < c; i++) {
            // The self-loops of state i are read from the original matrix, not from the copy being
            // built.
            final LoopSet loops = loopMatrix.get(i, i);

            for (int j = 0; j < c; j++) {
                if (j == i) {
                    m.set(i, j, new LoopSet(loops));
                } else {
                    if (!loops.loops.isEmpty()) {
                        // A self-loop at i is prefixed to each outgoing path from i. If the target
                        // cell is empty, concat produces an empty set.
                        final LoopSet s = new LoopSet(loops).concat(loopMatrix.get(i, j));
                        m.set(i, j, s);
                    }
                }
            }
        }

        return m;
    }

    /**
     * Extract all path loops defined as diagonal elements in the matrix. 
     * @param loopMatrix The matrix that all loops should be extracted from.
     */
    public List<LoopSet> extractLoops(final LoopMatrix loopMatrix) {
        final int l = loopMatrix.size();
        final ArrayList<LoopSet> loops = new ArrayList<LoopSet>();
        for (int i = 0; i < l; i++) {
            final LoopSet loopSet = loopMatrix.get(i, i);
            //Only keep non-empty diagonal cells
            if (loopSet.loops.size() > 0) {
                // The returned sets are the matrix's own cells, not copies.
                loops.add(loopSet);
            }
        }
        return loops;
    }
}
