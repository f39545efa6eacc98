package activity.model;

/*
 * Class representing an action node in an activity
 * */
public class ActionNode extends Node {

	private String actionText = null;

	/**
	 * ActionMerger sets this on synthesized nodes. Merging then uses the node's description
	 * instead of its name.
	 */
	private boolean effectful = false;
	
	public ActionNode(String nid, Activity act) {
		this.nodeId = nid;
		this.activity = act;
	}

	public String getActionText() {
		return this.actionText;
	}

	public boolean hasActionText() {
		if (actionText != null)
			return true;
		else
			return false;
	}

	/**
	 * Every appended piece ends with "\n". The first call turns a null text into "", and a null
	 * piece is ignored.
	 */
	public void appendAction(String act) {
		if (act == null)
			return;

		if (this.actionText == null)
			this.actionText = new String("");

		this.actionText += act + "\n";
	}

	public void setActionText(String text) {
		// Null or empty input keeps the previous text, so this setter cannot clear the text back
		// to null.
		if (text == null || text.length() == 0)
			return; // actionText stays the same
		actionText = new String(text);
	}

	// extension of node
	public void validate() throws Exception {
		// Action must have incoming edge
		if (this.getIncomingEdges().isEmpty())
			throw new Exception("Action " + this.getName()
					+ " must have at least one incoming edge.");

		if (this.getOutgoingEdges().isEmpty())
			throw new Exception("Action " + this.getName()
					+ " must have at least one outgoing edge.");

		// Missing text is only a warning. Missing edges above abort validation with an exception.
		if (!this.hasActionText())
			System.out.println("Action " + this.getName()
					+ " should have an effect. Check your design!");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("   Action: " + this.getActionText() + "\n");
		return sb.toString();
	}

	
	
	//Indicate whether the action is a default action or has been set explicitly 
	public boolean isEffectful() {
		return effectful;
	}

	public void setEffectful(boolean effectful) {
		this.effectful = effectful;
	}
	
	
	
	
	
	
	

}
