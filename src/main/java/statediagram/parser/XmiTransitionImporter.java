package statediagram.parser;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.ModelTransformer;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;

/**
 * This parsing class is used to import transitions, sub state bodies
 * and regions from XML documents into an existing
 * <code>DiagramModel</code>.
 */
public class XmiTransitionImporter extends StateDiagramXmlReader 
{
	/**
	 * This import method links a XML body with transition definitions to
	 * a source state.
	 *
	 * @param edgeBody The XML that contains the <code>Transition</code>
	 *                 elements. These are attached to the
	 *                 specified source node.
	 * @param dst      This is the <code>DiagramModel</code> that will store
	 *                 the imported data.
	 * @param src      The source state that the edges start from.
	 */
    public void importTransitions(Document edgeBody, DiagramModel dst, BaseVertex src)
			                      throws CodegenException
	{

		Transition transition;

		// the node should have a root part
		Element root = edgeBody.getRootElement();
		// we are importing to transitions from the destination object
		stateMachine = dst.getRoot();

		List<Element> children = root.getChildren();
		for(Element child : children)
		{
			if(child.getName().compareTo("Transition") == 0)
			{
				// Only direct children named Transition are read; any other child is skipped.
				transition = readTransition(child);

				// add the source to the transition
				transition.setSource(src.getLabel());

				addTransition(dst, transition);

				// link the transitions after each import
				linkTransitionEnds(dst.getRoot(), dst);
			}
		}
    }

    /**
     * This method is used to import a UML XML body into a sub_machine.
     *
     * @param dst     A container for the imported data
     * @param body    The uml xml that will be imported and linked to the sub_machine
     * @param target  The sub_machine node into which the body will be imported
     */
    public void importStateBody(DiagramModel dst, Document body, SubState target)
			                    throws CodegenException
    {
    	// the node should have a root part
    	Element root = body.getRootElement();
    	stateMachine = target.getRoot();

    	// read the body into the sub-model
    	readStates(target.getRoot(), root, target);
        
    	/**
    	 * The owner of the transitions is the current target
    	 */
    	target.getTransitions().addTransitions(getTransitions());
    	linkTargetsByName(dst, target);
    	linkTransitionEnds(target.getRoot(), target);
    	
    	stateMachine.setDeepHistory(stateMachine.getRoot());
    	
    	/**
    	 * Copy the child regions into the model, then normalize the
    	 * else transitions and split the transitions of the sub state.
    	 */
    	ModelTransformer transform = new ModelTransformer();
    	transform.copyChildRegions(dst, target);
    	transform.normalizeElseTransitions(target);
    	transform.splitMultiTargetTransitions(target);
    }
    

	/**
	 * This method is used to import a UML XML body into a Region of a
	 * sub_machine.
	 */
    public void importRegion(Document body, DiagramModel model,
    		                 DiagramModel region, BaseVertex target)
			                 throws CodegenException
    {
    	// the node should have a root part
    	Element root = body.getRootElement();
    	stateMachine = region.getRoot();
    	readStateChildren(stateMachine, root, target, region);

    	// The owner is set before the transition ends are linked, as in importStateBody.
    	region.getTransitions().addTransitions(getTransitions());
    	linkTargetsByName(model, region);
    	linkTransitionEnds(region.getRoot(), region);
    	
    	stateMachine.setDeepHistory(stateMachine.getRoot());
    	
    	// each sub state of the region also gets deep history
    	// and its transitions linked
    	for(SubState child : stateMachine.getAllRegions(stateMachine.getRoot()))
    	{
    		child.getRoot().setDeepHistory(child.getRoot().getRoot());
        	linkTransitionEnds(child.getRoot(), child);
    	}
    	
    	/*
    	 * Copy the child regions into the model, then normalize the
    	 * else transitions and split the transitions of the region and
    	 * of each of the states that it contains.
    	 */
    	ModelTransformer transform = new ModelTransformer();
    	transform.copyChildRegions(model, region);
    	transform.normalizeElseTransitions(region);
    	for(SubState substate : region.getStates())
    		transform.normalizeElseTransitions(substate);
    	// Multi-target transitions are split only after every else transition has been normalized.
    	transform.splitMultiTargetTransitions(region);
    	for(SubState substate : region.getStates())
    		transform.splitMultiTargetTransitions(substate);
    }

