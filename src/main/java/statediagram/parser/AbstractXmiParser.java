/*
 * Builds a StateChart model from an XMI state-machine export that has been read into a JDOM tree.
 * parseElement is the entry point: it resolves a colon-separated path taken from the configured
 * status message down to target elements, then walks their regions and states recursively, adding
 * every parsed transition to the shared subStates list. Once the walk is done, it splits
 * multi-trigger transitions, sets event names from trigger elements, links choices and junctions
 * to their transitions, and applies keyword comments. Subclasses supply tool-specific steps
 * through the abstract hooks and may override the no-op or always-true hooks. Fields such as
 * comments, nameList and regionCounter keep filling during a parse and are never cleared here.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.ElementFilter;

import text.BodyTextDecoder;
import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.EntryPoint;
import statediagram.model.ExitPoint;
import statediagram.model.LabelPair;
import statediagram.model.ModelFactory;
import statediagram.model.Shape;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;

public abstract class AbstractXmiParser extends BaseParser
{
	/**
	 * Must set start.element to the element where the path walk begins and start.index to the
	 * first path part still to resolve; resolvePath throws if start.element is left null.
	 */
	abstract void locateStart(Element modelStart, PathCursor start);

	/**
	 * Receives the element reached by the path and the final path part. collectedElements is what
	 * parseElement walks for regions, states and transitions; blockDiagrams is later handed to
	 * parseTriggers as its list of trigger and signal elements.
	 */
	protected abstract void collectTargets(List<Element> collectedElements, List<Element> blockDiagrams,
			Element element, String lastPart) throws CodegenException;

	/**
	 * Called by parseState for each "entry" child, with the vertex being built and the xmi id of
	 * the owning state element.
	 */
	abstract void parseEntry(Element entryElement, BaseVertex parent, String parentXmiId);

	abstract void parseExit(Element exitElement, BaseVertex owner, String parentId);

	abstract void parseDoActivity(Element element, BaseVertex doActivity, String parentId);

	/**
	 * Called by parseTransition after the source and target have been checked for null, and before
	 * the transition is added to subStates, so the hook sees a transition that is not yet in the
	 * list.
	 */
	protected abstract void parseTransitionExtras(Element xmiNode, Transition tr) throws CodegenException;

	/**
	 * applyComments processes only the list this returns, so a comment dropped here is never
	 * checked for keywords.
	 */
	abstract List<Comment2> filterComments(List<Comment2> comments);

	/**
	 * Called twice per parse: once directly by parseElement and again inside resolvePath.
	 */
	abstract void initRoot(Element document);

	/**
	 * Namespace used for every read of the type, id and idref attributes in this class.
	 */
	protected Namespace	umlNamespace;
	protected Namespace	xmiNamespace;

	/**
	 * Suffix for unnamed regions of a multi-region state. It is post-incremented, so the first
	 * unnamed region gets "REGION_NAME0" and the next "REGION_NAME1". It is never reset, so the
	 * numbering continues across states.
	 */
	protected int				regionCounter	= 0;

	/**
	 * The status message split on ':'. For "Model:Pkg:Machine", every part but the last is looked
	 * up as a packagedElement name, and "Machine" goes to collectTargets.
	 */
	protected String[]	pathParts;
	protected Element		root;

	/**
	 * Iterated as LabelPair values in relinkTransitions, where a transition end equal to the
	 * second label is rewritten to the first.
	 */
	protected ModelFactory factory = new ModelFactory();

	// xmi id -> registered name
	Map<String, NamedId>	nameList								= new HashMap<String, NamedId>();
	

	protected Element	currentElement					= null;
	/**
	 * Compared case-insensitively with a comment's annotatedId in applyComments. With the empty
	 * default and owner checking on, any keyword comment whose annotatedId is non-empty is
	 * skipped.
	 */
	String ownerName="";
	/**
	 * Recreated at the start of each parseElement call and filled by collectTargets through
	 * resolvePath.
	 */
	protected List<Element>	cumulativeTargetElements;

	// xmi ids with name

	class NamedId
	{
		public String		name;
		public boolean	qualified;
	}

	/**
	 * Reads the name attribute and, when makeUnique is set, appends the postfix from
	 * CodegenConfig. With makeUnique set and no name attribute, the Java string concatenation
	 * yields text starting with "null", which is non-null and so still gets registered.
	 */
	protected void registerElement(Element packagedElement, boolean makeUnique)
	{
		NamedId nid = new NamedId();
		nid.qualified = makeUnique;

		if (makeUnique)
			nid.name = packagedElement.getAttributeValue("name")
					+ codegen.CodegenConfig.getInstance().getOtherClassInstanceAttributePostfix();
		else
			nid.name = packagedElement.getAttributeValue("name");

		// attach unique id to it

		String idref = packagedElement.getAttributeValue("id", umlNamespace);
		if (nid.name != null && idref != null)
		{
			nameList.put(idref, nid);
		}
	}

	/**
	 * Tests substrings in order and returns the first match, so order decides ambiguous input.
	 * "long double" hits the "double" test before the "long" test and maps to getUmlDouble.
	 * "uml:LiteralInteger" maps to getUmlInt through the "Integer" test. Unmatched text is
	 * returned unchanged. A null argument throws NullPointerException at the first contains call.
	 */
	String mapJavaType(String javaType)
	{
		// java and uml type mapping

		if (javaType.contains("Boolean") || javaType.contains("boolean") || javaType.contains("uml:LiteralBoolean"))
			return CodegenConfig.getInstance().getBoolType();
		else if (javaType.contains("String"))
			return CodegenConfig.getInstance().getUmlString();
		else if (javaType.contains("Integer") || javaType.contains("LiteralInteger"))
			return CodegenConfig.getInstance().getUmlInt();
		else if (javaType.contains("Real") || javaType.contains("LiteralReal"))
			return CodegenConfig.getInstance().getUmlDouble();
		else if (javaType.contains("UnlimitedNatural"))
			return CodegenConfig.getInstance().getUmlDouble();

		// (c++,c) specific: add basic types
		else if (javaType.contains("void"))
			return "void";
		else if (javaType.contains("byte"))
			return CodegenConfig.getInstance().getUint8Type();
		else if (javaType.contains("char"))
			return "char";
		else if (javaType.contains("double"))
			return CodegenConfig.getInstance().getUmlDouble();
		else if (javaType.contains("float"))
			return CodegenConfig.getInstance().getUmlFloat();
		else if (javaType.contains("int"))
			return CodegenConfig.getInstance().getUmlInt();
		else if (javaType.contains("long"))
			return CodegenConfig.getInstance().getUmlLong();
		else if (javaType.contains("short"))
			return CodegenConfig.getInstance().getUmlShort();
		else
			return javaType; // default
	}

	/**
	 * Scans every transition in subStates and keeps those whose first id exactly equals the given
	 * id, in list order. Transitions without a first id are skipped. With no match, the result is
	 * an empty list rather than null.
	 */
	protected List<Transition> findTransitionsByTrigger(String id)
	{
		List<Transition> trlist = new ArrayList<Transition>();
		for (Transition tr : subStates)
		{
			if (tr.getFirstId() == null)
				continue;
			if (tr.getFirstId().compareTo(id) == 0)
				trlist.add(tr);
		}
		return trlist;
	}

	/**
	 * Pattern.split drops trailing empty strings, so "A:B:" gives ["A","B"], while an empty status
	 * message gives a single empty part.
	 */
	protected void initPathParts() throws CodegenException
	{
		String status = codegen.CodegenConfig.getInstance().getStatusMessage();

		pathParts = Pattern.compile(":").split(status);
	}

	/**
	 * Uses the same matching as findTransitionsByTrigger but returns only the earliest match in
	 * subStates, or null when nothing matches.
	 */
	protected Transition findFirstTransition(String id)
	{
		for (Transition tr : subStates)
		{
			if (tr.getFirstId() == null)
				continue;
			if (tr.getFirstId().compareTo(id) == 0)
				return tr;
		}
		return null;
	}

	/**
	 * Default accepts every machine name; parseElement consults this before parsing a
	 * uml:StateMachine child.
	 */
	protected boolean isMachineAcceptable(String name)
	{
		return true;
	}

	/**
	 * When this returns true, applyComments compares keyword comments against ownerName;
	 * compartment comments skip this check.
	 */
	protected boolean isOwnerCheckEnabled()
	{
		return true;
	}

	/**
	 * Called once for the main chart after parseTriggers, and again for the root chart of each
	 * region.
	 */
	protected void onMachineBuilt(StateChart machine)
	{
	}

	// searches for state machines within this xmi file
	// useful if you have multiple machines within one uml model and want to know their names

	protected void printMachines(Element modelStart)
	{
		// Each ownedBehavior descendant is treated as a candidate machine. Walking up from it
		// collects the names of enclosing uml:Class and uml:Package elements, innermost first.
		Iterable<Element> statemachines = modelStart.getDescendants(new ElementFilter("ownedBehavior"));

		// Get all owned behaviors.
		for (Element tempElement : statemachines)
		{
			List<String>		ideList=new ArrayList<String>();
			Element				last=null;

			// collect the names of the enclosing classes and packages

			Element delem = tempElement.getParentElement();

			while (delem !=null)
			{
				Attribute a=delem.getAttribute("type", umlNamespace);
				if (a != null)
				{
					String val = a.getValue();
					if (val != null)
					{
						if (val.equals("uml:Class"))
							ideList.add(delem.getAttributeValue("name"));
						else if (val.equals("uml:Package"))
							ideList.add(delem.getAttributeValue("name"));
					}
				}
				delem=delem.getParentElement();
			}
			// Reversed so that the printed path runs outermost first, in the same colon form that
			// initPathParts splits.
			Collections.reverse(ideList);

			// print the path separated by colons
			
			Iterator<String> it=ideList.iterator();
			System.out.print("Do you mean the following state machine(s) found in the statediagram.model file?\n\"");
			while (it.hasNext())
			{
				String s=it.next();
				System.out.print(s);
				if (it.hasNext())
					System.out.print(":");				
			}
			System.out.println("\"");
		}
	}
		
	@Override
	public void parseElement(Element modelStart) throws CodegenException
	{
		// root is assigned before initRoot runs, so the hook can already use it.
		root = modelStart;

		initRoot(modelStart);

		stateMachine = new StateChart();

		cumulativeTargetElements = new ArrayList<Element>();
		List<Element> sourcelist = new ArrayList<Element>();
		try
		{
			// Any exception from path resolution first triggers a listing of the machines found,
			// then is rethrown as a CodegenException that carries only the original message.
			resolvePath(modelStart, cumulativeTargetElements, sourcelist);
		}
		catch (Exception e)
		{
			printMachines(modelStart);			
			throw new CodegenException(e.getMessage());
		}

		for (Element currentElement2 : cumulativeTargetElements)
		{
			// elements carrying a submachineState attribute are skipped
			
			if (currentElement2.getAttributeValue("submachineState") != null)
				continue;
			
			List<Element> targetChildren = currentElement2.getChildren();

			for (Element child : targetChildren)
			{
				Attribute type = child.getAttribute("type", umlNamespace);
				// An untyped "region" child is parsed with traverseSuperstate false, so its states
				// are added as root states of the chart.
				if (type == null && child.getName().compareTo("region") == 0)
					parseRegionChildren(child, stateMachine.getRoot(), false, stateMachine);
				else if (type == null)
				{
					continue;
				}
				else if (type.getValue().compareTo("uml:Region") == 0)
					parseRegionChildren(child, stateMachine.getRoot(), false, stateMachine);
				else if (type.getValue().compareTo("uml:Comment") == 0)
				{
					addComment(child);
				}
				else if (type.getValue().compareTo("uml:StateMachine") == 0)
				{
					// A machine child is parsed like a state with no parent. The resulting vertex
					// is then attached both as a child of the chart root and as a chart state.
					if (isMachineAcceptable(child.getAttributeValue("name")))
					{
						BaseVertex state = parseState(child, null, false, stateMachine);
						stateMachine.getRoot().addChild(state);
						stateMachine.addState(state);
					}
				}
				else if (type.getValue().compareTo("uml:Transition") == 0)
				{
					parseTransition(null, child);
				}
				else
				{
					// The notice is printed only when isSilent() returns true; otherwise the
					// element is dropped without any message.
					if (codegen.CodegenConfig.getInstance().isSilent())
						System.out.println(type.getValue()
								+ " is not handled here. This indicates a potential problem in the xmi export or new feature of your tool. Please send a min. example that shows this behaviour to support@toolvendor.example");
				}
			}
		}

		// process transitions with multiple triggers; split them here

		splitMultiTriggerTransitions(getStateMachine());

		// sourcelist was filled by collectTargets during resolvePath; trigger names can be
		// attached only now, when the transitions they refer to exist.
		parseTriggers(sourcelist);
		
		onMachineBuilt(stateMachine);

		// finalize choices and junctions

		linkChoices(stateMachine);
		// Choices and junctions gain every transition whose source or target equals their label,
		// in addition to the edges read from their XMI children.
		linkJunctions(stateMachine);

		// take the keyword comments (header, action, ...) into account

		applyComments();

		linkRootRegion(stateMachine);

		// for substatemachines, we do some more operations here

		for (SubState state : stateMachine.getAllRegions(stateMachine.getRoot()))
		{
			onMachineBuilt(state.getRoot());
			linkChoices(state.getRoot());
			linkJunctions(state.getRoot());
		}

		if (codegen.CodegenConfig.getInstance().isSilent())
		{
			System.out.println();
			// Debug dump of every collected transition, printed only when isSilent() is true.
			for (Transition tr : subStates)
			{
				tr.printDebug();
				System.out.println("------------------");
			}
		}
	}

	// single transitions with multiple triggers must be handled specially here.

	private void splitMultiTriggerTransitions(StateChart stateChart) throws CodegenException
	{
		// Copies are gathered in addList and appended after the loop, because adding to subStates
		// while iterating it with for-each would raise ConcurrentModificationException for
		// standard collections.
		List<Transition> addList = new ArrayList<Transition>();

		for (Transition tr : subStates)
		{
			if (tr.countIds()==0)
				continue;
			
			// Index 0 stays on the original transition. A transition with three trigger ids
			// produces two copies, built from getIdAt(1) and getIdAt(2), and prints M1055 once per
			// copy.
			for (int i = 1; i < tr.countIds(); i++)
			{
				System.out
						.println("M1055: Found a transition with multiple triggers. Create multiple transitions from it.");

				// we generate a new transition and add it to the stateChart

				Transition newTransition = new Transition(tr, tr.getIdAt(i));
				// If the copy ends in a choice or junction found by its target id, the copy's id
				// is registered there as an incoming edge; a choice is checked before a junction.
				Choice messege = findChoiceByName(newTransition.getTargetId());
				Shape junction = findJunctionByName(newTransition.getTargetId());

				if (messege != null)
				{
					System.out.println("M1056: Transition with multiple triggers ends in a choice. Update incoming transitions of choice.");
					messege.addIncoming(newTransition.getId());
				}
				else if (junction != null)
				{
					System.out.println("M1057: Transition with multiple triggers ends in a junction. Update incoming transitions of junction.");
					junction.addIncoming(newTransition.getId());
				}

				addList.add(newTransition);
			}

		}
		for (Transition tr : addList)
			subStates.add(tr);
	}

	/**
	 * Reads the body attribute, the uml-namespaced id and the idref of an annotatedElement child
	 * when present. The comment is stored in comments and also returned, so that parseState can
	 * overwrite annotatedId with a state label.
	 */
	protected Comment2 addComment(Element comment)
	{
		Comment2 newComment = new Comment2();

		newComment.body = comment.getAttributeValue("body");
		newComment.id = comment.getAttributeValue("id", umlNamespace);

		Element annotatedElement = comment.getChild("annotatedElement");
		if (annotatedElement != null)
			newComment.annotatedId = annotatedElement.getAttributeValue("idref", umlNamespace);

		comments.add(newComment);

		return newComment;
	}

	protected void linkRootRegion(StateChart stateChart) throws CodegenException
	{
		// Passes the root of the given chart to setDeepHistory on the stateMachine field.
		stateMachine.setDeepHistory(stateChart.getRoot());
	}

	protected void applyComments() throws CodegenException
	{
		// Only comments kept by the subclass filter are examined; a comment without a body is
		// reported and skipped.
		List<Comment2> localComments = filterComments(comments);
		
		for (Comment2 comment : localComments)
		{
			String wholeText = comment.body;
			if (wholeText==null)
			{
				System.out.println("M2007 Info: Comment without (body) content found in the xmi file.");
				continue;
			}
				
			// The keyword is the first line of the body, and text is everything after that many
			// characters, so the keyword line itself never ends up in the stored value.
			String keyword=BodyTextDecoder.firstLine(wholeText);
			String text=wholeText.substring(keyword.length());
			
			// Keywords are matched with startsWith in this order. "stateheader" and
			// "AdditionalLocalMachineVars" need no colon, and "compartment:" is accepted with a
			// lowercase or an uppercase first letter.
			if (keyword.startsWith("header:"))
			{
				// A comment with no annotatedId is still applied and only produces an info
				// message. A comment annotated to an id other than ownerName is skipped entirely.
				if (isOwnerCheckEnabled())	
				{
					if (comment.annotatedId==null)
					{			
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
								System.out.println("M1037 Info: There is a comment with a keyword (header, stateheader ...)");							
								System.out.println("which is not linked to the class containing the state machine.");							
								System.out.println("It is recommended to link the comment to the correct class.");													
						}
					}
					else
					{
						if (!ownerName.equalsIgnoreCase(comment.annotatedId))
						{
							if (codegen.CodegenConfig.getInstance().isDebugOutput())
							{							
								System.out.println("M1038 Info: A comment with keyword (header, stateheader ...) \n"+
										"is linked to another class the slected statemachine is in.\n" + 
										"Therefore this comment will be ignored. Possible reason: \n" + 
										"Depending on your statediagram.model organization, comments are not located \n" + 
										"'below' the selected class.");
							}
							continue;
						}	
					}
				}
				
				String static_head = text;

				// The XML entities are decoded with &amp; last, so "&amp;lt;" becomes "&lt;" and
				// not "<".
				static_head = static_head.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&");

				// The decoded text, with newlines normalized, replaces any earlier header, so when
				// several header comments are present the last one wins.
				info.header = BodyTextDecoder.normalizeNewlines(static_head);
			}
			else if (keyword.startsWith("stateheader"))
			{
				if (isOwnerCheckEnabled())	
				{
					if (comment.annotatedId==null)
					{			
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
								System.out.println("M1037 Info: There is a comment with a keyword (header, stateheader ...)");							
								System.out.println("which is not linked to the class containing the state machine.");							
								System.out.println("It is recommended to link the comment to the correct class.");													
						}
					}
					else
					{
						if (!ownerName.equalsIgnoreCase(comment.annotatedId))
						{
							if (codegen.CodegenConfig.getInstance().isDebugOutput())
							{							
								System.out.println("M1038 Info: A comment with keyword (header, stateheader ...) \n"+
										"is linked to another class the slected statemachine is in.\n" + 
										"Therefore this comment will be ignored. Possible reason: \n" + 
										"Depending on your statediagram.model organization, comments are not located \n" + 
										"'below' the selected class.");
							}
							continue;
						}	
					}
				}
				
				String vtext = text;
				// Unlike the other keywords, &amp; is not decoded here.
				vtext = vtext.replaceAll("&gt;", ">").replaceAll("&lt;", "<");
				// Stored in the inherited alias field. As with the other keywords, a later
				// matching comment overwrites an earlier one.
				alias = BodyTextDecoder.normalizeNewlines(vtext);
			}
			else if (keyword.startsWith("action:"))
			{
				if (isOwnerCheckEnabled())	
				{
					if (comment.annotatedId==null)
					{			
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
								System.out.println("M1037 Info: There is a comment with a keyword (header, stateheader ...)");							
								System.out.println("which is not linked to the class containing the state machine.");							
								System.out.println("It is recommended to link the comment to the correct class.");													
						}
					}
					else
					{
						if (!ownerName.equalsIgnoreCase(comment.annotatedId))
						{
							if (codegen.CodegenConfig.getInstance().isDebugOutput())
							{							
								System.out.println("M1038 Info: A comment with keyword (header, stateheader ...) \n"+
										"is linked to another class the slected statemachine is in.\n" + 
										"Therefore this comment will be ignored. Possible reason: \n" + 
										"Depending on your statediagram.model organization, comments are not located \n" + 
										"'below' the selected class.");
							}
							continue;
						}	
					}
				}
				
				String static_action = text;
				static_action = static_action.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&");
				// The decoded action text is kept in the inherited name field.
				name = BodyTextDecoder.normalizeNewlines(static_action);
			}
			else if (keyword.startsWith("postAction:"))
			{
				if (isOwnerCheckEnabled())	
				{
					if (comment.annotatedId==null)
					{			
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
								System.out.println("M1037 Info: There is a comment with the keyword postAction");							
								System.out.println("which is not linked to the class containing the state machine.");							
								System.out.println("It is recommended to link the comment to the correct class.");													
						}
					}
					else
					{
						if (!ownerName.equalsIgnoreCase(comment.annotatedId))
						{
							if (codegen.CodegenConfig.getInstance().isDebugOutput())
							{							
								System.out.println("M1038 Info: A comment with keyword postAction \n"+
										"is linked to another class the slected statemachine is in.\n" + 
										"Therefore this comment will be ignored. Possible reason: \n" + 
										"Depending on your statediagram.model organization, comments are not located \n" + 
										"'below' the selected class.");
							}
							continue;
						}	
					}
				}

				String static_action = text;
				static_action = static_action.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&");
				// The decoded postAction text is kept in the inherited id field.
				id = BodyTextDecoder.normalizeNewlines(static_action);
			}
			else if (keyword.startsWith("unknownStateHandler:"))			
			{
				if (isOwnerCheckEnabled())	
				{
					if (comment.annotatedId==null)
					{			
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
								System.out.println("M1037 Info: There is a comment with a keyword (header, stateheader ...)");							
								System.out.println("which is not linked to the class containing the state machine.");							
								System.out.println("It is recommended to link the comment to the correct class.");													
						}
					}
					else
					{
						if (!ownerName.equalsIgnoreCase(comment.annotatedId))
						{
							if (codegen.CodegenConfig.getInstance().isDebugOutput())
							{							
								System.out.println("M1038 Info: A comment with keyword (header, stateheader ...) \n"+
										"is linked to another class the slected statemachine is in.\n" + 
										"Therefore this comment will be ignored. Possible reason: \n" + 
										"Depending on your statediagram.model organization, comments are not located \n" + 
										"'below' the selected class.");
							}
							continue;
						}	
					}
				}
				
				String static_action = text;
				static_action = static_action.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&");
				// The decoded handler text is passed to setNote.
				setNote(BodyTextDecoder.normalizeNewlines(static_action));

			}
			else if (keyword.startsWith("AdditionalLocalMachineVars"))
			{
				if (isOwnerCheckEnabled())	
				{
					if (comment.annotatedId==null)
					{			
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
								System.out.println("M1037 Info: There is a comment with a keyword (header, stateheader ...)");							
								System.out.println("which is not linked to the class containing the state machine.");							
								System.out.println("It is recommended to link the comment to the correct class.");													
						}
					}
					else
					{
						if (!ownerName.equalsIgnoreCase(comment.annotatedId))
						{
							if (codegen.CodegenConfig.getInstance().isDebugOutput())
							{							
								System.out.println("M1038 Info: A comment with keyword (header, stateheader ...) \n"+
										"is linked to another class the slected statemachine is in.\n" + 
										"Therefore this comment will be ignored. Possible reason: \n" + 
										"Depending on your statediagram.model organization, comments are not located \n" + 
										"'below' the selected class.");
							}
							continue;
						}	
					}
				}
				String additionalVariables = text;
				additionalVariables = additionalVariables.replaceAll("&gt;", ">").replaceAll(
						"&lt;", "<").replaceAll("&amp;", "&"); 
				// The decoded text is written into the shared CodegenConfig instance, so it stays
				// in effect after this parse.
				CodegenConfig.getInstance().setAdditionalLocalMachineVars(additionalVariables);
			}
			else if (keyword.startsWith("compartment:") || keyword.startsWith("Compartment:"))
			{
				// Unlike the other keywords, a compartment comment has no owner check, but it
				// needs an annotatedId, because that id names the state whose body receives the
				// text.
				if (comment.annotatedId==null)
				{			
					if (codegen.CodegenConfig.getInstance().isDebugOutput())
					{
							System.out.println("M1037 Info: There is a comment with a keyword (header, stateheader ...)");							
							System.out.println("which is not linked to the class containing the state machine.");							
							System.out.println("It is recommended to link the comment to the correct class.");													
					}
					continue;
				}
				
				/*
				 * 
				  Testing condition 1:
				  
				  compartment:do:fDong=true;
				  compartment:do:fDaCh=0;
				  compartment:do:fMidCh=0;
				  
				  compartment:entry:fMix=false;
				  */

				String newCompartmentContent = text.trim();
				// Trimming happens before entity decoding, so whitespace produced by the decoding
				// is kept.
				newCompartmentContent=newCompartmentContent.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&");				

				// The state is searched only in the main chart; when no state has this label,
				// parsing stops with error code 2006.
				Vertex state = findState(comment.annotatedId, stateMachine);
					
				if (state == null)
					throw new CodegenException(
							"Can't find state. This could mean that the statediagram.model organization is not correct. E.g. there are multiple state machines within the same UML Package.",
							2006);

				// The composite flag of the state is passed on, so parseStateBody knows whether
				// the target state has children.
				if (state.isComposite())
					parseStateBody(state, newCompartmentContent, true);
				else
					parseStateBody(state, newCompartmentContent, false);
			}
		}
	}

	/**
	 * Each element must be a uml:Trigger, uml:SignalEvent or uml:Signal; any other type throws.
	 * The element's uml id is matched against transition first ids, and its name becomes the event
	 * of every matching transition.
	 */
	protected void parseTriggers(List<Element> sourceNodes) throws CodegenException
	{
		for (Element tempElement : sourceNodes)
		{
			if (tempElement.getAttributeValue("type", umlNamespace).compareTo("uml:Trigger") == 0
					|| tempElement.getAttributeValue("type", umlNamespace).compareTo("uml:SignalEvent") == 0
					|| tempElement.getAttributeValue("type", umlNamespace).compareTo("uml:Signal") == 0)
			{
				String id = tempElement.getAttributeValue("id", umlNamespace);
				String evname = tempElement.getAttributeValue("name");

				List<Transition> trlist = findTransitionsByTrigger(id);
				// The continue sits inside the debug block; without debug output, an empty list
				// simply makes the loop below run zero times, with the same result.
				if ((trlist.size()==0) && codegen.CodegenConfig.getInstance().isDebugOutput())
				{
						System.out.println("Given trigger id is not linked to a transition: "+evname);
						System.out.println("There seems to be not used transitions defined.\n");
						System.out.println("One reason might be that your triggers are defined not in the class owning the state machine.\n");
						System.out.println("If this was done with intention there is no problem.\n");
						continue;
				}
								
				for (Transition tr : trlist)
				{
					// A blank name leaves the transition's event unset, which the message
					// describes as normal for transitions leaving a choice.
					if (evname == null || evname.length()==0 || evname.trim().length()==0)
					{
						if (codegen.CodegenConfig.getInstance().isDebugOutput())
						{
							System.out.println("Info: There is an event without event name!");														
							System.out.println("This is ok for transitions outgoing from choices.");							
							System.out.println("Ensure all other transitions have a trigger defined.");
						}
					}
					else if (evname.charAt(0) == '#')
					{
						tr.setEvent(BodyTextDecoder.normalizeNewlines(evname.substring(1))); // conditional
						tr.markCondition();
					}
					else if (evname.charAt(0) == '!')
					{
						tr.setEvent(BodyTextDecoder.normalizeNewlines(evname.substring(1)));
						tr.activate();
					}
					else
					{
						tr.setEvent(BodyTextDecoder.normalizeNewlines(evname));
					}					
				}
			}
			else
			{			
				if (tempElement.getAttributeValue("type", umlNamespace).compareTo("uml:Signal") == 0)
				{
					continue;					
				}
				throw new CodegenException("parseUmlTrigger got " + tempElement.getAttributeValue("type", umlNamespace)
							+ " Expecting uml:Trigger");
			}
		}
	}
	
	/**
	 * For every choice in the given chart, scans all of subStates: a transition whose source
	 * equals the choice label becomes an outgoing edge, and one whose target equals it becomes an
	 * incoming edge. Labels were set from XMI ids, so they compare directly with transition ends.
	 */
	protected void linkChoices(StateChart stateChart) throws CodegenException
	{
		for (Choice messege : stateChart.getChoices())
		{
			for (Transition tr : subStates)
			{
				if (tr.getSource().equals(messege.getLabel()))
					messege.addOutgoing(tr.getId());

				if (tr.getTargetId().equals(messege.getLabel()))
					messege.addIncoming(tr.getId());
			}
		}
	}

	/**
	 * Uses the same label matching as linkChoices, applied to junction shapes.
	 */
	protected void linkJunctions(StateChart stateChart) throws CodegenException
	{
		for (Shape junction : stateChart.getJunctions())
		{
			for (Transition tr : subStates)
			{
				if (tr.getSource().equals(junction.getLabel()))
					junction.addOutgoing(tr.getId());

				if (tr.getTargetId().equals(junction.getLabel()))
					junction.addIncoming(tr.getId());
			}
		}
	}

	/**
	 * Mutable result of locateStart: the element where the walk starts and the index of the next
	 * path part to resolve.
	 */
	class PathCursor
	{
		Element	element	= null;
		int			index		= 0;
	};

	/**
	 * Example: for "Model:Pkg:Machine", if locateStart returns the Model element with index 1, the
	 * loop resolves only "Pkg" as a packagedElement of Model, and collectTargets receives that
	 * element together with "Machine". A missing part throws with the part's name.
	 */
	protected void resolvePath(Element modelStart, List<Element> collectedElements, List<Element> blockElements)
			throws CodegenException
	{
		initPathParts();

		readDocumentation(modelStart);
		initRoot(modelStart);

		// locate start of path-query

		PathCursor start = new PathCursor();
		start.index = 0;
		start.element = null;

		locateStart(modelStart, start);
		if (start.element == null)
			throw new CodegenException("Can't find path element " + pathParts[0]);

		// walk the path from the starting point

		for (int level = start.index; level < pathParts.length - 1; level++)
		{
			// Each resolved path part is echoed only when isSilent() is true.
			if (codegen.CodegenConfig.getInstance().isSilent())
				System.out.println(pathParts[level]);

			String currentPart = pathParts[level];

			start.element = findPackagedElement(start.element, currentPart);
			if (start.element == null)
				throw new CodegenException("Can't find path element " + currentPart);
		}

		collectTargets(collectedElements, blockElements, start.element, pathParts[pathParts.length - 1]);
	}

	/**
	 * Reads the exporter name and version from uml Documentation attributes, falling back to its
	 * child elements when the exporter attribute is absent. Without a Documentation element, it
	 * returns "" and exporterVersion keeps its previous value.
	 */
	protected String readDocumentation(Element modelStart)
	{
		String ver = "";
		Element ctElem = modelStart.getChild("Documentation", umlNamespace);
		if (ctElem != null)
		{
			String exporterName = ctElem.getAttributeValue("exporter");
			ver = ctElem.getAttributeValue("exporterVersion");
			if (exporterName == null)
			{
				List<Element> ref = ctElem.getChildren();
				for (Element elem : ref)
				{
					if (elem.getName() == "exporter")
						exporterName = elem.getText();
					if (elem.getName() == "exporterVersion")
						ver = elem.getText();
				}
			}
			exporterVersion = ver;

			if (codegen.CodegenConfig.getInstance().isDebugOutput())
			System.out.println("XMI file generated from " + exporterName + " exporter version " + ver);
		}
		return ver;
	}

	protected String				exporterVersion	= null;
	
	/**
	 * Searches only the direct packagedElement children and returns the first one whose name
	 * matches exactly. Unnamed children are skipped, and the result is null when nothing matches.
	 */
	private Element findPackagedElement(Element parent, String name) throws CodegenException
	{
		List<Element> children = parent.getChildren("packagedElement");

		for (Element child : children)
		{
			String tmpName = child.getAttributeValue("name");
			if (tmpName == null)
				continue;

			if (tmpName.compareTo(name) == 0)
				return child;
		}
		return null;
	}

	/**
	 * Delegates the id search to ElementSearcher, configured with the uml namespace.
	 */
	Element findChildElement(Element parent, String idref)
	{
		return new ElementSearcher(umlNamespace).findById(parent, idref);
	}

	/**
	 * With traverseSuperstate true, new vertices are attached to r and added as chart states; with
	 * false, they only become root states of the chart. A child named Transition is handled before
	 * its type is read, so an untyped transition element is not skipped.
	 */
	protected void parseRegionChildren(Element child, BaseVertex r, boolean traverseSuperstate, StateChart stateChart)
			throws CodegenException
	{
		List<Element> children = child.getChildren();
		for (Element child2 : children)
		{
			if (child2.getName().equalsIgnoreCase("Transition"))
			{
				parseTransition(r, child2);
				continue;
			}

			String type = child2.getAttributeValue("type", umlNamespace);
			if (type == null)
				continue;
			if (type.compareTo("uml:State") == 0)
			{
				BaseVertex ns=null;
				
				// The default parseSubmachineState returns null, so a state with a submachine
				// attribute ends in the exception below unless a subclass overrides it.
				String submachine = child2.getAttributeValue("submachine");
				if (submachine != null)
					ns = parseSubmachineState(child2, r, traverseSuperstate, stateChart, submachine);
				else
					ns = parseState(child2, r, traverseSuperstate, stateChart);
				
				if (ns == null)
					throw new CodegenException(
							"Parsing submachine state failed in XMI ActivityParser. Issue a bug report!");

				if (traverseSuperstate)
				{
					r.addChild(ns);
					stateChart.addState(ns);
				}
				else
				{
					stateChart.addRootState(ns);
				}
			}
			else if ((type.compareTo("uml:Pseudostate") == 0) || (type.compareTo("uml:PseudoState") == 0))
			{
				// A pseudostate without a kind is treated as initial. Kinds not listed in this
				// chain are ignored without a message, while terminate throws.
				String kind = child2.getAttributeValue("kind");
				if (kind == null)
				{
					// a pseudostate without kind is taken as initial state
					parseInitialState(r, traverseSuperstate, child2, stateChart);
				}
				else if (kind.compareTo("initial") == 0)
				{
					parseInitialState(r, traverseSuperstate, child2, stateChart);

					// an optional transition child

					if (!child2.getChildren().isEmpty())
					{
						// An initial pseudostate may carry its outgoing transition as a nested
						// transition child, which is parsed in the context of r.
						Element transition = child2.getChild("transition");
						if (transition != null)
							parseTransition(r, transition);
					}
				}
				else if (kind.compareTo("choice") == 0)
				{
					Choice newChoice = new Choice();

					newChoice.setName(child2.getAttributeValue("name"));
					// The choice label is the XMI id, which is what linkChoices and
					// splitMultiTriggerTransitions compare against transition ends.
					newChoice.setLabel(child2.getAttributeValue("id",umlNamespace));

					parseChoiceEdges(child2, newChoice);

					stateChart.getChoices().add(newChoice);
				}
				else if (kind.compareToIgnoreCase("shallowHistory") == 0)
				{
					// History pseudostates set flags on r, the vertex that owns the region; deep
					// history sets both the flat and the deep flag.
					r.setFlat();
				}
				else if (kind.compareToIgnoreCase("deepHistory") == 0)
				{
					r.setFlat();
					r.setDeep();
				}
				else if (kind.compareToIgnoreCase("terminate") == 0)
				{
					throw new CodegenException("Terminate element is not supported so far!");
				}
				else if (kind.compareToIgnoreCase("final") == 0)
				{
					parseFinalState(r, traverseSuperstate, child2, stateChart);
				}
				else if (kind.compareToIgnoreCase("junction") == 0)
				{
					Shape newJunction = new Shape();

					newJunction.setName(child2.getAttributeValue("name"));
					newJunction.setLabel(child2.getAttributeValue("id",umlNamespace));

					parseJunctionEdges(child2, newJunction);

					stateChart.getJunctions().add(newJunction);

				}
				else if (kind.compareToIgnoreCase("entryPoint") == 0)
				{
					addConnectionPoint(stateChart, child2, kind);
				}
				else if (kind.compareToIgnoreCase("exitPoint") == 0)
				{
					addConnectionPoint(stateChart, child2, kind);
				}
			}
			else if (type.compareTo("uml:FinalState") == 0)
			{
				parseFinalState(r, traverseSuperstate, child2, stateChart);
			}
			else if (type.compareTo("uml:Transition") == 0)
			{
				parseTransition(r, child2);
			}
			else if (type.compareTo("Extension") == 0)
			{

			}
			else
				throw new CodegenException("Unknown type '" + type + "' in state region.");
		}
	}

	protected BaseVertex parseSubmachineState(Element child2, BaseVertex r, boolean traverseSuperstate,
			StateChart stateChart, String submachine) throws CodegenException
	{
		return null;
	}
	
	/**
	 * Default rejection; addConnectionPoint calls this before storing the point, so without an
	 * override an exitPoint pseudostate aborts the parse.
	 */
	protected void unsupportedExitPoint(Element child2, ExitPoint ope) throws CodegenException
	{
		throw new CodegenException("Exit points not supported in this tool statediagram.parser");
	}
	
	/**
	 * Default rejection; addConnectionPoint calls this before storing the point, so without an
	 * override an entryPoint pseudostate aborts the parse.
	 */
	protected void unsupportedEntryPoint(Element child2, EntryPoint ope) throws CodegenException
	{
		throw new CodegenException("Entry points not supported in this tool statediagram.parser");
	}
	
	/**
	 * A final state with a missing or empty name is given the name "FINAL_" followed by nextId().
	 * Like other vertices, it is attached to r only when traverseSuperstate is set.
	 */
	private void parseFinalState(BaseVertex r, boolean traverseSuperstate, Element child2, StateChart stateChart)
			throws CodegenException
	{
		BaseVertex ns = new BaseVertex();
		ns.setLabel(child2.getAttributeValue("id",umlNamespace));
		ns.markFinal();

		String name = child2.getAttributeValue("name");
		if (name == null)
		{
			ns.setName("FINAL_" + nextId());
		}
		else if (name.length() == 0)
		{
			ns.setName("FINAL_" + nextId()); // artifical
																																			// name
		}
		else
			ns.setName(name);

		if (traverseSuperstate)
		{
			r.addChild(ns);
			stateChart.addState(ns);
		}
		else
			stateChart.addRootState(ns);
	}

	/**
	 * A missing source or target is filled with the label of the enclosing vertex and marks the
	 * transition as inner. For example, an element with neither end inside a state labelled "S1"
	 * becomes an inner transition from S1 to S1. With r null, a missing end throws.
	 */
	protected void parseTransition(BaseVertex r, Element child2) throws CodegenException
	{
		Transition tr = new Transition(child2.getAttributeValue("id",umlNamespace));

		String from = child2.getAttributeValue("source");
		if (from == null && r != null) // we have an internal action which
																		// does'nt need source or target
		{
			tr.setSource(r.getLabel());
			tr.setInner(true);
		}
		else
			tr.setSource(from);
		String to = child2.getAttributeValue("target");
		if (to == null && r != null) // we have an internal action which
																	// does'nt need source or target
		{
			tr.setTargetId(r.getLabel());
			tr.setInner(true);
		}
		else
			tr.setTargetId(to);
		String kind = child2.getAttributeValue("kind");
		// An explicit kind="internal" also marks the transition as inner, even when both ends are
		// given.
		if (kind != null && kind.compareToIgnoreCase("internal") == 0)
		{
			tr.setInner(true);
		}

		if (tr.getSource() == null)
			throw new CodegenException("Transiton (" + tr.getId() + ") has no source.");
		if (tr.getTargetId() == null)
			throw new CodegenException("Transiton (" + tr.getId() + ") has no target.");

		parseTransitionExtras(child2, tr);

		subStates.add(tr);
	}

	/**
	 * Each incoming or outgoing child adds its uml idref to the choice; any other child element
	 * throws.
	 */
	protected void parseChoiceEdges(Element child2, Choice newChoice) throws CodegenException
	{
		List<Element> children = child2.getChildren();

		for (Element child3 : children)
		{
			String text = child3.getName();
			if (text.compareTo("incoming") == 0)
			{
				newChoice.addIncoming(child3.getAttributeValue("idref",umlNamespace));
			}
			else if (text.compareTo("outgoing") == 0)
			{
				newChoice.addOutgoing(child3.getAttributeValue("idref",umlNamespace));
			}
			else
				throw new CodegenException("Unknown element in choice: " + text);
		}
	}

	/**
	 * Same rules as parseChoiceEdges, applied to junction shapes.
	 */
	protected void parseJunctionEdges(Element child2, Shape newJunction) throws CodegenException
	{
		List<Element> children = child2.getChildren();

		for (Element child3 : children)
		{
			String text = child3.getName();
			if (text.compareTo("incoming") == 0)
			{
				newJunction.addIncoming(child3.getAttributeValue("idref",umlNamespace));
			}
			else if (text.compareTo("outgoing") == 0)
			{
				newJunction.addOutgoing(child3.getAttributeValue("idref",umlNamespace));
			}
			else
				throw new CodegenException("Unknown element in junction: " + text);
		}
	}

	/**
	 * Initial vertices receive no name, only the XMI id as their label.
	 */
	private void parseInitialState(BaseVertex r, boolean traverseSuperstate, Element child2, StateChart stateChart)
			throws CodegenException
	{
		BaseVertex ns = new BaseVertex();
		ns.markInitial();
		ns.setLabel(child2.getAttributeValue("id",umlNamespace));

		if (traverseSuperstate)
		{
			stateChart.addState(ns);
			// Placing r.addChild here, after addState, sets the parent link of the initial vertex.
			r.addChild(ns); // we need to set parent link in this case...
		}
		else
			stateChart.addRootState(ns);
	}

	/**
	 * A missing name attribute throws. When the state has two or more region children, each region
	 * becomes a SubState with its own chart; a single region is parsed into this vertex within the
	 * current chart. The vertex is returned after finishState, and the caller decides where to
	 * attach it.
	 */
	protected BaseVertex parseState(Element child2, BaseVertex r, boolean traverseSuperstate, StateChart stateChart)
			throws CodegenException
	{
		BaseVertex ns = new BaseVertex();
		ns.setLabel(child2.getAttributeValue("id",umlNamespace));

		String name = child2.getAttributeValue("name");

		if (name == null)
			throw new CodegenException("State name is null " + child2.getAttributeValue("id",umlNamespace));
		else
			ns.setName(name);

		boolean multiRegion = false;
		List<Element> store = child2.getChildren("region");
		if (store.size() > 1)
			multiRegion = true;
		List<Element> children = child2.getChildren();

		for (Element child3 : children)
		{
			String kindname = child3.getName();
			if ("entry".equals(kindname))
			{
				parseEntry(child3, ns, child2.getAttributeValue("id",umlNamespace));
			}
			else if ("exit".equals(kindname))
			{
				parseExit(child3, ns, child2.getAttributeValue("id",umlNamespace));
			}
			else if ("doActivity".equals(kindname))
			{
				parseDoActivity(child3, ns, child2.getAttributeValue("id",umlNamespace));
			}
			else if ("transition".equals(kindname))
			{
				parseTransition(ns, child3);
			}
			else if ("region".equals(kindname))
			{
				if (multiRegion)
				{
					// each region becomes a sub state with its own chart
					
					SubState subState = new SubState(ns, null);

					String regionId;

					String regionName = child3.getAttributeValue("name");

					subState.setRegionId(child3.getAttributeValue("id",umlNamespace));

					if (regionName == null)
						regionId = "REGION_NAME" + regionCounter++;
					else
						regionId = regionName;
					// The region name comes from the name attribute or, failing that, from a
					// REGION_NAME counter value, and is then qualified with the owning state
					// through qualifyName.
					subState.setRegionName(qualifyName(ns, regionId));

					ns.addSubState(subState);

					parseRegionChildren(child3, subState.getRoot().getRoot(), true, subState.getRoot());
				}
				else
				{
					parseRegionChildren(child3, ns, true, stateChart);
				}
			}
			else if ("nestedClassifier".equals(kindname))
			{
				// handling for triggers

				if (child3.getAttributeValue("type", umlNamespace).compareTo("uml:Trigger") == 0)
				{
					String evname = child3.getAttributeValue("name");
					// reference by id to transition
					Transition tr = findFirstTransition(child3.getAttributeValue("id",umlNamespace));

					if (tr != null)
					{
						tr.setEvent(evname);
					}
					else
						throw new CodegenException("Error in looking for idref for eventname " + evname);
				}
				else if (child3.getAttributeValue("type", umlNamespace).compareTo("uml:StateMachine") == 0)
				{
					// eg. case state machine is located within this state but not labeled as region

					// let's check if a region qualifier is given in a uml state like this one
					
					String localRegionName = child3.getAttributeValue("name");
										
					BaseVertex ns2 = null;
					// A name such as "Inner:RegionA" places the nested machine in region "RegionA"
					// of this state and renames the parsed vertex to "Inner". The region is looked
					// up with stateMachine.findRegion, and a null result aborts the parse.
					if (localRegionName.contains(":"))
					{

						int markerPos =localRegionName.indexOf(':'); 
						String extractedRegionName = localRegionName.substring(markerPos+1, localRegionName.length());

						SubState subState = stateMachine.findRegion(ns, extractedRegionName);						
						if (subState == null)
							throw new CodegenException("Internal error, can't find region in statediagram.model. Please submit a bug report with an example statediagram.model triggering this problem.\nRequired region name was "+extractedRegionName);

						// parse the state
						
						ns2 = parseState(child3, subState.getRoot().getRoot(), false, subState.getRoot());
					
						System.out.println(ns2.getName()+"needs to be reallocated to "+extractedRegionName);

						ns2.setName(localRegionName.substring(0, markerPos));
						subState.getRoot().getRoot().addChild(ns2);
						subState.getRoot().addState(ns2);												
					}
					else
					{
						// simple state - parse it
						
						ns2 = parseState(child3, ns, true, stateChart);
						
						// add to chart
						
						ns.addChild(ns2);
						stateChart.addState(ns2);						
					}
				}
			}
			else if ("Extension".equals(kindname) || "incoming".equals(kindname) || "outgoing".equals(kindname))
			{
			}
			else if ("ownedMember".equals(kindname))
			{
				// Only typed members with a kind attribute are examined, and only the two history
				// kinds change the state; other members are ignored.
				if (child3.getAttributeValue("type", umlNamespace) == null)
					continue;

				String type = child3.getAttributeValue("kind");
				if (type == null)
					continue; // non pseudo state items

				if (type.compareTo("shallowHistory") == 0)
					ns.setFlat();
				else if (type.compareTo("deepHistory") == 0)
				{
					// deephistory theoretically implied setShallowHistory
					ns.setFlat();
					ns.setDeep();
				}
			}
			else if ("submachineState".equals(kindname))
			{
				// The vertex label is replaced by the idref, so anything that later matches
				// transitions or comments by label uses that id instead of the state's own.
				ns.setLabel(child3.getAttributeValue("idref",umlNamespace));
			}
			else if ("ownedComment".equals(kindname))
			{
				// The ownedComment child is passed to addComment,
				// and the comment is then bound to this state's label.
				Comment2 newComment = addComment(child3);
				newComment.annotatedId = ns.getLabel();
			}
			else if ("connection".equals(kindname))
			{
				parseConnection(child3, stateChart);
			}
			else if ("connectionPoint".equals(kindname))
			{			
				parseConnectionPoint(child3, stateChart);
			}
			else
				throw new CodegenException("Unknown element named " + kindname + " in state " + ns.getName());
		}
		
		// Runs after every child has been handled, giving subclasses the fully populated vertex.
		finishState(child2, ns);
		
		return ns;
	}

	protected void parseConnectionPoint(Element connectionPointNode, StateChart machine) throws CodegenException
	{
		
	}

	protected void parseConnection(Element connectionNode, StateChart machine) throws CodegenException
	{
		
	}

	// needed to finalize subclass data

	protected void finishState(Element child2, BaseVertex ns)
	{

	}

	/**
	 * Builds the entry or exit point with its name and XMI id as label, then lets the unsupported
	 * hook reject it before it is added to the chart's list.
	 */
	protected void addConnectionPoint(StateChart stateChart, Element child2, String kind) throws CodegenException
	{
		if (kind.compareToIgnoreCase("entryPoint") == 0)
		{
			EntryPoint ep = new EntryPoint();
			ep.setName(child2.getAttributeValue("name"));
			ep.setLabel(child2.getAttributeValue("id",umlNamespace));
			unsupportedEntryPoint(child2, ep);
			stateChart.getEntryPoints().add(ep);
		}
		else if (kind.compareToIgnoreCase("exitPoint") == 0)
		{
			ExitPoint eop = new ExitPoint();
			eop.setName(child2.getAttributeValue("name"));
			eop.setLabel(child2.getAttributeValue("id",umlNamespace));
			unsupportedExitPoint(child2, eop);
			stateChart.getExitPoints().add(eop);
		}
		else
			throw new CodegenException(
					"Unknown connection point type (can be either entryPoint or exitPoint. Please submit a bug report.\n");

	}

	/**
	 * For each label pair, a transition whose source equals the second label gets the first as its
	 * source. The continue then skips the target test for that pair, so a transition whose source
	 * and target both match has only its source rewritten in that pass.
	 */
	protected void relinkTransitions(StateChart stateChart)
	{
		boolean silent = CodegenConfig.getInstance().isSilent();

		for (LabelPair lp : factory)
		{
			for (Transition tr : subStates)
			{
				String from = tr.getSource();
				String to = tr.getTargetId();
				if (from.compareTo(lp.getSecond()) == 0)
				{
					tr.setSource(lp.getFirst());
					if (silent)
						System.out.println("Relink transition with id "+tr.getId()+" old from="+from+" to new from:"+lp.getFirst());
					continue;
				}
				else if (to.compareTo(lp.getSecond()) == 0)
				{
					tr.setTargetId(lp.getFirst());
					if (silent)
						System.out.println("Relink transition with id "+tr.getId()+" old to="+to+" to new to:"+lp.getFirst());
				}
			}
		}

		// register the transitions starting or ending at exit and entry points

		for (ExitPoint exitPoint : stateChart.getExitPoints())
		{
			for (Transition tr : subStates)
			{
				String from = tr.getSource();
				String to = tr.getTargetId();

				// A transition whose target is the exit point counts only as incoming, even if its
				// source is the same point.
				if (to.compareTo(exitPoint.getLabel()) == 0)
				{
					exitPoint.addIncoming(tr.getId());
					if (silent)
						System.out.println("Add incoming transition with id "+tr.getId()+" to exit point:"+exitPoint);
				}
				else if (from.compareTo(exitPoint.getLabel()) == 0)
				{
					exitPoint.addOutgoing(tr.getId());
					if (silent)
						System.out.println("Add outgoing transition with id "+tr.getId()+" to exit point:"+exitPoint);
				}
			}
		}

		for (EntryPoint entryPoint : stateChart.getEntryPoints())
		{
			for (Transition tr : subStates)
			{
				String from = tr.getSource();
				String to = tr.getTargetId();

				// Entry points use the same rule: a target match wins over a source match.
				if (to.compareTo(entryPoint.getLabel()) == 0)
				{
					entryPoint.addIncoming(tr.getId());
					if (silent)
						System.out.println("Add incoming transition with id "+tr.getId()+" to entry point:"+entryPoint);
				}
				else if (from.compareTo(entryPoint.getLabel()) == 0)
				{
					entryPoint.addOutgoing(tr.getId());
					if (silent)
						System.out.println("Add outgoing transition with id "+tr.getId()+" to entry point:"+entryPoint);
				}
			}
		}

	}

	/**
	 * Raw XMI comment data: body text, the comment's own id, and the id of the element it
	 * annotates, which may be set from the XMI or assigned by parseState.
	 */
	public class Comment2
	{
		String body;
		String id;
		String annotatedId;

		Comment2()
		{

		}

		/**
		 * Copies all three fields; since they are Strings, the copy shares no mutable state with
		 * the original.
		 */
		Comment2(Comment2 other)
		{
			body = other.body;
			id = other.id;
			annotatedId = other.annotatedId;
		}
	}

	/**
	 * Accumulated by addComment during region and state parsing, and read once by applyComments
	 * through filterComments.
	 */
	protected List<Comment2>	comments	= new ArrayList<Comment2>();
}
