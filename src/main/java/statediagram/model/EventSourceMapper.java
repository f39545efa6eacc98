/*
 * Groups transitions by trigger event, collecting for each event the set of names of the states
 * those transitions leave.
 */
package statediagram.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventSourceMapper {

    /**
     * Transitions whose event is null or blank are dropped, so the map has only real event names;
     * when ignoreActivities is false, active transitions are kept like any other.
     */
    public Map<String, Set<String>> sourceStatesByEvent(DiagramModel model, boolean ignoreActivities) {
        Map<String, Set<String>> result = new HashMap<>();
        for (Transition t : model.getAllTransitions()) {
            // Skip active transitions if requested
            if (t.isActive() && ignoreActivities) {
                continue;
            }
            String event = t.getEvent();
            if (event == null || event.isBlank()) {
                continue;
            }
            Set<String> set = null;
            if (result.containsKey(event)) {
                set = result.get(event);
            } else {
                set = new HashSet<>();
            }
            Vertex state = model.findAnyNodeByName(t.getSourceRef());
            // A source reference that resolves to no node is recorded as "unknown"; since the
            // value is a HashSet, two transitions on one event from the same state add that name
            // only once.
            set.add(state != null ? state.getName() : "unknown");
            result.put(event, set);
        }
        return result;
    }
}
