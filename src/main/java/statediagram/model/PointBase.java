/*
 * Base for entry and exit points that keeps ordered lists of incoming and outgoing transition ids.
 * The getters return the stored lists themselves, so callers that change a returned list change
 * the point.
 */
package statediagram.model;

import java.util.ArrayList;
import java.util.List;

public abstract class PointBase extends BaseVertex {
	
	private static final long serialVersionUID = 1;

	
	protected List<String> incoming = new ArrayList<String>();
	protected List<String> outgoing = new ArrayList<String>();

	public List<String> getIncoming() { return incoming; }
	
	public void removeIncoming(String id) { incoming.remove(id); }
	public void removeOutgoing(String id) { outgoing.remove(id); }
	
	public void addIncoming(String newId) { incoming.add(newId); }
	public List<String> getOutgoing() { return outgoing; }
	public void addOutgoing(String newId) { outgoing.add(newId); }
}
