/*
 * Entry pseudostate that stores, as plain text, the name of the point it refers to.
 */
package statediagram.model;

public class EntryPoint extends PointBase {

	private static final long serialVersionUID = 1;

	String name = "";
	
	public void setReferencedPoint(String newName) { name = newName; }
	public String getReferencedPoint() { return name; }
	
}