	/**
	 * This method is used to import a UML XML body into a Region of a
	 * sub_machine, processing the regions of the target.
	 */
    public void importNamedRegion(Document body, DiagramModel model,
    	                          DiagramModel region, BaseVertex target,
                                  String name) throws CodegenException
    {
    	// the node should have a root part
    	Element root = body.getRootElement();
    	stateMachine = region.getRoot();
    	// Unlike importRegion, the owner is not set here, the loops go over the regions of target
    	// rather than its sub states, and name is never read.
    	readStateChildren(stateMachine, root, target, region);
    	stateMachine.setDeepHistory(stateMachine.getRoot());

    	// each region of the target also gets deep history
    	// and its transitions linked
    	for(SubState child : target.getRegions())
    	{
    		child.getRoot().setDeepHistory(child.getRoot().getRoot());
        	linkTransitionEnds(child.getRoot(), child);
    	}

    	/*
    	 * Copy the child regions into the model, then normalize the
    	 * else transitions and split the transitions of the region and
    	 * of each region of the target.
    	 */
    	ModelTransformer transform = new ModelTransformer();
    	transform.copyChildRegions(model, region);
    	transform.normalizeElseTransitions(region);
    	for(SubState substate : target.getRegions())
    		transform.normalizeElseTransitions(substate);
    	transform.splitMultiTargetTransitions(region);
    	for(SubState substate : target.getRegions())
    		transform.splitMultiTargetTransitions(substate);
    }

    
    /**
     * The XML names a transition's target, the model links it by label, and the two differ for
     * a state made or renamed in the editor: such a target is found by its name.
     */
    private void linkTargetsByName(DiagramModel model, DiagramModel region)
    {
    	for(Transition edge : region.getTransitions().getTransitions())
    	{
    		Vertex t = model.findNodeInModel(edge.getTargetId(), model);
    		if(t != null && model.findAnyNodeByName(edge.getTargetId()) == null)
    			edge.setTargetId(t.getLabel());
    	}
    }

    /**
     * Removes any transition that has neither a source
     * nor a target state.
     */
    void removeDanglingTransitions(DiagramModel model)
    {
    	List<String> remove = new ArrayList<String>();
    	List<Transition> edges = model.getTransitions().getTransitions();
    	for(Transition edge : edges)
    	{
    		Vertex s = model.findNodeByName(edge.getSource());
    		Vertex t = model.findNodeByName(edge.getTargetId());
    		// A transition is removed only if both ends are missing; one with a single known end
    		// is kept.
    		if(s == null && t == null)
    		{
    			if(CodegenConfig.getInstance().isDebugOutput())
    		        System.out.println("Deleted a transtion from statediagram.model as it has no source and no target state associated.");
    			remove.add(edge.getId());
    		}
    	}
    	// The ids are gathered first and removed afterwards, so the list being iterated is never
    	// changed during the loop.
    	for(String name : remove)
    		model.removeTransition(name);
    }

    
    /**
     * Each choice records the ids of the transitions that end in it
     * and of those that start from it.
     *
     * @param statechart  The chart containing the choices
     * @param model       The model holding all transitions
     */
    protected void linkTransitionEnds(StateChart statechart, DiagramModel model)
    {
    	String name;
    	String sourceName;
    	String targetName;
    	
	    for(Choice choice : statechart.getChoices())
	    {
	    	// reset the transition lists
	    	choice.clearEvents();
	    	choice.clearActions();
	        name = choice.getLabel();
	        for(Transition rperspective : model.getTransitions().getTransitions())
	        {
	        	targetName = rperspective.getTarget();
	        	sourceName = rperspective.getSourceRef();	        	
	        	// A transition whose target and source are both this choice is recorded only as
	        	// incoming. A null target or source causes a NullPointerException.
	        	if(targetName.compareTo(name) == 0)
	        	{
	        		choice.addIncoming(rperspective.getId());
	        	}
		        else if(sourceName.compareTo(name) == 0)
		       	{
		        	choice.addOutgoing(rperspective.getId());
		        }
	        }
	    }
    }


}// end of class
