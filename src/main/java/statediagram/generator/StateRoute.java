package statediagram.generator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;

/*
 *
 * Route of the states from the source to the target of a transition.
 *
 * If source is an ancestor or descendant of target, then order is easy; otherwise you have to sort the route in the sequence in which states
 * will appear from source to destination.
 *
 */
public class StateRoute implements Iterator<Vertex>, Iterable<Vertex> {

    /**
     * Ordered vertices of the route; null when no common ancestor was found.
     */
    private List<Vertex> states;
    /**
     * Starts before the first element; next() moves it to 0.
     */
    private int index = -1;
    private Vertex target;
    /**
     * Position of target within states, set by findRoute.
     */
    private int targetIndex;
    private boolean reached = false;

    /**
     * Throws if the route is empty.
     */
    Vertex getFirstState() {
        return states.get(0);
    }

    Vertex getLastState() {
        int index = states.size();
        return states.get(index - 1);
    }

    Vertex getStateAt(int index) throws IndexOutOfBoundsException {
        return states.get(index);
    }

    int size() {
        return states.size();
    }

    /**
     * The source and target states are searched for in the tree and the route between them composed of the superstates
     * closer to the root.
     *
     * @param trans
     */
    public StateRoute(Transition trans, DiagramModel model) {
        // Source and target are looked up by name, so unknown names give vertices this class does
        // not check.
        Vertex source = model.findNodeByName(trans.getSource());
        Vertex target = model.findNodeByName(trans.getTargetId());
        states = findRoute(source, target);
    }

    @Override
    public String toString() {
        return states.toString();
    }

    /**
     * Adds the vertex and each container up to and including the vertex named "root"; a chain that
     * never reaches it keeps going.
     */
    private void collectAncestors(Vertex region, List<Vertex> list) {
        Vertex subState = region;
        while (subState.getName().compareTo("root") != 0) {
            list.add(subState);
            subState = subState.getContainer();
        }
        list.add(subState);
    }

    private void traverseStates(Stack<Vertex> vertstack, List<Vertex> blacklist, String text1, String text2) {
        while (!vertstack.empty()) {
            Vertex state = vertstack.pop();
            System.out.println(state.getName());
            for (Vertex child : state.getChildren()) {
                vertstack.push(child);
            }
            traverseStates(vertstack, blacklist, text1, text2);
        }
    }

    /**
     * If originState is an ancestor of targetState then returns true
     */
    private boolean isAncestorOf(Vertex originState, Vertex targetState) {
        List<Vertex> ancestors = new ArrayList<>();
        if (originState == targetState) return false;
        Vertex curr = targetState.getContainer();
        // The ancestor list includes the container itself, so a direct parent counts as an
        // ancestor.
        collectAncestors(curr, ancestors);
        if (ancestors.contains(originState)) return true;
        return false;
    }

    /**
     * Return true when originState is a descendant of targetState.
     */
    private boolean isDescendantOf(Vertex originState, Vertex targetState) {
        List<Vertex> ancestors = new ArrayList<>();
        // The list includes the origin itself, hence the equality check first.
        if (originState.equals(targetState)) return false;
        collectAncestors(originState, ancestors);
        if (ancestors.contains(targetState)) return true;
        return false;
    }

    /**
     * Return true if originState and targetState are the same state
     */
    private boolean isSameState(Vertex originState, Vertex targetState) {
        if (originState.equals(targetState)) return true;
        return false;
    }

    /**
     * Computes the route between source and target states of a transition.
     */
    private List<Vertex> findRoute(Vertex source, Vertex target) {
        List<Vertex> sourcesList = new ArrayList<>();
        List<Vertex> targetList = new ArrayList<>();
        List<Vertex> route = new ArrayList<>();
        try {
            boolean ancestor = isAncestorOf(source, target);
            boolean descendant = isDescendantOf(source, target);
            boolean sameState = isSameState(source, target);
            // In the nested or same-state case the state below the match is added as well.
            // Example: source A, target A.B gives sources [A, root] and targets [B, A, root]. A
            // matches index 1, B is added, then j=0 adds B again, giving [A, B, B].
            if (descendant || ancestor || sameState) {
                collectAncestors(source, sourcesList);
                collectAncestors(target, targetList);
                // the ancestors of the target are in targetList, move until we get a match in the ancestor list of source
                for (Vertex o : sourcesList) {
                    route.add(o);
                    for (int i = 0; i < targetList.size(); i++) {
                        if (targetList.get(i).getName().compareTo(o.getName()) == 0) {
                            // Stepping past the match can pass the list end, which the catch below
                            // turns into a null route.
                            i++; // also add the child below the matching state
                            route.add(targetList.get(i));
                            this.target = targetList.get(i);
                            // add all the ancestors from what we have left!
                            for (int j = i - 1; j >= 0; j--) {
                                route.add(targetList.get(j));
                            }
                            // indexOf returns the first occurrence, so a repeated target gives its
                            // earlier position.
                            targetIndex = route.indexOf(this.target);
                            return route;
                        }
                    }
                }
            } else {
                // Route for siblings or cousins. Example: source A.X, target A.Y gives sources [X,
                // A, root] and targets [Y, A, root]. The match is at A, then Y is added, giving
                // [X, A, Y].
                collectAncestors(source, sourcesList);
                collectAncestors(target, targetList);
                // the ancestors of the target are in targetList, move until we get a match in the ancestor list of source
                for (Vertex o : sourcesList) {
                    route.add(o);
                    for (int i = 0; i < targetList.size(); i++) {
                        if (targetList.get(i).getName().compareTo(o.getName()) == 0) {
                            // Here the target field is the common ancestor, not the transition's
                            // target vertex.
                            this.target = targetList.get(i);
                            // add all the ancestors from what we have left!
                            for (int j = i - 1; j >= 0; j--) {
                                route.add(targetList.get(j));
                            }
                            targetIndex = route.indexOf(this.target);
                            return route;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            System.out.println("Internal error during searching the route between source state and target state of transition. " +
                    "Please submit a bug report.");
            return null;
        }
        // Reached only when the two ancestor chains share no name.
        return null;
    }

    public boolean isAtLast() {
        if (index == states.size() - 1) return true;
        return false;
    }

    public boolean isAtFirst() {
        if (index == 0) return true;
        return false;
    }

    /**
     * Once true it stays true, even after later moves of the index.
     */
    public boolean hasReachedTarget() {
        if (!reached) {
            // Throws if called before the first next(), since index is still -1.
            if (states.get(index).equals(target)) reached = true;
        }
        return reached;
    }

    public boolean isAtTarget() {
        if (index != targetIndex) {
            return false;
        } else {
            return true;
        }
    }

    public Vertex getTarget() {
        return target;
    }

    /**
     * Implementation of the Iterator interface follows.
     */
    @Override
    public Iterator<Vertex> iterator() {
        // Returns this same iterator, so the route can be walked only once.
        return this;
    }

    @Override
    public boolean hasNext() {
        if (index + 1 < states.size()) {
            return true;
        }
        return false;
    }

    @Override
    public Vertex next() {
        if (!hasNext()) throw new NoSuchElementException("No more elements");
        return states.get(++index);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported");
    }

}
