/*
 * Builds a flat tree model with one child per distinct event of a transition list, each wrapping
 * the transition and diagram model in an EventNode. The constructor stores the list, buildModel
 * walks it, and rebuild swaps in a new list and clears the seen keys before building again.
 */
package statediagram.model.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.simulator.EventNode;

public class EventTreeBuilder {

    DefaultTreeModel treeModel;
    List<Transition> events;
    /**
     * Keys already placed in the tree; buildModel does not clear it, so only rebuild starts from
     * an empty set.
     */
    List<String> seenKeys = new ArrayList<String>();
    DiagramModel stateMachine;

    public DefaultTreeModel buildModel() {

        final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Events");
        treeModel = new DefaultTreeModel(rootNode);
        final Iterator<Transition> iterator = events.iterator();
        while (iterator.hasNext()) {
            final Transition trans = iterator.next();
            String guard = trans.getGuard();
            String eventName = trans.getEvent();
            if (eventName == null) {
                continue;
            }
            String eventKey = eventName;
            // Guarded events get a distinct key: event go with guard x>1 keys as go[x>1]: followed
            // by a newline, unguarded go keys as go, so only the first transition per event and
            // guard is shown.
            if (guard != null && (guard.length() != 0)) {
                eventKey += "[" + guard + "]:\n";
            }

            if (!seenKeys.contains(eventKey)) {
                seenKeys.add(eventKey);
            } else {
                continue;
            }

            final DefaultMutableTreeNode solveNode = new DefaultMutableTreeNode(new EventNode(
                    trans, stateMachine));
            rootNode.add(solveNode);
        }
        return treeModel;
    }

    public EventTreeBuilder(final List<Transition> e, final DiagramModel dpnl) {
        events = e;
        stateMachine = dpnl;
    }

    public DefaultTreeModel rebuild(List<Transition> enabledEvents) {
        this.events = enabledEvents;
        seenKeys.clear();
        return buildModel();
    }

}
