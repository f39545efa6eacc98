package statediagram.analysis;

import statediagram.timer.StateSet;

/**
 * A tuple representing a triggering source state to a destination state.
 *
 */
public class TransitionPair {

    private StateSet target;
    private StateSet source;
    private String trigger;

    /**
     * Constructor
     * @param source source state set
     * @param target target state set
     * @param trigger trigger name
     */
    TransitionPair(StateSet source, StateSet target, String trigger) {
        super();
        this.source = source;
        this.target = target;
        this.trigger = trigger;
    }

    /**
     * Copy constructor
     * @param tp pair to copy
     */
    public TransitionPair(final TransitionPair tp) {
        super();
        // The copy shares the same StateSet and trigger objects with the original.
        this.source = tp.source;
        this.target = tp.target;
        this.trigger = tp.trigger;
    }

    /**
     * @return source name
     */
    public String getSourceName() {
        return this.source.toString();
    }

    /**
     * @return source
     */
    public StateSet getSource() {
        return this.source;
    }

    /**
     * @return target
     */
    public StateSet getTarget() {
        return this.target;
    }

    /**
     * @return target name
     */
    public String getTargetName() {
        return this.target.toString();
    }

    /**
     * @return trigger
     */
    public String getTrigger() {
        // The trigger must be non-null, or this throws a NullPointerException.
        return this.trigger.toString();
    }
} // TransitionPair
