/*
 * Converts state-machine text into DOT label text and answers small lookup questions for drawers.
 * escapeHtml serves HTML-like labels and escapeLabel serves record-style labels. Both walk the
 * input one character at a time and return null for null. The label getters prefer a name and fall
 * back to a label or id. The contains checks scan linearly and match by label or id, not by object
 * identity.
 */
package statediagram.dot;

import java.util.List;
import java.util.Set;

import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;

public class DotLabelFormatter {
	/**
	 * Protected and non-final, so a subclass can change the markup that escapeHtml writes for each
	 * carriage return or newline.
	 */
	protected String lineBreak = "<br ALIGN=\"LEFT\"/>";

	/**
	 * Each character is mapped on its own, so a carriage return followed by a newline yields two
	 * lineBreak values; e.g. "a<b" then CR LF becomes "a&lt;b" plus lineBreak twice. The method is
	 * final, so subclasses cannot change this mapping.
	 */
	protected final String escapeHtml(String pString) {
		String ret = "";
		
		if (pString == null) {
			return null;
		}
	
		for (int i = 0; i < pString.length(); i++) {
			if (pString.charAt(i) == '&') {
				ret += "&amp;";		
			} else if (pString.charAt(i) == '\n') {
				ret += lineBreak;
			} else if (pString.charAt(i) == '\r') {
				ret += lineBreak;
			} else if (pString.charAt(i) == '>') {
				ret += "&gt;";
			} else if (pString.charAt(i) == '<') {
				ret += "&lt;";
			} else if (pString.charAt(i) == '|') {
				ret += "&brvbar;";
			} else if (pString.charAt(i) == '/') {
				ret += "&#47;";
			} else if (pString.charAt(i) == '"') {
				ret += "&quot;";
			} else if (pString.charAt(i) == '{') {
				ret += "&#123;";
			} else if (pString.charAt(i) == '}') {
				ret += "&#125;";
			} else if (pString.charAt(i) == '\\') {
				ret += "&#92;";
			} else if (pString.charAt(i) == '\u00a7') {
				ret += "&#167;";
			} else if (pString.charAt(i) == '[') {
				ret += "&#91;";
			} else if (pString.charAt(i) == ']') {
				ret += "&#93;";
			} else {
				ret += pString.charAt(i);
			}
		}
		
		return ret;
	}
	
	// escapes text for a DOT record label; line breaks become left-aligned breaks
	protected String escapeLabel(String pString) {
		String ret = "";
		
		if (pString == null) {
			return null;
		}
		
		
		for (int i = 0; i < pString.length(); i++) {
			if ((pString.charAt(i) == '\n') || (pString.charAt(i) == '\r')){
				ret += "\\l";
			} else if (pString.charAt(i) == '|') {
				ret += "\\|";
			} else if (pString.charAt(i) == '\\' && i + 1 < pString.length() && pString.charAt(i + 1) == 'n') {
				i++;
				ret += "\\\\n";
			} else if (pString.charAt(i) == '\\' && i + 1 < pString.length() && pString.charAt(i + 1) == 'r') {
				i++;
				ret += "\\\\r";
			} else if (pString.charAt(i) == '"') {
				ret += "\\\"";
			} else {
				ret += pString.charAt(i);
			}
		}
		return ret;
	}
	
	/**
	 * For example, ("Waiting", 4) gives "Wait...", so a truncated result is pLength + 3 characters
	 * long; strings no longer than pLength come back unchanged.
	 */
	protected String truncate(String pString, int pLength) {
		if (pString == null) {
			return null;
		}
		
		if (pString.length() > pLength) {
			return pString.substring(0, pLength) + "...";
		} 
		
		return pString;
	}

	
	protected String getStateLabel(Vertex pState) {
		if (pState.getName() != null) {
			return pState.getName();
		} else {
			return pState.getLabel();
		}
	}
	
	protected String getRegionLabel(SubState region) {
		if (region.getRegionName() != null) {
			return region.getRegionName();
		} else {
			return region.getRegionId();
		}
	}
	
	/**
	 * A set entry with a null label never matches, and a pState with a null label is never found.
	 */
	protected boolean containsState(Vertex pState, Set<Vertex> pSet) {
		for (Vertex v: pSet) {
			if (v.getLabel() != null && v.getLabel().equals(pState.getLabel())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every transition in pList must have a non-null id, because getId is dereferenced on each
	 * one.
	 */
	protected boolean containsTransition(List<Transition> pList, Transition pTransition) {
		for (Transition t: pList) {
			if (t.getId().equals(pTransition.getId())) {
				return true;
			}
		}
		
		return false;
	}
}
