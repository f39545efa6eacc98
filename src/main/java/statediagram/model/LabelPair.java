/*
 * Mutable holder for two strings, both null until their setters are called.
 */
package statediagram.model;

public class LabelPair {

	String first;
	String second;
	
	public String getFirst() { return first; }
	public void setFirst(String newFirst) { first = newFirst; }
	public String getSecond() { return second; }
	public void setSecond(String newSecond) { second = newSecond; }
}
