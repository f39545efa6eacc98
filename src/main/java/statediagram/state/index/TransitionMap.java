/*
 * Indexes transitions by event name, one list per event, with keys kept in sorted order because
 * the backing map is a TreeMap.
 */
package statediagram.state.index;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import statediagram.model.Transition;

public class TransitionMap {

    private Map<String, ArrayList<Transition>> transitions = new TreeMap<>();

    /**
     * Copies each list into a new ArrayList, so adding to this index never grows the caller's
     * lists; the Transition objects themselves are shared.
     */
    public TransitionMap(Map<String, ArrayList<Transition>> srcMap) {
        for (String key : srcMap.keySet()) {
            ArrayList<Transition> srcList = srcMap.get(key);
            ArrayList<Transition> destList = new ArrayList<>();
            for (Transition trans : srcList) {
                destList.add(trans);
            }
            this.transitions.put(key, destList);
        }
    }

    public TransitionMap() {

    }

    public Map<String, ArrayList<Transition>> getTransitionMap() {
        return transitions;
    }

    /**
     * Appends in call order, so two transitions with event "go" end up in one list in the order
     * they were added.
     */
    public void addTransition(Transition trans) {
        ArrayList<Transition> list;
        String event = trans.getEvent();
        if (transitions.containsKey(event)) {
            list = transitions.get(trans.getEvent());
        } else {
            list = new ArrayList<>();
            transitions.put(trans.getEvent(), list);
        }
        list.add(trans);
    }

    /**
     * Returns null, not an empty list, for an event that has no transitions.
     */
    public ArrayList<Transition> getTransitionsFor(String event) {
        return transitions.get(event);
    }

    public Set<String> getKeys() {
        return transitions.keySet();
    }

}
