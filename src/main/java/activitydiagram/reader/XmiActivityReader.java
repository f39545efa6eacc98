/*
 * Builds ActivityModel graphs from an XMI file parsed with JDOM and leaves tool-specific details
 * to subclasses through abstract hooks. parseFile parses the XML, resolves the colon-separated
 * configured path to a packaged element, and has collectElements gather the activity elements
 * there. Each gathered element gets its own ActivityModel, filled by readActivityNodes. That
 * method maps UML actions, control flows and initial, final, decision, merge, conditional and loop
 * nodes onto model nodes and recurses into nested activities. After labels are rebuilt and
 * activity-level edges are linked, postProcessGraph, applyActivityHeader, prepareGraph and
 * finalizeGraph run in that order.
 */
package activitydiagram.reader;

import activity.model.ActionNode;
import activity.model.Activity;
import activity.model.ActivityModel;
import activity.model.DecisionNode;
import activity.model.Edge;
import activity.model.EventNode;
import activity.model.FinalNode;
import activity.model.InitialNode;
import activity.model.MergeNode;
import activity.model.Node;
import activity.model.StepListNode;
import activity.model.StepListNode.Step;

import codegen.CodegenConfig;
import codegen.CodegenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;

public abstract class XmiActivityReader extends ModelReader {
	
	/**
	 * Namespaces bound to the xmi and uml prefixes on the root element; getNamespace returns null
	 * for a prefix not declared there. m_xmiNS qualifies the id, type and idref attributes read
	 * throughout.
	 */
	protected Namespace m_xmiNS;
	protected Namespace m_umlNS;
	/**
	 * Segments of the configured path, filled by parsePathSetting. The last segment names what
	 * collectElements searches for, and the earlier ones are walked as nested elements.
	 */
	protected  String[] m_pathList;
	
	protected Element currentElement=null;
	
	protected void readNamespaces(Element rootElement){
		m_umlNS = rootElement.getNamespace("uml");
		m_xmiNS = rootElement.getNamespace("xmi");
	}
	
	/**
	 * Fills diagrams with the elements under current that match findElement, which is the last
	 * path segment.
	 */
	protected abstract void collectElements(List<Element> diagrams, Element current, String findElement) throws CodegenException;
	/**
	 * Must set state.element to the element reached from root and state.index to the first path
	 * segment not yet consumed; a null element makes collectPathElements fail.
	 */
	abstract void resolvePath(Element root, PathState state);
	/**
	 * Called for each uml:ConditionalNode after its StepListNode has been added to the activity,
	 * with a fresh empty triggers map.
	 */
	abstract void readConditionalNode(Element condition,Map<String,String> triggers, StepListNode step);
	/**
	 * Fallback for child types readActivityNodes does not recognise; when it returns false, a
	 * warning is printed and the element is skipped.
	 */
	protected abstract boolean readExtraElement(ActivityModel model, Element element );
	/**
	 * Called on each finished graph after applyActivityHeader; finalizeGraph follows it.
	 */
	abstract void prepareGraph(ActivityModel graph);
	abstract void finalizeGraph(ActivityModel graph);

	protected void parsePathSetting() throws CodegenException{
		// parse path definition
		String path = CodegenConfig.getInstance().getStatusMessage();
		// Pattern.split drops trailing empty strings, so A:B:C yields three segments and a
		// trailing ':' adds no empty last segment.
		m_pathList = Pattern.compile(":").split(path);
	}
	protected void printExporterInfo(Element root){
		// The Documentation element is looked up in the xmi namespace. The exporter line is
		// printed only when debug output is enabled.
		Element documentation = root.getChild("Documentation",m_xmiNS);
		if (documentation!=null){
			String exporter = documentation.getAttributeValue("exporter");
			String exporterVersion = documentation.getAttributeValue("exporterVersion");
			if (CodegenConfig.getInstance().isDebugOutput()) System.out.println("XMI file generated from "+exporter+" exporter version "+exporterVersion);	
		}
	}
	
