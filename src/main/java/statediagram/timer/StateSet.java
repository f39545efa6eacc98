/*
 * Holds a set of vertices that is compared by content: two StateSets are equal when they are the
 * same class, have the same size, and every vertex of one is in the other. The copy constructor
 * copies into a new HashSet, while getStates and iterator expose the live set, so changes made
 * through them alter this object.
 */
package statediagram.timer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import statediagram.model.Vertex;

public class StateSet implements Iterable<Vertex> {

    private Set<Vertex> states = null;

    public StateSet() {
        states = new HashSet<Vertex>();
    }

    public StateSet(StateSet newStates) {
        states = new HashSet<Vertex>();
        for (Vertex v : newStates.states) {
            states.add(v);
        }
    }

    public void addState(Vertex step) {
        states.add(step);
    }

    public void clear() {
        states.clear();
    }

    public Set<Vertex> getStates() {
        return states;
    }

    public void removeState(Vertex step) {
        states.remove(step);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (Iterator<Vertex> iter = states.iterator(); iter.hasNext(); ) {
            buffer.append(iter.next().toString());
            if (iter.hasNext()) {
                buffer.append(" ");
            }
        }
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((states == null) ? 0 : states.hashCode());
        return result;
    }

    /**
     * Equal sizes plus containment of every vertex of the other imply the sets match, because a
     * set holds no duplicates; the loop keeps going after a miss, but the result stays false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        boolean flag = true;
        StateSet other = (StateSet) obj;


        if (other.getStates().size() != states.size())
            return false;


        for (Vertex v : other.getStates()) {
            if (states.contains(v) == false)
                flag = false;
        }
        return flag;
    }

    @Override
    public Iterator<Vertex> iterator() {
        return states.iterator();
    }


}
