/*
 * Builds an ActivityModel from one activity diagram in an Astah project file through the Astah
 * API. parseFile opens the project and has collectDiagrams walk packages and class operations
 * depth first to gather every activity diagram. findTargetDiagram then picks the diagram whose
 * colon-joined owner path matches the configured path, ignoring case. That diagram's nodes, flows
 * and comments are converted by createNode and createFlow into a single Activity, after which
 * labels are rebuilt and the inherited activity header is applied. Unnamed nodes get generated
 * names from counters inherited from ModelReader, so those names depend on the order in which
 * nodes are read.
 */
package activitydiagram.reader;

import activity.model.ActionNode;
import activity.model.Activity;
import activity.model.ActivityModel;
import activity.model.Edge;
import activity.model.FinalNode;
import activity.model.InitialNode;
import activity.model.Node;
import activity.model.StepListNode;

import codegen.CodegenConfig;
import codegen.CodegenException;

import com.change_vision.jude.api.inf.AstahAPI;
import com.change_vision.jude.api.inf.exception.LicenseNotFoundException;
import com.change_vision.jude.api.inf.exception.NonCompatibleException;
import com.change_vision.jude.api.inf.exception.ProjectLockedException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IAction;
import com.change_vision.jude.api.inf.model.IActivityDiagram;
import com.change_vision.jude.api.inf.model.IActivityNode;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IComment;
import com.change_vision.jude.api.inf.model.IControlNode;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IFlow;
import com.change_vision.jude.api.inf.model.IModel;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.project.ProjectAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AstahActivityReader extends ModelReader {
	
	
	/**
	 * Maps each collected activity diagram to the package, class or operation that owns it; it is
	 * filled as a side effect of collectDiagrams.
	 */
	private Map<IDiagram,INamedElement> diagramOwners = new HashMap<IDiagram,INamedElement>();
	
	/*
	 * Find a gather all activity diagrams in an Astah model by iterating over all elements
	 */
	private IActivityDiagram[] collectActivityDiagrams(IModel model){
		List<IDiagram> diagrams = collectDiagrams(model,new ArrayList<IDiagram>());
		// The cast to IActivityDiagram[] succeeds because collectDiagrams adds only diagrams that
		// passed the instanceof IActivityDiagram check.
		return diagrams.toArray(new IActivityDiagram[diagrams.size()]);
	}
	
	/**
	 * Recursive depth-first walk that appends to, and returns, the same list it is given. An
	 * owner's own diagrams come before those of its children. Only packages and classes are
	 * descended into, and classes only through their operations.
	 */
	private List<IDiagram> collectDiagrams(INamedElement owner,List<IDiagram> diagrams){
		// Add diagrams from the owner element
		IDiagram [] ownerDiagrams = owner.getDiagrams();
		for (int i=0;i<ownerDiagrams.length;i++){
			if (ownerDiagrams[i] instanceof IActivityDiagram){
				diagrams.add(ownerDiagrams[i]);
				diagramOwners.put(ownerDiagrams[i], owner);
			}
		}
		// Add diagrams from child elements	
		if (owner instanceof IPackage){
			IPackage ownerPackage = (IPackage)owner;
			INamedElement[] children = ownerPackage.getOwnedElements();
			for (int i=0; i<children.length;i++){
				diagrams=collectDiagrams(children[i],diagrams);
			}
		}
		if (owner instanceof IClass){
			IClass ownerClass = (IClass)owner;
			IOperation[] children = ownerClass.getOperations();
			for (int i=0; i<children.length;i++){
				diagrams=collectDiagrams(children[i],diagrams);
			}
		}
		return diagrams;
	}
	
	/*
	 * Return the fully qualifies name of the element with all owner names
	 * separated by ':' characters
	 */
	private String getQualifiedName(INamedElement element){
		StringBuffer name = new StringBuffer();
		IElement owner = element.getOwner();
		// The loop stops at the first owner that has no owner itself, so the top-level model's
		// name is left out. For a diagram Main in package Pkg directly under the project root, the
		// result is Pkg:Main. The loop also stops at an owner that is not an INamedElement.
		while(owner!=null && owner instanceof INamedElement && owner.getOwner()!=null){
			name.insert(0,((INamedElement) owner).getName()+":");
			owner=owner.getOwner();
		}
		name.append(element.getName());
		return name.toString();
	}
	
	/*
	 * Find the target diagram by searching for the provided path setting in the command line
	 */
	private IActivityDiagram findTargetDiagram(IActivityDiagram[] diagrams){
		for (int i=0;i<diagrams.length;i++){
			String name = getQualifiedName(diagrams[i]);
			// The path option is read from CodegenConfig's status message. The first diagram whose
			// qualified name matches it, ignoring case, is returned; null means nothing matched.
			if (name.equalsIgnoreCase(CodegenConfig.getInstance().getStatusMessage())){
				return diagrams[i];
			}
		}
		return null;
	}

	@Override
	public void parseFile(String inputFileName) throws CodegenException {
		try {
			ActivityModel graph = new ActivityModel();
		    // The model is registered with the reader before it is filled, so it stays registered
		    // even if a later step throws.
		    addGraph(graph);
			// setup a new AstahAPI object for Astah File operations
			ProjectAccessor projectAccessor = AstahAPI.getAstahAPI().getProjectAccessor();
			projectAccessor.open(inputFileName,true,false,true);
			// gather all activity diagrams
			IActivityDiagram[] diagrams = 
				collectActivityDiagrams(projectAccessor.getProject());
			
			IActivityDiagram current=null;
			// A missing target diagram is fatal and aborts the whole parse.
			if ((current=findTargetDiagram(diagrams))==null){
				throw new CodegenException("\nCould not find diagram in the input file. Check the path provided by cmd line option -t " + "...");
			}
			// read activity name and id from the activity diagram
			Activity activity = new Activity();
			activity.setActivityId(current.getId());
			activity.setName(current.getName());
			graph.addActivity(activity);
			// parse nodes
			IActivityNode[] nodes = current.getActivity().getActivityNodes();
			for (IActivityNode node: nodes){
				// skip nodes of unhandled types
				Node n = createNode(node, activity);
				if (n!=null) activity.addNode(n);
			}
			
			IFlow[] flows = current.getActivity().getFlows();
			for (IFlow flow: flows){
				// Every flow becomes an edge, including flows whose end nodes were skipped by
				// createNode.
				activity.addEdge(createFlow(flow));
			}
			// parse all diagram comments
			IComment[] ccomments = current.getComments();
			for (IComment comment:ccomments){
				CommentRecord newComment = new CommentRecord();
				newComment.body = comment.getBody();
				// Only the comment bodies are kept, appended to the inherited comments list.
				comments.add(newComment);
			}
			// rebuild graph data structures
			graph.rebuildLabels();
			applyActivityHeader(graph);
		} catch (ClassNotFoundException | LicenseNotFoundException | NonCompatibleException | IOException | ProjectNotFoundException | ProjectLockedException e) {
			// Astah API failures of the listed types are rethrown as CodegenException carrying
			// only the original message.
			throw new CodegenException(e.getMessage());
		}
		System.out.println("Parsing successfully finished.");
	}
	
	/*
	 * Create a new ActivityNode from a templateNode which was read from the Astah model 
	 */
	Node createNode(IActivityNode templateNode,Activity activity){
		// Returns null for anything other than an action or an initial, decision/merge, final or
		// flow-final control node; the caller then leaves that node out.
		String name = templateNode.getName();
		Node newNode=null;
		if (templateNode instanceof IAction) {
			newNode = new ActionNode(templateNode.getId(), activity);
		    // Unnamed actions are named ACTION_NODE_ plus the inherited edgeIndex counter, read
		    // before it is incremented. Unnamed merge nodes advance the same counter, so an action
		    // read after one unnamed merge gets the next number.
		    if (name==null || name.isEmpty()) name="ACTION_NODE_"+edgeIndex++;
		    String actionText = templateNode.getDefinition();
		    // Action text comes from the node's definition and is set only when it is non-empty.
		    if (actionText!=null && !actionText.isEmpty()){
		    	((ActionNode)newNode).setActionText(actionText);
		    }
		    if (((IAction)templateNode).isCallBehaviorAction()){
		    }
		}else if (templateNode instanceof IControlNode) {
	        IControlNode controlNode = (IControlNode)templateNode;
	        if (controlNode.isInitialNode()){
	        	if (name==null || name.isEmpty()) name="INITIAL_NODE_"+groupIndex++;
	        	newNode = new InitialNode(templateNode.getId(), activity);
						
	        }else if (controlNode.isDecisionMergeNode()){
	        	if (name==null || name.isEmpty()) name="MERGE_NODE_"+edgeIndex++;
	        	// Decision and merge nodes both become a StepListNode.
	        	newNode = new StepListNode(templateNode.getId(), activity);
	        }else if (controlNode.isFinalNode()){
				// Final and flow-final nodes share the FINAL_NODE_ prefix and the commentIndex
				// counter, and both map to FinalNode.
				if (name==null || name.isEmpty()) name="FINAL_NODE_"+commentIndex++;
	        	newNode = new FinalNode(templateNode.getId(), activity);
	        }else if (controlNode.isFlowFinalNode()) {
	        	if (name==null || name.isEmpty()) name="FINAL_NODE_"+commentIndex++;
	        	newNode = new FinalNode(templateNode.getId(), activity);
	        }else {
	        	System.err.println("Unhandled control node type while parsing actity diagram.");
	        }
	    }else{
	    	if (CodegenConfig.getInstance().isSilent()) System.err.println("Unhandled node type while parsing activie action."); 
	    }
		if (newNode!=null) {
			newNode.setName(name);
		    // Only the ids of the attached flows are recorded on the node; the edges themselves
		    // are built separately from the activity's flow list in parseFile.
		    addIncomingFlows(templateNode,newNode);
		    addOutgoingFlows(templateNode,newNode);
			// The trace line is printed when isSilent() returns true.
			if (CodegenConfig.getInstance().isSilent()){
				System.out.println("Add node from activity diagram "+name);
			}
		}
		return newNode;
	}
	
	/*
	 * Read an edge data structure from the Astah GUI flow object
	 */
	private Edge createFlow(IFlow templateEdge){
		String edgeId = templateEdge.getId();
		// Source and target are stored as the ids of the flow's end nodes, matching the ids given
		// to nodes in createNode.
		String source = templateEdge.getSource().getId();
		String target = templateEdge.getTarget().getId();
		Edge newEdge = new Edge(edgeId,source,target);
		String guard = templateEdge.getGuard();
		if (guard!=null && !guard.isEmpty()){
			newEdge.setGuard(guard);
		}
		String action = templateEdge.getAction();
		// Code attached to a flow is not copied into the edge; it only produces a warning.
		if (action!=null && !action.isEmpty()){
			System.err.println("Astah* allows code on edges, but this is not allowed in activity diagrams.");
			System.err.println("Place code only in action nodes!");
		}
		return newEdge;
	}
	
	/*
	 * Add all incoming flows from template node to node
	 */
	private void addIncomingFlows(IActivityNode templateNode, Node node){
		IFlow[] flows = templateNode.getIncomings();
		// A null array from the API is treated as having no flows.
		if (flows==null) return;
		for (IFlow flow:flows){
			node.addIncomingEdge(flow.getId());
		}
	}
	
	/*
	 * Add all outgoing flows from template node to node
	 */
	private void addOutgoingFlows(IActivityNode templateNode, Node node){
		IFlow[] flows = templateNode.getOutgoings();
		if (flows==null) return;
		for (IFlow flow:flows){
			node.addOutgoingEdge(flow.getId());
		}
	}
	
}