	/*
	 * Return a specific packaged element from the XMI input file by matching its name XML attribute
	 * 
	 * <packagedElement xmi:type="uml:Class" xmi:id="_17_0_1_170110f_1436469775720_306241_323" name="Device">
	 * 	 <packagedElement xmi:type="uml:OpaqueBehavior" xmi:id="_17_0_1_170110f_1435564254139_194031_1340" name="startDevice" concurrency="sequential">
	 */
	private Element findPackagedElement(Element current,String what) throws CodegenException{
		Element target=null;
		// Only direct children named packagedElement in no namespace are searched. The first one
		// whose name attribute equals what exactly, case included, is returned; null means none
		// matched.
		List<Element> elements = current.getChildren("packagedElement");
		// iterate over all packaged elements
		for (Element element:elements){
			String name = element.getAttributeValue("name");
			if (name==null) continue;
			if (name.compareTo(what)==0){
				target=element;
				break;
			}
		}
		return target;
	}
	
	
	/**
	 * Walks the path in three stages. resolvePath consumes a prefix from the root,
	 * findPackagedElement descends one element per remaining segment except the last, and
	 * collectElements searches the reached element for the last segment. For A:B:C with
	 * resolvePath stopping at index 1, the loop visits only B, and C goes to collectElements.
	 */
	protected void collectPathElements(Element root, List<Element> diagramList) throws CodegenException{
		parsePathSetting();
		printExporterInfo(root);
		readNamespaces(root);
		PathState state = new PathState();
		state.index=0;
		state.element=null;
		resolvePath(root,state);
		if (state.element==null) throw new CodegenException("Can't find path element "+m_pathList[0]);
		for (int i=state.index;i<m_pathList.length-1;i++){
			if (CodegenConfig.getInstance().isSilent()) System.out.println(m_pathList[i]);
			String elementName = m_pathList[i];
			state.element = findPackagedElement(state.element,elementName);
			if (state.element==null) throw new CodegenException("Can't find path element "+elementName);
		}
		collectElements(diagramList, state.element,m_pathList[m_pathList.length-1]);
	}


	@Override
	public void parseFile(String inputFileName) throws CodegenException {
		// a sub-activity can be part of the input model which means that another activity diagram has to be traversed
		List<Element> packagedElements = new ArrayList<Element>();
		Element root=null;
		try {
			// XML and I/O failures become a CodegenException that keeps only the original message.
			root=parseXml(inputFileName);
		} catch (JDOMException | IOException e) {
			throw new CodegenException(e.getMessage());
		}
		// Namespaces are set here because collectPathElements calls printExporterInfo, which uses
		// m_xmiNS, before its own readNamespaces call.
		readNamespaces(root);
		try {
			// Any exception from path resolution, including a CodegenException from the subclass
			// hooks, is rewrapped, keeping only its message.
			collectPathElements(root, packagedElements);
		}catch (Exception e){
			throw new CodegenException(e.getMessage());
		}
		// iterate over all packaged elements
		for (Element element:packagedElements){
			// build graph model
			ActivityModel graph = new ActivityModel();
			// Each matched element yields a separate ActivityModel, registered with the reader
			// before it is filled.
			addGraph(graph);
			Activity activity = new Activity();
			graph.addActivity(activity);
			try {
				readActivityNodes(element, activity, graph);
			} catch (IOException e) {
				throw new CodegenException("Internal error while parsing activity diagram. Send a minimum example to support@vendor.example");
			}
			// Labels are rebuilt once all activities, nested ones included, have been read.
			graph.rebuildLabels();
			// iterate over all activities and find edges belonging to them
			for (Activity a:graph.getActivities()){
				// Links edges to the activities themselves. An edge whose source or target id
				// equals an activity's id, such as a flow into a nested activity element, is
				// recorded as that activity's outgoing or incoming edge. Every edge is checked
				// against every activity.
				String activityId = a.getActivityId();
				for (Edge e:graph.getAllEdges()){
					String target = e.getTarget();
					String source = e.getSource();
					if (target.equals(activityId)) a.addIncomingEdge(e.getEdgeId());
					if (source.equals(activityId)) a.addOutgoingEdge(e.getEdgeId());
				}
			}

			postProcessGraph(graph);

			applyActivityHeader(graph);
			prepareGraph(graph);
			finalizeGraph(graph);
		}
	}
	
