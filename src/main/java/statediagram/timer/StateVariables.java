/*
 * Stores the current vertex for each variable name in a TreeMap, so toString lists the entries
 * sorted by name. The copy constructor makes a new map that holds the same vertices.
 */
package statediagram.timer;

import java.util.Map;
import java.util.TreeMap;

import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;

class StateVariables {

	private Map<String, Vertex> variables = null;
	
	StateVariables()
	{
		variables = new TreeMap<String, Vertex>() ;
	}
	
	StateVariables(StateVariables sv)
	{	
		variables = new TreeMap<String, Vertex>() ;
		for (String entry : sv.variables.keySet())
		{
			variables.put(new String(entry), sv.variables.get(entry));
		}
	}
	
	public Vertex getVariable(String varName)
	{
		return variables.get(varName);
	}
	
	public void setVariable(String varName, Vertex step)
	{
		variables.put(varName, step);
	}
	
	public void removeVariable(String varName)
	{
		variables.remove(varName);
	}
	
	/**
	 * Inside a region model, a child of "root" is stored under the region name. If a SubState
	 * named R is passed, updating "root" writes R and leaves the top-level "root" entry alone. The
	 * trace call discards its message.
	 */
	protected void updateVariable(String varName, Vertex newValue, DiagramModel model, int depth) {
		
		String var = varName;
		
		if (varName.equals("root") && model instanceof SubState) {
			var = ((SubState)model).getRegionName();
		}
		
		trace("::updateStateVar of " + var + " to " + newValue.getName(), depth);    
		
		variables.remove(var);  // Remove current initial state
		    
		variables.put(var, newValue); // Activate Target State
	}
	
	@Override
	public String toString()
	{
		String s = "";
		try {
			for (String var : variables.keySet())
			{
				s += var + " is " + variables.get(var).getName() + "\n";
			}
		}
		catch (Exception e) {
			// Any exception while listing, such as a null vertex, makes the whole dump empty.
			s = "";
		}
		return s;
	}
	
	void trace(String msg, int depth)
	{
	}

}
