/*
 * Choice vertex that uses its inherited incoming list as its actions and its outgoing list as the
 * keys of its transitions. orderedEvents turns those keys into an order sorted by each
 * transition's guard text, with an "else" guard placed last.
 */
package statediagram.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Choice extends PointBase {

    public Choice() {
    }

    private static final long serialVersionUID = 1L;

    /**
     * Returns the inherited incoming list itself rather than a copy, so a caller that edits it
     * changes this choice's actions.
     */
    public List<String> getActions() {
        return incoming;
    }

    /**
     * Replaces the whole outgoing key list; passing an empty list leaves the choice with no
     * transitions to order.
     */
    public void setEvents(List<String> events) {
        this.outgoing.clear();
        this.outgoing.addAll(events);
    }

    public void clearEvents() {
        outgoing.clear();
    }

    public void clearActions() {
        incoming.clear();
    }
    public void setAction(String action) {
        this.incoming.clear();
        this.incoming.add(action);
    }

    public void setActions(List<String> actions) {
        this.incoming.clear();
        this.incoming.addAll(actions);
    }

    /**
     * Looks up each outgoing key's transition in the model and sorts the keys by guard text.
     * Example: keys t1, t2, t3 with guards "b>1", "a<0", "else" give [t2, t1, t3].
     */
    public List<String> orderedEvents(DiagramModel model) {
        TreeMap<String, String> prios = new TreeMap<String, String>();
        List<String> finalOrdered = new ArrayList<String>();
        for (String key : outgoing) {           // Insert guards alphabetically
            // The guard is the map key, so when two transitions share a guard only the one later
            // in outgoing survives.
            prios.put(model.getTransitions().findTransition(key).getGuard(), key);
        }
        List<String> priosCpy;
        if (prios.containsKey("else")) {        // Make "else" always last
            String value = prios.get("else");
            prios.remove("else");
            priosCpy = new ArrayList<String>(prios.values());
            priosCpy.add(value);
        } else {                                // No "else", just take the contents in the already ordered map
            priosCpy = new ArrayList<String>(prios.values());
        }
        return priosCpy;
    }



}
