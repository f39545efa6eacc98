package activity.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data structure encoding steps for a description. 
 * The descriptions are intended to be added to an action node.
 */
public class StepListNode extends AbstractNode {
	
	
	/**
	 *  Single step to be performed
	 */
	public class Step{
		/** Title of step */
		public String label = "";
		/** Description of step */
		public String description = "";
		/** Anchor for referencing step from other steps */
		public String anchor = "";
		
		/**
		 * These setters ignore null. The list methods below write the fields directly and bypass
		 * this check.
		 */
		public void setLabel(String label){
			 if (label == null)
				 return;
			 this.label = label;
		}
		public void setDescription(String description){
			 if (description == null)
				 return;
			 this.description = description;
		}
			
	}
	private List<Step> steps = new ArrayList<Step>();
	
	
	
	public StepListNode(String nid, Activity act) {
		this.nodeId = nid;
		this.activity = act;
	}
	
	
	public List<Step> getSteps(){
		return steps;
	}
	
	
	/**
	 * Inserts at index 0 and shifts every existing step back by one.
	 */
	public void prependStep(String  label, String description, String anchor,
			String nextAnchor){
		// create new step
		Step step = this.new Step();
		
		//initialize properties
		step.label = label;
		step.description = description;
		step.anchor = anchor;
		
		// add step to beginning of list
		steps.add(0, step);
	}
	
	/**
	 * Places the step right after the first step whose anchor equals afterAnchor. If no anchor
	 * matches, the step is not added at all.
	 */
	public void insertStepAfter(String  label, String description, String anchor,
			String afterAnchor){
		// create new step
		Step step = this.new Step();
		
		//initialize properties
		step.label = label;
		step.description = description;
		step.anchor = anchor;

		//find position to add the new step
		Iterator<Step> stepsIter = steps.iterator();
		while(stepsIter.hasNext()){
			Step currStep = stepsIter.next();
			if(currStep.anchor.equals(afterAnchor)){
				//found position
				int index = steps.indexOf(currStep);
				// The loop breaks right after this insert and never advances the iterator, which
				// keeps it from throwing ConcurrentModificationException.
				steps.add(index+1,step);
				break;
			}
			
		}
		
	}
	
	public void appendStep(String  label, String description, String anchor,
			String nextAnchor){
		// create new step
		Step step = this.new Step();
		
		//initialize properties
		step.label = label;
		step.description = description;
		step.anchor = anchor;
		
		// add step to list
		steps.add(step);
	}
	
	/**
	 * Step lists impose no edge constraints, so validation always passes.
	 */
	public void validate() throws Exception {
		
		return;
	}

}
