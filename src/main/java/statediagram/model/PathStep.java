/*
 * Wraps another vertex so it can appear inside a sub-machine. Its name is the SubState's region
 * name and its container is the SubState's region, while structure, actions, history, triggers and
 * comments are read from and written to the delegate. Note and title are stored on the wrapper
 * instead, so setting them does not change the delegate.
 */
package statediagram.model;

import java.util.List;

/**
 * Vertex that delegates to another vertex but takes its name and container
 * from a sub-machine state. Note, title and their checks are kept locally.
 */
public class PathStep implements Vertex {

    /**
     * Every forwarding method calls through this field, so it must be non-null for the wrapper to
     * be used.
     */
    Vertex delegate = null;
    /**
     * Supplies the name and container that this wrapper reports in place of the delegate's own.
     */
    SubState state = null;
    /**
     * Holds the note text; it starts empty, so hasNote is false until setNote gives it a non-empty
     * value.
     */
    String label = "";
    /**
     * Title text, kept on the wrapper and null until setTitle is called.
     */
    private String alias;

    public PathStep(SubState state, Vertex delegate) {
        this.delegate = delegate;
        this.state = state;
    }

    /**
     * Maps the history type onto the delegate's setters: DEEP calls setDeep, FLAT calls setFlat,
     * and any other value, null included, clears the history.
     */
    @Override
    public void setHistory(HistoryType history) {
        if (history == HistoryType.DEEP)
            setDeep();
        else if (history == HistoryType.FLAT)
            setFlat();
        else
            clearHistory();

    }

    @Override
    public HistoryType getHistory() {
        // Deep is tested first, so if the delegate reports both deep and flat, DEEP is returned.
        if (isDeep())
            return HistoryType.DEEP;
        if (isFlat())
            return HistoryType.FLAT;
        return HistoryType.NO;
    }

    @Override
    public boolean isComposite() {
        return delegate.isComposite();
    }

    @Override
    public boolean isFlat() {
        return delegate.isFlat();
    }

    /**
     * setName writes to the delegate, but this getter reads the region name, so renaming never
     * changes what getName returns.
     */
    @Override
    public String getName() {
        return state.getRegionName();
    }

    @Override
    public List<Vertex> getChildren() {
        return delegate.getChildren();
    }

    @Override
    public boolean isDeep() {
        return delegate.isDeep();
    }

    /**
     * The delegate's container is ignored here, while setContainer still changes the delegate.
     */
    @Override
    public BaseVertex getContainer() {
        return state.getRegion();
    }

    @Override
    public boolean isInitial() {
        return delegate.isInitial();
    }

    /**
     * The label comes from the delegate, so transitions are matched against the delegate's label
     * even when reached through this wrapper.
     */
    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    @Override
    public boolean hasRegions() {
        return delegate.hasRegions();
    }

    @Override
    public StateList getRegions() {
        return delegate.getRegions();
    }

    @Override
    public String getExitAction() {
        return delegate.getExitAction();
    }

    @Override
    public String getEntryAction() {
        return delegate.getEntryAction();
    }

    @Override
    public String getDoAction() {
        return delegate.getDoAction();
    }

    @Override
    public void addDoAction(String action) {
        delegate.addDoAction(action);
    }

    @Override
    public void addExitAction(String action) {
        delegate.addExitAction(action);
    }

    @Override
    public void addEntryAction(String action) {
        delegate.addEntryAction(action);
    }

    @Override
    public String getTrigger() {
        return delegate.getTrigger();
    }

    @Override
    public void addTrigger(String trigger) {
        delegate.addTrigger(trigger);
    }

    @Override
    public boolean isFinal() {
        return delegate.isFinal();
    }

    @Override
    public void setFlat() {
        delegate.setFlat();
    }

    @Override
    public boolean hasEntryAction() {
        return delegate.hasEntryAction();
    }

    @Override
    public boolean hasExitAction() {
        return delegate.hasExitAction();
    }

    @Override
    public boolean hasDoAction() {
        return delegate.hasDoAction();
    }

    @Override
    public boolean hasComment() {
        return delegate.hasComment();
    }

    @Override
    public String getComment() {
        return delegate.getComment();
    }

    @Override
    public String getQualifiedName() {
        return delegate.getQualifiedName();
    }

    @Override
    public void setNote(String note) {
        label = note;
    }

    @Override
    public String getNote() {
        return label;
    }

    @Override
    public boolean hasNote() {
        return !label.isEmpty();
    }

    @Override
    public void setComment(String comment) {
        delegate.setComment(comment);
    }

    @Override
    public void setDeep() {
        delegate.setDeep();
    }

    @Override
    public void clearDoAction() {
        delegate.clearDoAction();
    }

    @Override
    public void clearChildren() {
        delegate.clearChildren();
    }

    @Override
    public void clearEntryAction() {
        delegate.clearEntryAction();
    }

    @Override
    public boolean hasTrigger() {
        return delegate.hasTrigger();
    }

    @Override
    public void clearExitAction() {
        delegate.clearExitAction();
    }

    @Override
    public void clearHistory() {
        delegate.clearHistory();
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public void addChild(Vertex child) {
        delegate.addChild(child);
    }

    @Override
    public void setContainer(Vertex parent) {
        delegate.setContainer(parent);
    }

    @Override
    public void removeChild(Vertex child) {
        delegate.removeChild(child);
    }

    @Override
    public void setTitle(String alias2) {
        this.alias = alias2;
    }

    @Override
    public String getTitle() {
        return alias;
    }

    @Override
    public boolean hasTitle() {
        return alias != null && !alias.isEmpty();
    }
}
