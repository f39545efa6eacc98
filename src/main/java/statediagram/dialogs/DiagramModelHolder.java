/*
 * Wraps one DiagramModel, set with setModel, and locates which model or sub-state owns a given
 * transition, node, region or choice. findElement uses the model without a null check, so setModel
 * must be called first; hasElements does check for null.
 */
package statediagram.dialogs;

import java.io.Serializable;

/**
 * Holds a diagram model and looks up its elements by id or name.
 */
public class DiagramModelHolder implements Serializable {
   
	private static final long serialVersionUID = 23423424L;
	private statediagram.model.DiagramModel model = null;

    public DiagramModelHolder() {

    }

    public void setModel(statediagram.model.DiagramModel l) {
        model = l;
    }

    public statediagram.model.DiagramModel getModel() {
        return model;
    }

    /**
     * Find the model or sub-state that contains the element with the given id/name.
     */
    public statediagram.model.DiagramModel findElement(String s) {
    	// The checks run in a fixed order and the first match wins: transitions of the top model,
    	// transitions of each sub-state by id, nodes by name (top model first, then sub-states),
    	// sub-state region ids, and choices. A string that matches at several levels therefore
    	// resolves to the earliest one.
    	if( model.getTransitions().findTransition(s) != null)
    		return model;
    	
    	for( statediagram.model.SubState e : model.getStates() ) {
            if( e.getTransitions().findTransitionById(s) != null) {
                return e;
            }
        }
    	
    	if( model.findNodeByName( s ) != null) {
            return model;
        }
    	
    	for( statediagram.model.SubState e : model.getStates()) {
    		if( e.findNodeByName(s) != null)
    			return e;
    	}
    	
    	for( statediagram.model.SubState e : model.getStates() ) {
            if( e.getRegionId().equals(s)) {
                return e;
            }
        }
    	
    	if( model.findChoice( s )!= null) {
            return model;
        }
    	for( statediagram.model.SubState e : model.getStates() ) {
            if( e.findChoice(s) != null) {
                return e;
            }
        }
    	
		// A miss is logged only in verbose mode; otherwise the caller just gets null.
		if( codegen.CodegenConfig.getInstance().isVerbose() )
			System.out.println("---> Search model for id=" + s + " failed");
		
    	return null;
    }

    /**
     * False both when no model is set and when the model has no states.
     */
    public boolean hasElements() {
        if( model != null )
        return !model.getStates().isEmpty();
        return false;
    }
}
