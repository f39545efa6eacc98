/*
 * Builds a table of distinct event keys from a list of transitions and pairs each key with the
 * first transition that produced it. The index lookups then turn a plain event, a guarded event or
 * a pair of transitions back into a position in that table. When a lookup finds nothing it prints
 * diagnostics and returns -1. buildEventMap must run before any lookup or count, because until
 * then the table is empty and the transitions list is null.
 */
package statediagram.simulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import statediagram.model.Transition;

public class PathSimulator {

    /**
     * Holds the list exactly as passed to buildEventMap, so getTransitionCount throws
     * NullPointerException if it is called before buildEventMap.
     */
    private List<Transition>   transitions;
    /**
     * This list and eventTransitions run in parallel: the same index gives a key and the
     * transition it first came from.
     */
    private List<String>       eventNames         = new ArrayList<String>();
    private List<Transition> eventTransitions   = new ArrayList<Transition>();

    /**
     * unique transition list gets initialized per-guard
     * @param transitions
     */
    public void buildEventMap(List<Transition> transitions) {
        this.transitions = transitions;
        // Calling this again appends to the existing table instead of replacing it.
        for (Iterator<Transition> i = transitions.iterator(); i.hasNext();) {
            Transition transition = i.next();
            String guard = transition.getGuard();
            String named = transition.getEvent();
            // Transitions with a null event are left out of the table.
            if (named != null) {
                if ((guard != null) && (guard.length() != 0))
                    named += "[" + guard + "]:\n";
                // Only the first transition with a given key is stored. Two transitions on event
                // "go" from different states give a single entry.
                if (!eventNames.contains(named)) {
                    this.eventNames.add(named);
                    this.eventTransitions.add(transition);
                }
            }
        }
    }

    public int indexOfEvent(String event) {
        // Callers must handle -1, which is returned after the diagnostics are printed.
        int i = eventNames.indexOf(event);
        if (i == -1) {
            System.out.println("Internal error: retVal in getRefFromTransition = -1 \n");
            System.out.println("Event map is:" + eventNames + "\n\n\n\n");
            System.out.println("Req. transition was " + event);
        }
        return i;
    }

    public int indexOfGuardedEvent(Transition t, String guard) {
        int i;
        // The key searched here is "event[guard]" with no trailing colon or newline.
        if ((guard != null) && (guard.length() != 0))
            i = eventNames.indexOf(t.getEvent() + "[" + guard + "]");
        else
            i = eventNames.indexOf(t.getEvent());
        if (i == -1) {
            System.out.println("Internal error: retVal in getRefFromTransition = -1 \n");
            System.out.println("Event map is:" + eventNames + "\n\n\n\n");
            System.out.println("Req. transition was " + t + " Guard was " + guard);
        }
        return i;
    }

    public int indexOfTransitionPair(Transition t, Transition g) {
        int i;
        // With no second transition the plain event is looked up; otherwise the second
        // transition's guard is put in brackets after the first transition's event.
        if (g == null) {
            i = eventNames.indexOf(t.getEvent());
        }
        else
            i = eventNames.indexOf(t.getEvent() + "[" + g.getGuard() + "]");
        if (i == -1) {
            System.out.println("Internal error: retVal in getRefFromTransition = -1 \n");
            System.out.println("First transition was " + t + " Second transition was " + g);
        }
        return i;
    }

    public List<String> getEventNames() {
		return eventNames;
	}

	public List<Transition> getEventTransitions() {
		return eventTransitions;
	}

	public List<Transition> getTransitions() {
		return transitions;
	}

	public int getTransitionCount() {
		return transitions.size();
	}

	public int getEventCount(){
        return eventNames.size();
    }

    public String getEventName(int idx){
        return eventNames.get(idx);
    }

    public Transition getEventTransition(int idx){
        return eventTransitions.get(idx);
    }

    @Override
    public String toString(){
        // Every name is followed by a comma, the last one included; an empty table gives "".
        String text ="";
        for (Iterator<String> i = eventNames.iterator();i.hasNext();)
        {
            text += i.next()+",";
        }
        return text;
    }

}
