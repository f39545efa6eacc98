/*
 * Holds a statechart as a tree under a synthetic vertex named "root", alongside a map of
 * registered states keyed by label, the choices, and the junction, entry and exit point lists.
 * Tree queries such as getAllStates, collectPath and getAllRegions follow child and container
 * links down from the root. getVisibleStates, countStates and findPath read the label map instead.
 * A state therefore needs both registration (addState or addRootState) and attachment to the tree
 * for every query to see it. History flags are changed by visitor classes driven by
 * StateCollector, and the print helpers write to standard output.
 */
package statediagram.model;

import codegen.CodegenConfig;
import codegen.CodegenException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import statediagram.traversal.StateCollector;
import statediagram.traversal.StateVisitor;

@SuppressWarnings("serial")
public class StateChart implements Serializable {

    private static final long serialVersionUID = -6234753127207703240L;
    private BaseVertex root = null;
    /**
     * The TreeMap keeps labels sorted, so getVisibleStates and everything built on it return
     * states in label order.
     */
    private Map<String, Vertex> states = new TreeMap<String, Vertex>();
    protected List<Choice> choices = new ArrayList<Choice>();
    protected JunctionList junctions = new JunctionList();
    protected ExitPointList exitPoints = new ExitPointList();
    protected EntryPointList entryPoints = new EntryPointList();

