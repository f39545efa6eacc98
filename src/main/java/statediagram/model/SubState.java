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

	private String regionNote = "";

	public String getRegionNote() { return regionNote; }
	
	/**
	 * Null keeps the previous note, so it never becomes null.
	 */
	public void setRegionNote(String newNote) { 
		if (newNote != null)
			regionNote = newNote; 
	}
	
	public boolean hasRegionNote() { return (!regionNote.toString().isEmpty()); }
	public String getRegionName() { return regionName; }

	public void setRegionName(String regionName) { this.regionName = regionName; }
	public String getRegionId() { return regionId; }
	/**
	 * Unlike the note, null is stored here.
	 */
	public void setRegionId(String newId) { regionId = newId; }
	public BaseVertex getRegion() { return region; }
	private String regionId = "";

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
