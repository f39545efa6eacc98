/*
 * Plain holder for two strings, first and second, each null until its setter is called.
 */
package statediagram.model;

public class NamePair {

	private String first = null;
	private String second = null;
	
	public String getFirst() { return first; }
	public void setFirst(String first) { this.first = first; }
	public String getSecond() { return second; }
	public void setSecond(String second) { this.second = second; }
		
}
