/*
 * Wraps one transition with the chart it belongs to and builds its display text. getLabel joins
 * the event label and the action. toString joins the event label and the source and target names
 * looked up in the chart.
 */
package statediagram.simulator;

import statediagram.model.DiagramModel;
import statediagram.model.Transition;

/**
 * A transition together with its chart, providing the labels used for
 * display.
 */
public class EventNode {

    public Transition     transition;
    private DiagramModel  chart;

    public EventNode(Transition transition, DiagramModel chart) {
        this.transition = transition;
        this.chart = chart;
    }

    public boolean isInternalTransition(){
        return this.transition.isInner();
    }
    /**
     * @return Returns the label.
     */
    public String getLabel() {
        String s = getEventLabel();
        String action = transition.getAction();
        // The action is appended only when it is non-null and non-empty. For event "go" with
        // action "x=1", the result is "go / x=1".
        if ((action != null) && (action.length() > 0)) {
            s = s + " / " + action;
        }
        return s;
    }

    private String getEventLabel() {
        String label;
        String guard = transition.getGuard();
        // A null guard and an empty guard both give the bare event. A non-empty guard adds the
        // guard in brackets plus a colon and a newline, so event "go" with guard "ok" gives
        // "go[ok]:\n".
        if (guard != null) {
            if (guard.length() == 0)
                label = transition.getEvent();
            else
                label = transition.getEvent() + "[" + guard + "]:\n";
        } else
            label = transition.getEvent();
        return label;
    }

    @Override
    public String toString() {
        String label = getEventLabel();
        String sourceText = "";
        String targetText = "";
        // If either name lookup throws, including when the lookup result is null, only the event
        // label is returned.
        try {
            sourceText = chart.findAnyNodeByName(transition.getSource()).getName();
        } catch (Exception e) {
            return label;
        }

        try {
            targetText = chart.findAnyNodeByName(transition.getTargetId()).getName();
        } catch (Exception e) {
            return label;
        }

        return label + "(" + sourceText + "->" + targetText + ")";
    }

}
