package statediagram.model;

/**
 * this class represents a region
 */
public class SubState extends DiagramModel implements Comparable<SubState>, Cloneable {

	private static final long serialVersionUID = 1L;
	private String regionName = ""; // (unqualified) name of region    
	private BaseVertex region; // composite state, where this region is a part
	

	/**
	 * A new statechart root is created and the region starts as changed.
	 */
	public SubState(BaseVertex newRegion, DiagramModel newParent) {
		region = newRegion;		
		setRoot(new StateChart()); // create additional statechart
		changed = true;
		parent = newParent;
	}

	private String entryAction = "";

	public String getEntryAction() { return entryAction; }
	
	/**
	 * Null keeps the previous entry action, so it never becomes null.
	 */
	public void setEntryAction(String newEntry) { 
		if (newEntry != null)
			entryAction = newEntry; 
	}
	
	public boolean hasEntryAction() { return (!entryAction.toString().isEmpty()); }
	public String getRegionName() { return regionName; }

	public void setRegionName(String regionName) { this.regionName = regionName; }
	public String getExitAction() { return exitAction; }
	/**
	 * Unlike the entry action, null is stored here.
	 */
	public void setExitAction(String newExit) { exitAction = newExit; }
	public BaseVertex getRegion() { return region; }
	private String exitAction = "";

	private boolean reference = false;
	
	public boolean isReference() { return reference; }
	public void setReference(boolean yesno) { reference = yesno; } // mark as "just a reference"
		
	@Override
	public int compareTo(SubState o) {
		// Regions are ordered by their unqualified name; two regions of the same name compare
		// equal.
		return getRegionName().compareTo(o.getRegionName());
	}

	public String toString() {
		return getRegionName();
	}
}