	/*
	 * Read the nodes and edges of an activity element, descending into sub-activities
	 */
	protected void readActivityNodes(Element packagedElement, Activity activity, ActivityModel graph ) throws CodegenException, IOException{
		// The activity takes the element's xmi:id and, if present, its name. Nested activities
		// recurse with the same graph, so all their nodes and edges end up in one model.
		String activityName = packagedElement.getAttributeValue("name");
		activity.setActivityId(packagedElement.getAttributeValue("id",m_xmiNS));
		if (activityName!=null) activity.setName(activityName);
		// read all child elements of the packagedElement
		List<Element> packageChildren =packagedElement.getChildren();
		for (Element childElement:packageChildren){
			Attribute type = childElement.getAttribute("type",m_xmiNS);
			// Every direct child must carry an xmi:type; a child without one aborts the parse.
			if (type==null){
				throw new CodegenException("Unexpected null attribute in activity diagram. Send a miminal model file to support@vendor.example.");
			}
			// Activity, ControlFlow, LoopNode and MergeNode types are matched with case, while the
			// action, final, initial, decision and conditional types are matched ignoring case.
			if (type.getValue().compareTo("uml:Activity")==0){
				Activity subActivity = new Activity();
				// The sub-activity is added to the graph and linked to its parent before its own
				// children are read into it.
				graph.addActivity(subActivity);
				activity.addSubActivity(subActivity);
				readActivityNodes(childElement,subActivity,graph);
			}else
			if (type.getValue().compareTo("uml:ControlFlow")==0){
				String id = childElement.getAttributeValue("id",m_xmiNS);
				String source = childElement.getAttributeValue("source");
				String target = childElement.getAttributeValue("target");
				Edge edge = new Edge(id,source,target);
				// The subclass hook readFlow fills further edge details from the element before
				// the edge is added.
				readFlow(childElement,edge);
				activity.addEdge(edge);
			}else
			if (type.getValue().compareToIgnoreCase("uml:Action")==0||
					type.getValue().compareToIgnoreCase("uml:CallBehaviorAction")==0||
					type.getValue().compareToIgnoreCase("uml:OpaqueAction")==0){
				String id = childElement.getAttributeValue("id",m_xmiNS);
				ActionNode action = new ActionNode(id, activity);
				action.setName(childElement.getAttributeValue("name"));
				// An action body can come from the body attribute and then from effect, body and
				// ownedComment children. setActionBody is called once for each, in that order, and
				// how repeated calls combine is up to the subclass.
				String body = childElement.getAttributeValue("body");
				if(body!=null) setActionBody(action,body);
				// read action configuration
				readNodeEdges(childElement, action);
				List<Element> actionChildren = childElement.getChildren();
				for (Element actionPart:actionChildren){
					String node = actionPart.getName();
					if (node.compareToIgnoreCase("incoming")==0){
						action.addIncomingEdge(actionPart.getAttributeValue("idref",m_xmiNS));
					}else if (node.compareToIgnoreCase("outgoing")==0){
						action.addOutgoingEdge(actionPart.getAttributeValue("idref",m_xmiNS));
					}else if (node.compareToIgnoreCase("effect")==0){
						setActionBody(action,actionPart.getAttributeValue("body"));
					}else if (node.compareToIgnoreCase("body")==0){
						String value = actionPart.getText();
						setActionBody(action,value);
					}else if (node.compareToIgnoreCase("ownedComment")==0){
						String commentStr = actionPart.getAttributeValue("body");
						if (commentStr != null) setActionBody(action,commentStr);
					}else{
						// Any other child element of an action aborts the parse.
						throw new CodegenException("Unknown element in Action: "+node);
					}
				}
				activity.addNode(action);
			}else
			if (type.getValue().compareToIgnoreCase("uml:ActivityFinalNode")==0||
					type.getValue().compareToIgnoreCase("uml:FlowFinalNode")==0){
				// Create a default FinalNode for end of the current activity
				String id = childElement.getAttributeValue("id",m_xmiNS);
				FinalNode finalNode = new FinalNode(id, activity);
				String finalName = childElement.getAttributeValue("name");
				if (finalName!=null){
					finalNode.setName(finalName);
				}else{
					// An unnamed final node is named FINAL_ plus the inherited commentIndex, which
					// is then incremented.
					String tmp = "FINAL_"+commentIndex;
					++commentIndex;
					finalNode.setName(tmp);
				}
				readNodeEdges(childElement, finalNode);
				List<Element> finalChildren = childElement.getChildren();
				// Only incoming children are read for final nodes; other children are ignored
				// without a message.
				for (Element finalPart:finalChildren){
					String node = finalPart.getName();
					if (node.compareToIgnoreCase("incoming")==0){
						finalNode.addIncomingEdge(finalPart.getAttributeValue("idref",m_xmiNS));
					}
				}
				activity.addNode(finalNode);
			}else
			if (type.getValue().compareToIgnoreCase("uml:InitialNode")==0){
				String id = childElement.getAttributeValue("id",m_xmiNS);
				InitialNode finalNode = new InitialNode(id, activity);
				String finalName = childElement.getAttributeValue("name");
				if (finalName!=null){
					finalNode.setName(finalName);
				}else{
					// Unnamed initial nodes take the inherited groupIndex counter in the same way,
					// and only their outgoing children are read.
					String tmp = "INITIAL_"+groupIndex;
					groupIndex++;
					finalNode.setName(tmp);
				}
				readNodeEdges(childElement, finalNode);
				List<Element> finalChildren = childElement.getChildren();
				for (Element finalPart:finalChildren){
					String node = finalPart.getName();
					if (node.compareToIgnoreCase("outgoing")==0){
						finalNode.addOutgoingEdge(finalPart.getAttributeValue("idref",m_xmiNS));
					}
				}
				activity.addNode(finalNode);
			}else
			if (type.getValue().compareToIgnoreCase("uml:DecisionNode")==0){
				String id = childElement.getAttributeValue("id",m_xmiNS);
				DecisionNode stepList = new DecisionNode(id, activity);
				String finalName = childElement.getAttributeValue("name");
				if (finalName!=null){
					stepList.setName(finalName);
				}
				// Unnamed decision nodes get no generated name, and any child other than incoming
				// or outgoing aborts the parse.
				readNodeEdges(childElement, stepList);
				List<Element> finalChildren = childElement.getChildren();
				for (Element finalPart:finalChildren){
					String node = finalPart.getName();
					if (node.compareToIgnoreCase("incoming")==0){
						stepList.addIncomingEdge(finalPart.getAttributeValue("idref",m_xmiNS));
					}else if (node.compareToIgnoreCase("outgoing")==0){
						stepList.addOutgoingEdge(finalPart.getAttributeValue("idref",m_xmiNS));
					}else{
						throw new CodegenException("Unknown element in DecisionNode: "+node);
					}
				}
				activity.addNode(stepList);
			}else
			if (type.getValue().compareToIgnoreCase("uml:ConditionalNode")==0){
				Map<String,String> triggers = new HashMap<String,String>(); 
				String id = childElement.getAttributeValue("id",m_xmiNS);
				StepListNode step = new StepListNode(id, activity);
				// The node is added before the subclass reads its clauses, so it is in the
				// activity even if readConditionalNode adds nothing.
				activity.addNode(step);
				String name = childElement.getAttributeValue("name");
				if (name!=null){
					step.setName(name);
				}
				readConditionalNode(childElement,triggers,step);
			}else
			if (type.getValue().compareTo("uml:LoopNode")==0){
				String guard="";
				String body="";
	            String timeout="";
				String id = childElement.getAttributeValue("id",m_xmiNS);
				EventNode eventNode = new EventNode(id, activity);
				String name = childElement.getAttributeValue("name");
				activity.addNode(eventNode);
				if (name!=null){
					eventNode.setName(name);
				}
				// loop node is marked as concurrent by its isTestedFirst attribute
				String concurrent = childElement.getAttributeValue("isTestedFirst");
				if (concurrent!=null && concurrent.equals("true")){
					eventNode.setConcurrent(true);
				}
				// read the loop attached triggers
				guard = childElement.getAttributeValue("setupPart");
				// The attribute values are stored and also kept as the ids that node children are
				// matched against: setupPart goes to location, bodyPart to timeout and test to
				// trigger.
				eventNode.setLocation(guard);
				body = childElement.getAttributeValue("bodyPart");
				eventNode.setTimeout(body);
				timeout = childElement.getAttributeValue("test");
				eventNode.setTrigger(timeout);
				readNodeEdges(childElement, eventNode);
				List<Element> conditionalChildren = childElement.getChildren();
				for (Element conditionalPart:conditionalChildren){
					String node = conditionalPart.getName();
					if (node.compareTo("incoming")==0){
						eventNode.addIncomingEdge(conditionalPart.getAttributeValue("idref",m_xmiNS));
					}else if (node.compareTo("outgoing")==0){
						eventNode.addOutgoingEdge(conditionalPart.getAttributeValue("idref",m_xmiNS));
					}else if (node.compareTo("setupPart")==0){
						// A setupPart, bodyPart or test child replaces the matching attribute id
						// with its idref. Because matching happens during this same loop, such a
						// child must come before the node children it applies to.
						guard = conditionalPart.getAttributeValue("idref",m_xmiNS);
					}else if (node.compareTo("bodyPart")==0){
						body = conditionalPart.getAttributeValue("idref",m_xmiNS);
					}else if (node.compareTo("test")==0){
						timeout = conditionalPart.getAttributeValue("idref",m_xmiNS);
					}else if (node.compareTo("node")==0){
						String condId = conditionalPart.getAttributeValue("id",m_xmiNS);
						// read token tags from child
						List<Element> conditionChildren = conditionalPart.getChildren();
						for (Element condPart:conditionChildren){
							String token = condPart.getName();
							String value=null;
							if (token.compareTo("effect")==0){
								value = condPart.getAttributeValue("body");
							}else if (token.compareTo("body")==0){
								value = condPart.getText();
							}else{
								// Any child of a loop's node other than effect or body aborts the
								// parse.
								throw new CodegenException("Unknown element ("+token+") in Action: "+node);
							}
							if (value!=null){
								// A node child's text is routed by the node's id. A match with the
								// bodyPart id sets the condition, with setupPart the signal, and
								// with test the event; text with no matching id is dropped.
								if (condId.equals(body)){ 
									eventNode.setCondition(value);
								} else if (condId.equals(guard)){ 
									eventNode.setSignal(value);
								} else if (condId.equals(timeout)){ 
									eventNode.setEvent(value);
								}
							}
						}
					}else if (node.compareTo("loopVariable")==0||
							node.compareTo("loopVariableInput")==0){
						// ignore tags
					}else{
						// Unknown loop children only print a message, unlike unknown children of
						// actions and decision nodes.
						System.err.println("Unknown element in LoopNode: "+node);
					}
				}
			}else
			if (type.getValue().compareTo("uml:MergeNode")==0){
				String id = childElement.getAttributeValue("id",m_xmiNS);
				MergeNode stepList = new MergeNode(id, activity);
				String finalName = childElement.getAttributeValue("name");
				if (finalName!=null){
					stepList.setName(finalName);
				}
				readNodeEdges(childElement, stepList);
				List<Element> finalChildren = childElement.getChildren();
				for (Element finalPart:finalChildren){
					String node = finalPart.getName();
					if (node.compareTo("incoming")==0){
						stepList.addIncomingEdge(finalPart.getAttributeValue("idref",m_xmiNS));
					}else if (node.compareTo("outgoing")==0){
						stepList.addOutgoingEdge(finalPart.getAttributeValue("idref",m_xmiNS));
					}else{
						// As with decision nodes, an unexpected child aborts the parse.
						throw new CodegenException("Unknown element in MergeNode: "+node);
					}
				}
				activity.addNode(stepList);
			}else
			if (!readExtraElement(graph, childElement)){
				System.err.println("Unexpected "+"activity element "+type.getValue()+". Send a miminal model file to support@vendor.example.");
			}
		}
	}

