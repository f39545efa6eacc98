/*
 * Exit pseudostate holding the name of the point it refers to as a string, empty until set.
 */
package statediagram.model;

public class ExitPoint extends PointBase {
	
	private static final long serialVersionUID = 1;

	String name = "";
	
	public void setReferencedPoint(String newName) { name = newName; }
	public String getReferencedPoint() { return name; }
	

}
