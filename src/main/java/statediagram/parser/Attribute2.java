/*
 * Holds the description of one typed attribute or parameter: data type, variable name, default
 * value, visibility, multiplicity bounds, ordering and composite kind. The string-based setters
 * ignore null or blank input, so the field keeps its current value. Numeric setters print an error
 * on malformed text and also keep the old bound. isComplete reports whether the three text fields
 * needed to declare the attribute are all filled.
 */
package statediagram.parser;

public class Attribute2 {
	
	public  String dataType = null;
	public  String variableName = null;
	public  String stereotype = null;
	public  String defaultValue = null;
	/**
	 * Starts as "private", but StateDiagramXmlReader.readStates overwrites it with the XML
	 * Visibility attribute, which is null when that attribute is absent.
	 */
	public  String visibility = "private";

	private int lowerBound = 0;
	private int upperBound = 0;

	private boolean multiple = false;

	private boolean ordered = false;
	
	/**
	 * Defaults to COMPOSITE and stays so unless setCompositeType receives non-blank text.
	 */
	private CompositeType compositeType = CompositeType.COMPOSITE;
	
	public void setCompositeType(String type) {
		if(type==null) return;
		if(type.isBlank()) return;
		
		// Matching ignores case, so "shared" selects SHARED. Any other non-blank text, such as
		// "aggregate", falls through to NONE.
		if(type.compareToIgnoreCase("COMPOSITE")==0) {
			this.compositeType = CompositeType.COMPOSITE;
		}
		else if(type.compareToIgnoreCase("SHARED")==0) {
			this.compositeType = CompositeType.SHARED;
		}
		else {
			this.compositeType = CompositeType.NONE;	
		}
	}
	
	
	public String getCompositeTypeName() {
		return this.compositeType.name();
	}
	
	public CompositeType getCompositeType() {
		return compositeType;
	}
	
	public boolean isOrdered() {
		return ordered;
	}
	
	public void setOrdered(String o) {
		if(o==null) return;
		if(o.isBlank()) return;
		
		// Only presence matters: any non-blank text, including "false", sets ordered to true, and
		// nothing here resets it.
		ordered = true;
	}

	
	
	/*
	 * Parses the upper bound of a multi-valued property.
	 */
	public void setUpperBound(String upper) {
		if(upper==null) return;
		if(upper.isBlank()) return;
		
		
		
		try { 
			// On a parse failure such as "*", the message goes to stderr and upperBound keeps its
			// previous value, 0 by default.
			upperBound = Integer.parseInt(upper);
		}
		catch(NumberFormatException e) {
			System.err.println("Wrong number format of upper value");
		}
		;
	}
	
	public int getUpperBound() {
		return upperBound;
	}
	
	public void setLowerBound(String lower) {
		if(lower==null) return;
		if(lower.isBlank()) return;
		
		
		try { 
			lowerBound = Integer.parseInt(lower);
		}
		catch(NumberFormatException e) {
			System.err.println("Wrong number format of lower value");
		}
		;
	}
	
	/**
	 * Returns true if data type, variable name and default value are set.
	 */
	public boolean isComplete() {
		// Whitespace-only values count as missing, so a default value of " " makes the attribute
		// incomplete.
		if(dataType==null || dataType.isBlank()) return false;
		if(variableName==null || variableName.isBlank()) return false;
		if(defaultValue==null || defaultValue.isBlank()) return false;
		
		return true;
	}
	
	/**
	 * The lower value is by default 0.
	 */
	public int getLowerBound() {
		return lowerBound;
	}

	

	public boolean isMultiple() {
		return multiple;
	}
	
	public void setMultiple(boolean b) {
		if(b) {
			multiple = true;
		}
		else {
			multiple = false;
		}
	}
	

	public static enum CompositeType {
		COMPOSITE, SHARED, NONE
	}
	
}