	/**
	 * Helper for subclasses' readConditionalNode. It reads the incoming and outgoing edges, turns
	 * clauses into steps through appendStep, and maps each node child's id to its effect body in
	 * triggers. Step text is resolved only after all children are read, so clauses and node
	 * children may appear in any order.
	 */
	public void readConditionalChildren(Element element,Map<String,String> triggers, StepListNode step){
		List<Element> children = element.getChildren();
		String node="";
		for (Element conditionalPart:children){
			node = conditionalPart.getName();
			if (node.compareToIgnoreCase("incoming")==0){
				step.addIncomingEdge(conditionalPart.getAttributeValue("idref",m_xmiNS));
			}else if (node.compareToIgnoreCase("outgoing")==0){
				step.addOutgoingEdge(conditionalPart.getAttributeValue("idref",m_xmiNS));
			}else if (node.compareToIgnoreCase("clause")==0){
				// add a new step (condition clause) to this conditional node
				String idRef = conditionalPart.getAttributeValue("id",m_xmiNS);
				// A clause id not found in the xmi namespace is taken from any attribute named id,
				// and the last such attribute wins.
				if (idRef==null){
					List<Attribute> attributes = conditionalPart.getAttributes();
					for (Attribute a:attributes){
						if ("id".equals(a.getName())){
							idRef=a.getValue();
						}
					}
				}
				String body="";
				String predecessor="";
				String description="";
				String successor="";
				// iterate over all elements in the conditional 
				List<Element> clauseElements = conditionalPart.getChildren();
				for (Element clause:clauseElements){
					String name = clause.getName();
					if (name.compareToIgnoreCase("body")==0){
						body=clause.getAttributeValue("idref",m_xmiNS);
					}else if (name.compareToIgnoreCase("test")==0){
						predecessor=clause.getAttributeValue("idref",m_xmiNS);
					}else if (name.compareToIgnoreCase("successorClause")==0){
						description=clause.getAttributeValue("idref",m_xmiNS);
					}else if (name.compareToIgnoreCase("predecessorClause")==0){
						successor=clause.getAttributeValue("idref",m_xmiNS);
					}
				}
				// Only the body and test idrefs and the clause id are passed to the step. A clause
				// without body or test children passes empty strings for them.
				step.appendStep(body, predecessor, idRef, "");
			}else if (node.compareToIgnoreCase("node")==0){
				String id = conditionalPart.getAttributeValue("id",m_xmiNS);
				Element effect = conditionalPart.getChild("effect");
				// A node with an effect but no body attribute adds no entry, while a node with no
				// effect maps its id to the empty string.
				if (effect!=null){
					String strBody = effect.getAttributeValue("body");
					if (strBody!=null){
						triggers.put(id, strBody);
					}
				}else if (effect==null){
					triggers.put(id, "");
				}
			}else{
				System.err.println("Unknown element in ConditionalNode: "+node);
			}
		}
		List<Step> steps = step.getSteps();
		// Each step's label and description are treated as node ids and replaced with the text
		// collected for them; an id with no entry becomes null, because Map.get returns null.
		for (Step s:steps){
			String l = triggers.get(s.label);
			String d = triggers.get(s.description);
			s.setLabel(l);
			s.setDescription(d);
		}
	}
	
	/**
	 * Reads whitespace-separated edge id lists from the outgoing and incoming attributes, so
	 * outgoing="e1 e2" adds e1 and e2. Callers also read incoming/outgoing child elements, so an
	 * id given both ways is passed to the node twice.
	 */
	public void readNodeEdges(Element element,Node node){
		String attribute = element.getAttributeValue("outgoing");
		if (attribute!=null){
			String[] split = attribute.split("\\s+");
			for (String el:split){
				node.addOutgoingEdge(el);
			}
		}
		attribute = element.getAttributeValue("incoming");
		if (attribute!=null){
			String[] split = attribute.split("\\s+");
			for (String el:split){
				node.addIncomingEdge(el);
			}
		}
	}
	
	// Implemented by subclasses
	public abstract void readFlow(Element childElement, Edge edge);
	public abstract void readAction(Element effect, ActionNode node);
	public abstract void setActionBody(ActionNode node, String action);
	public abstract void postProcessGraph(ActivityModel graph);
	

	
	/**
	 * Carries the result of resolvePath: element is the element reached so far, and index is the
	 * first path segment still to be walked. collectPathElements starts them at null and 0.
	 */
	class PathState{
		Element element=null;
		int index=0;
	}

}