    public JunctionList getJunctions() {
        return junctions;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * Starts from the label map, not the tree, so unregistered tree states never appear; initial
     * states are dropped before the composite test.
     */
    public List<Vertex> getLeafStates() {
        List<Vertex> states = new ArrayList<Vertex>();

        for (Vertex state : getVisibleStates()) {
            if (!state.isComposite()) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Returns the container when the target lies in the main tree, and for a top-level state that
     * container is root. Otherwise it returns the state whose region holds a node with the
     * target's label: the main tree is searched first, then each region's own state list. It
     * returns null when nothing matches.
     */
    public Vertex findTarget(Vertex target) {

        // Try to find target in container states
        if (getAllStates().contains(target)) {
            return target.getContainer();
        }
        // Ok, guess we have to search in the subStates
        List<Vertex> allStates = getAllStates();
        Vertex source = null;    // Source of the subState containing the target

        source = findOwner(target, allStates);
        if (source == null) {
            for (SubState subState : getAllRegions(getRoot())) {
                source = findOwner(target, subState.getRoot().getAllStates());
                if (source != null) {
                    break;
                }
            }
        }
        return source;
    }

    /**
     * Returns the first state in list order that has a region in which findNodeByName finds the
     * target's label, or null if there is none.
     */
    private Vertex findOwner(Vertex target, List<Vertex> allStates) {
        for (Vertex state : allStates) {
            if (state.hasRegions()) {
                for (SubState subState : state.getRegions()) {
                    if (subState.findNodeByName(target.getLabel()) != null) {
                        return state;
                    }
                }
            }
        }
        return null;
    }

    // Adjust deep history.
    public void setDeepHistory(Vertex target) throws CodegenException {
        DeepHistorySetter treeTraverser = new DeepHistorySetter();
        StateCollector traverser = new StateCollector(treeTraverser);
        traverser.collect(target);
    }

    // Clear history.
    public void clearHistory(Vertex target) throws CodegenException {
        HistoryClearer histClearer = new HistoryClearer();
        StateCollector traverser = new StateCollector(histClearer);
        traverser.collect(target);
    }

    /**
     * Searches choices first, then the root label, then tree states, and the first match wins. A
     * choice whose label equals a state's label therefore hides that state.
     */
    public Vertex getState(String targetName) {
        for (Choice choice : getChoices()) {
            if (choice.getLabel().compareTo(targetName) == 0) {
                return choice;
            }
        }
        if (Objects.equals(targetName, root.getLabel())) {
            return root;
        }
        for (Vertex state : getAllStates()) {
            if (state.getLabel().equals(targetName)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Several methods detect the top of the tree by comparing names with "root", so the root keeps
     * that name while its label becomes a random UUID.
     */
    public StateChart() {
        root = new BaseVertex("root");
        root.setLabel(UUID.randomUUID().toString());
    }

    /**
     * Depth-first pre-order over children only, without region contents. Example: root with
     * S1(S11, S12) and S2 yields S1, S11, S12, S2.
     */
    private List<Vertex> collectDescendants(Vertex aState) {
        List<Vertex> ret = new ArrayList<Vertex>();
        for (Vertex state : aState.getChildren()) {
            ret.add(state);
            if (state.isComposite()) {
                ret.addAll( collectDescendants(state));
            }
        }
        return ret;

    }
    public List<Vertex> getAllStates() {
        List<Vertex> ret = collectDescendants(getRoot());
        return ret;
    }

    /**
     * Counts non-initial entries of the label map, not vertices in the tree.
     */
    public int countStates() {
        return getVisibleStates().size();
    }

    /**
     * Builds the route from source up to the common ancestor and back down to target, leaving out
     * vertices named "root". Both vertices must be registered, because they are fetched from the
     * map by label. It returns null when the two upward paths share no name.
     */
    public List<Vertex> findPath(BaseVertex source, BaseVertex target) {
        List<Vertex> pOne = new ArrayList<Vertex>();
        List<Vertex> pTwo = new ArrayList<Vertex>();
        Vertex state1, state2;
        List<Vertex> ret = new ArrayList<Vertex>();

        // The same vertex yields a two-element list holding that state twice.
        if (source.equals(target)) {
            ret.add(states.get(source.getLabel()));
            ret.add(states.get(source.getLabel()));
            return ret;
        }
        state1 = states.get(source.getLabel());
        state2 = states.get(target.getLabel());

        // Siblings skip the path walk and give just [source, target].
        if (state1.getContainer() == state2.getContainer()) {
            ret.add(states.get(source.getLabel()));
            ret.add(states.get(target.getLabel()));
            return ret;
        }

        collectPath(states.get(source.getLabel()), pOne);
        collectPath(states.get(target.getLabel()), pTwo);

        // Compare two paths
        for (Vertex currentVertex : pOne) {
            if (currentVertex.getName().compareTo("root") != 0) {
                ret.add(currentVertex);
            }
            for(int i=0;i<pTwo.size();i++ ) {
                // Ancestors are matched by name, not identity. When the match is a named state,
                // such as S11 to S1, it is added twice, giving [S11, S1, S1].
                if (pTwo.get(i).getName().compareTo(currentVertex.getName()) == 0 ) {
                    for(int j=i;j>=0;j--) {
                        state2 = pTwo.get(j);
                        if (state2.getName().compareTo("root") != 0) {
                            ret.add(state2);
                        }
                    }
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Returns every direct child of root, including initial and unnamed ones.
     */
    public List<Vertex> getTopStates() {
        List<Vertex> states = new ArrayList<Vertex>();
        for (Vertex state : root.getChildren()) {
             states.add(state);
        }
        return states;
    }

    /**
     * Keeps only top-level children that have a name and are not initial.
     */
    public List<Vertex> getNamedTopStates() {
        List<Vertex> states = new ArrayList<Vertex>();
        for (Vertex state : root.getChildren()) {
            if (state.getName() != null) {
                if (!state.isInitial()) {
                    states.add(state);
                }
            }
        }
        return states;
    }

    /**
     * Looks just one level below the top states: true as soon as any top-level state has a child.
     */
    public boolean hasChildren() {
        for (Vertex state : root.getChildren()) {
            if (!state.getChildren().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Named non-initial children are always returned. Unnamed or initial ones are returned only
     * when showHistory is true, so a named initial child also needs that flag.
     */
    public List<Vertex> getChildren(Vertex vertex, boolean showHistory) {
        List<Vertex> subStates = new ArrayList<Vertex>();

        for (Vertex state : vertex.getChildren()) {
            if(state.getName() != null && !state.isInitial()) {
                subStates.add(state);
            } else if(showHistory) {
                subStates.add(state);
            }
        }
        return subStates;
    }


    /**
     * Iterates the label map in sorted label order and skips initial states.
     */
    public List<Vertex> getVisibleStates() {
        List<Vertex> ret = new ArrayList<Vertex>();
        Vertex currentState;

        for (@SuppressWarnings("rawtypes")
                Iterator iterator = states.keySet().iterator(); iterator.hasNext();) {
            String currentStateName = (String) iterator.next();
            currentState = states.get(currentStateName);
            if (!currentState.isInitial()) {
                ret.add(currentState);
            }
        }
        return ret;
    }

    /**
     * Breadth-first walk from the given vertex, or from root when it is null. It collects each
     * distinct region (by equals) of every vertex that has regions.
     */
    public List<SubState> getAllRegions(Vertex subStates) {
        List<SubState> orthogonals = new LinkedList<SubState>();

        LinkedList<Vertex> statesToVisit = new LinkedList<Vertex>();

        if (subStates == null) {
            subStates = getRoot();
        }
        statesToVisit.add(subStates);
        while (!statesToVisit.isEmpty()) {
            Vertex currentVertex = statesToVisit.removeFirst();
            for (Vertex subVertex : currentVertex.getChildren()) {
                statesToVisit.add(subVertex);
            }
            if (currentVertex.hasRegions()) {
                for (SubState subState : currentVertex.getRegions()) {
                    if (!orthogonals.contains(subState)) {
                        orthogonals.add(subState);
                    }
                    // Queues a PathStep built from the region and its inner root, so the walk also
                    // continues through that region's tree.
                    statesToVisit.add(new PathStep( subState, subState.getRoot().getRoot()));
                }
            }
        }
        return orthogonals;
    }

    /**
     * Returns the first region, in getAllRegions order, whose region name equals the expected
     * name, or null.
     */
    public SubState findRegion(Vertex currentState, String label) {
        List<SubState> transitions = getAllRegions(currentState);
        String regionName = null;

        for (SubState subState : transitions) {
            if (CodegenConfig.getInstance().isPrefixStateNamesWithParentName()) {
                // With parent prefixing on, the owner's name and the label are joined with no
                // separator. Example: owner "Door" and label "Open" must match region name
                // "DoorOpen".
                regionName = subState.getRegion().getName() + label;
            } else {
                regionName = label;
            }
            if (subState.getRegionName().equals(regionName)) {
                return subState;
            }
        }
        return null;    // Not found!
    }

    /**
     * Appends the vertex and then each container upward, ending with the vertex named "root".
     * Example: S11 gives [S11, S1, root]. A vertex with a null name leaves the path untouched.
     */
    public void collectPath(Vertex vertex, List<Vertex> path) {
        Vertex current = vertex;

        if (vertex.getName() == null) {
            return;
        }
        while (current.getName().compareTo("root") != 0) {
            path.add(current);
            current = current.getContainer();
        }
        path.add(current);
    }

    public boolean hasAncestorWithRegions(Vertex currentState) {
        List<Vertex> path = new ArrayList<Vertex>();

        collectPath(currentState, path);
        // Only the starting state is removed, so root stays in the list and is checked too. A lone
        // root entry is kept and tested as itself.
        if (path.size() >= 2) {
            path.remove(0);    // Exclude current.
        }
        for (Vertex state : path) {
            if (state.hasRegions()) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Every check runs before any change, so a rejected vertex is added to neither the map nor the
     * tree. On success it is both registered and attached under root.
     */
    public void addRootState(Vertex vertex) throws CodegenException {
        if (vertex == null) {
            throw new CodegenException("Internal error: Try to add root state but no state given!");
        }
        if (vertex.getLabel() == null) {
            throw new CodegenException("Internal error: Try to add root state but no id given!");
        }
        if (states.containsKey(vertex.getLabel())) {
            throw new CodegenException("Internal error: Try to add root state, but state id already used.");
        }
        states.put(vertex.getLabel(), vertex);
        root.addChild(vertex);
    }

    /**
     * Recursive pre-order print over children, with a blank line before each state.
     */
    public void printStateTree(Vertex vertex) {
        System.out.println("");
        printState(vertex);
        for (Vertex currentState : vertex.getChildren()) {
            printStateTree(currentState);
        }
    }

    /**
     * Prints only three levels below root; deeper states are not shown.
     */
    public void printTree() {
        System.out.println("");
        System.out.println("State tree:");
        for (Vertex state : root.getChildren()) {
            System.out.println("");
            printState(state);
            for (Vertex subState : state.getChildren()) {
                System.out.println("");
                printState(subState);
                for (Vertex subSubState : subState.getChildren()) {
                    System.out.println("");
                    printState(subSubState);
                }
            }
        }
    }

    /**
     * Collects each distinct, non-empty event of transitions not marked as conditions. HashSet
     * drops duplicates but leaves the print order unspecified.
     */
    public void printEvents(List<Transition> arrows) {
        Iterator<Transition> currentArrow = arrows.iterator();
        Collection<String> eventSet = new HashSet<String>();

        while (currentArrow.hasNext()) {
            Transition arrow = currentArrow.next();
            if(arrow.getEvent() != null) {
                if(arrow.getEvent().compareTo("") != 0) {
                    if(!arrow.isCondition()) {
                        eventSet.add(arrow.getEvent());
                    }
                }
            }
        }
        System.out.println("");
        System.out.println("Event list:");
        for (String text : eventSet) {
            System.out.println("\t" + text);
        }
    }

    /**
     * An initial state prints only its container's name; other states print name, label, history
     * flags and whichever actions are set.
     */
    protected void printState(Vertex state) {
        if (state.isInitial()) {
            System.out.println("\n\tInitial State (parent=" + state.getContainer().getName() + ")"
                    + "\n");
        }
        else {
            System.out.print("\t" + state.getName() + ": Id = " + state.getLabel());
            if (state.isFlat()) {
                System.out.print("  is History State\n");
            } else {
                System.out.print("\n");
            }
            if (state.isDeep()) {
                System.out.println("\t\tDeep history flag set\n");
            }
            if (state.getEntryAction() != null) {
                System.out.println("\t\tEntry: " + state.getEntryAction());
            }
            if (state.getExitAction() != null) {
                System.out.println("\t\tExit:  " + state.getExitAction());
            }
            if (state.getDoAction() != null) {
                System.out.println("\t\tDo:    " + state.getDoAction());
            }

        }
    }

    /**
     * Registers in the label map only. The caller must attach the state to the tree for tree walks
     * to find it.
     */
    public void addState(Vertex state) throws CodegenException {
        if (state == null) {
            throw new CodegenException("Internal error: Try to add state but given state is null.");
        }
        if (state.getLabel() == null) {
            throw new CodegenException("Internal error: State ("
                                       + state.getName() + ") id is null.");
        }
        // Uniqueness is checked on the label, which is the map key, although the message reports
        // the state's name.
        if (states.containsKey(state.getLabel())) {
            throw new CodegenException("M1023: State (" + state.getName()
                                       + ") name already used. State names must be unique.");
        }
        states.put(state.getLabel(), state);
    }

    /**
     * Removes only the map entry; the vertex stays in the tree.
     */
    public void removeState(Vertex state) {
        if (states.containsKey(state.getLabel())) {
            states.remove(state.getLabel());
        }
    }

    /**
     * The map key is the label, so renaming never moves the entry. An unregistered state is left
     * unchanged.
     */
    public void renameState(Vertex state, String newName) {
        if (states.containsKey(state.getLabel())) {
            state.setName(newName);
        }
    }

    /**
     * Acts only on direct children of a container named "root", removing the state from both the
     * tree and the map.
     */
    public void removeRootState(Vertex state) {
        if (state.getContainer().getName().equals("root")) {
            root.removeChild(state);
            states.remove(state.getLabel());
        }
    }

    /**
     * Builds S1(S11, S12), S2(S21, S22) and S3 under root. These vertices are keyed by name rather
     * than label, and the live map is returned.
     */
    Map<String, Vertex> createSampleTree() {
        BaseVertex subState1, subState2, subState3, subState11, subState21, subState12, subState22;

        subState1 = new BaseVertex();
        subState1.setName("S1");
        subState11 = new BaseVertex();
        subState12 = new BaseVertex();
        subState11.setName("S11");
        subState12.setName("S12");
        subState1.addChild(subState11);
        subState1.addChild(subState12);
        root.addChild(subState1);
        states.put(subState1.getName(), subState1);
        states.put(subState12.getName(), subState12);
        states.put(subState11.getName(), subState11);

         subState2 = new BaseVertex();
         subState3 = new BaseVertex();
         subState21 = new BaseVertex();
         subState22 = new BaseVertex();
         subState3.setName("S3");
         subState2.setName("S2");
         subState21.setName("S21");
         subState22.setName("S22");
         subState2.addChild(subState21);
         subState2.addChild(subState22);
         root.addChild(subState2);
         root.addChild(subState3);
         states.put(subState3.getName(), subState3);
         states.put(subState2.getName(), subState2);
         states.put(subState21.getName(), subState21);
         states.put(subState22.getName(), subState22);
        return states;
    }

    public BaseVertex getRoot() {
        return root;
    }

    public void setRoot(BaseVertex root) {
        this.root = root;
    }

    /**
     * Compares with the current root by equals, so it follows any root set through setRoot.
     */
    public boolean isRoot(Vertex state) {
        return state.equals(root);
    }

    public ExitPointList getExitPoints() {
        return exitPoints;
    }

    public void setExitPoints(ExitPointList exitPoints) {
        this.exitPoints = exitPoints;
    }

    public EntryPointList getEntryPoints() {
        return entryPoints;
    }

    public void setEntryPoints(EntryPointList entryPoints) {
        this.entryPoints = entryPoints;
    }

    /**
     * Print the state tree
     */
    public void printCompactTree() {
        // A CodegenException from the walk is reported on standard error and not rethrown.
        TreePrinter treePrinter = new TreePrinter();
        StateCollector compactPrinter = new StateCollector(treePrinter);
        try {
            compactPrinter.collect(root);
        } catch (CodegenException e) {
            System.err.println("Exception in printTree2");
        }
    }

    /**
     * Visiting the vertex without a container, the root, first prints every choice's name. Every
     * vertex is then printed through printState.
     */
    class TreePrinter implements StateVisitor {
        @Override
        public boolean visitState( Vertex fromState) throws CodegenException {
            if (fromState.getContainer() == null) {
                for(Choice choice : getChoices()) {
                    System.out.println("\t" + choice.getName() + "\n");
                }
            }
            printState(fromState);
            return true;
        }
    }

    //  The following class takes care of setting deep history
    //
    private class DeepHistorySetter implements StateVisitor {
         @Override
         public boolean visitState(Vertex vertex) throws CodegenException {
             // Don't save "fake" initial state as history
             if (vertex.isInitial()) {
                 return false;
             }
             Vertex container = vertex.getContainer();
             if (container == null) {
                 return false;
             }
             // findTarget returns root again for a top-level state of the main tree. For a vertex
             // in a region's tree, it returns the state that owns the region.
             if(container.getName().equals("root")) {    // True for top level states
                 container = findTarget(vertex);    // Find parent state containing target
             }
             // Under a deep container, every non-initial child is marked, and so is the root
             // vertex inside each of the container's regions.
             if(container.isDeep()) {
                 for(Vertex state : container.getChildren()) {
                     if(state.isInitial()) {
                         continue;
                     }
                     state.setDeep();
                     state.setFlat();
                     if (CodegenConfig.getInstance().isSilent()) {
                         System.out.println("Set deep history flag in state: " + state);
                     }
                 }
                 if(container.hasRegions()) {
                     for(SubState subState : container.getRegions()) {
                         subState.getRoot().getRoot().setDeep();
                         subState.getRoot().getRoot().setFlat();
                         if (CodegenConfig.getInstance().isSilent()) {
                             System.out.println("Set deep history flag in state: " + vertex);
                         }
                     }
                 }
             } else if(vertex.getContainer().isDeep()) {
                 for(Vertex state : vertex.getContainer().getChildren()) {
                     state.setDeep();
                     state.setFlat();
                     if (CodegenConfig.getInstance().isSilent()) {
                         System.out.println("Set deep history flag in state: " + state);
                     }
                 }
             }
             return false;
         }
    }

 //  The following class takes care of clearing history
 //
 private class HistoryClearer implements StateVisitor {
     @Override
     public boolean visitState(Vertex vertex) throws CodegenException {
         // Don't clear the "fake" initial state
         if (vertex.isInitial()) {
             return false;
         }
         Vertex container = vertex.getContainer();
         if (container == null) {
             return false;
         }
         if(container.getName().equals("root")) {    // True for top level states
             container = findTarget(vertex);    // Find parent state containing target
         }
         // Clears the container, its non-initial children and the root vertex of each of its
         // regions.
         if(container.isDeep()) {
             container.setHistory(Vertex.HistoryType.NO);        // Clear top level state
             for(Vertex state : container.getChildren()) {
                 if(state.isInitial()) {
                     continue;
                 }
                 state.setHistory(Vertex.HistoryType.NO);
                 if (CodegenConfig.getInstance().isSilent()) {
                     System.out.println("Clear history flag in state: " + state);
                 }
             }
             if(container.hasRegions()) {
                 for(SubState subState : container.getRegions()) {
                     subState.getRoot().getRoot().setHistory(Vertex.HistoryType.NO);
                     if (CodegenConfig.getInstance().isSilent()) {
                         System.out.println("Clear history flag in state: " + vertex);
                     }
                 }
             }
         } else if(vertex.getContainer().isDeep()) {
             vertex.getContainer().setHistory(Vertex.HistoryType.NO);                        // Clear parent state
             for(Vertex state : vertex.getContainer().getChildren()) {
                 state.setHistory(Vertex.HistoryType.NO);                        // Clear sibling states
                 if (CodegenConfig.getInstance().isSilent()) {
                     System.out.println("Clear history flag in state: " + state);
                 }
             }
         }
         return false;
     }
 }

}
