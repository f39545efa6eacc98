/*
 * Builds a StateChart from the XML of a diagram file: parseElement walks the diagram's children,
 * and readState recurses into nested states. A State element is classified by its Text child:
 * <name> marks a choice, (name) a junction and [name] a link state, while anything else is an
 * ordinary state. After the walk, linked compartment notes are applied to matching states and
 * choices and junctions are tied to transition ids. Pairs of same-named link states are then
 * spliced out by merging their two transitions. Transitions and link states live in fields shared
 * by these steps.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.NamePair;
import statediagram.model.Shape;
import statediagram.model.StateChart;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import text.BodyTextDecoder;

/**
 *
 * This statediagram.parser analyzes cadifra model files.
 *
 */
public class XmlStateDiagramParser extends BaseParser
{
	/**
	 * Link states gathered during the walk; resolveLinkStates removes each entry it resolves.
	 */
	List<LinkState> linkStates = new ArrayList<LinkState>();
	
	/**
	 * Groups the elements that share one bracketed name; incoming holds the XML ids of those
	 * elements, and resolveLinkStates requires exactly two of them.
	 */
	private class LinkState
	{
		private String      name = null;
		private List<String> incoming = new ArrayList<String>();
		
		void setName(String name)
		{
			this.name = name;
		}
		
		String getName()
		{
			return name;
		}
		
		/**
		 * True when the given id is one of this link state's element ids.
		 */
		boolean hasIncoming(String transTarget)
		{
			return incoming.contains(transTarget);
		}
		
		void addIncoming(String incoming)
		{
			this.incoming.add(incoming);
		}

		int incomingCount()
		{
			return incoming.size();
		}
	}
	
	/**
	 * Linear search by name that returns null when no link state with that name was seen yet.
	 */
	LinkState findLinkState(String name)
	{
		for (LinkState state : linkStates)
			{
			  if (state.getName().equals(name))
			  	{
			  		return state;
			  	}
			}
		return null;
	}
	
	/**
	 * Prints vertex names each followed by ->, then ends the line.
	 */
	void printPath(List<BaseVertex> path)
	{
		for (BaseVertex v : path)
			{
				System.out.print(v.getName() + "->");
			}
		System.out.println("");
	}
		
	/** 
	 * {@inheritDoc}
	 */
		@Override
		public void parseElement(Element diagram) throws CodegenException 
		{
			// A fresh chart for each call; transitions read here go into the inherited subStates
			// list.
			stateMachine = new StateChart();

			List<NamePair> notes = new ArrayList<NamePair>();
			// The ProductVersion attribute on the root element is the only format check.
			Attribute version = diagram.getAttribute("ProductVersion");
			if (version == null)
				{
					throw new CodegenException("Exception: The Cadifra statediagram.model file is not well formed or it is not a Cadifra file.");
				}
			List<Element> states = diagram.getChildren();
			for (Element state : states)
				{
					// Top-level states are tested in the order choice, junction, link state;
					// nested states in readState test link state before junction.
					if (state.getName() == "State")
						{ 
							if (hasAngleText(state))
								{
									Choice choice = new Choice();
									
									readChoice(state, choice);
									
									stateMachine.getChoices().add(choice);
								}
							else if (hasParenText(state))
								{
									Shape junction = new Shape();
									
									readJunction(state, junction);
									
									stateMachine.getJunctions().add(junction);
								}
							else if (hasBracketText(state))
								{
									LinkState linkState= new LinkState();
									
									readLinkState(state, linkState);

									// Elements with the same bracketed name share one LinkState,
									// each adding its own element id; two elements named [X] give
									// one entry with two ids.
									LinkState previousState = findLinkState(linkState.getName());
									
									if (previousState == null)
										{
											linkState.addIncoming(state.getAttributeValue("id"));
									    linkStates.add(linkState);
										}
									else
										{
											previousState.addIncoming(state.getAttributeValue("id")); 
										}
								}
							else
								{
								  // readState returns its argument, so this check never skips a
								  // state.
								  BaseVertex newState = new BaseVertex();

								  if (readState(state, newState) != null) // read recursively a state...
								  	{
								  		stateMachine.addRootState(newState);
								  	}
								}
						}
					else if (state.getName() == "InitialState") 
						{
							BaseVertex initialState = new BaseVertex();
							
							initialState.markInitial();

							if (readState(state, initialState) != null)
								{
									stateMachine.addRootState(initialState);
								}
						} 		
					else if (state.getName() == "FinalState") 
						{
							BaseVertex finalState = new BaseVertex();
							
							finalState.markFinal();
							// The generated name is set before readState, and a Text child inside
							// the element replaces it.
							finalState.setName("FINAL" + nextId());
							if (readState(state, finalState) != null)
								{
									stateMachine.addRootState(finalState);
								}
						}
					else if (state.getName() == "Transition")
						{
							// At this point a transition holds only element ids as source and
							// target.
							Transition newSubState = readTransition(state);

							subStates.add(newSubState);
						} 
					else if (state.getName() == "Note") 
						{
							// Notes are collected first and applied once all states exist.
							readNote(state, notes);
						}
				}
			// Each pair holds the id a note points to and its body; the body is parsed into every
			// visible state whose label equals that id.
			for (NamePair msg : notes)
				{
					String stateName = msg.getFirst();
				 
					for (Vertex state : stateMachine.getVisibleStates())
						{
							if (state.getLabel().compareTo(stateName) == 0)
								{
									parseStateBody(state, msg.getSecond(), true);
								}
						}
				}
			// Choices and junctions are linked to transitions by label before link state
			// transitions are merged.
			stateMachine.setDeepHistory(stateMachine.getRoot());
			connectChoices();
		  connectJunctions();
		  resolveLinkStates();
			if (CodegenConfig.getInstance().isSilent() == true)
			  {
				  stateMachine.printTree();
				  System.out.println();
					
					for (Transition sub : subStates)
						{
							sub.printDebug();
							System.out.println("------------------");
						}
			  }
		}

		/**
		 * True if any Text child is wrapped in angle brackets, such as <check>; a lone < does not
		 * count because it must also end with >.
		 */
		private boolean hasAngleText(Element state)
		{
			boolean found = false;
			List<Element> children = state.getChildren();
			
			for (Element c : children)
				{
					if (c.getName() == "Text")
						{
							String text = c.getValue();
							
							if (text.startsWith("<") && text.endsWith(">"))
								{
									found = true;
								}
						}
				}
			return found;
		}

		/**
		 * Same test with square brackets, marking a link state such as [X].
		 */
		private boolean hasBracketText(Element state)
		{
			boolean found = false;
			List<Element> children = state.getChildren();
			
			for (Element c : children)
				{
					if (c.getName() == "Text")
						{
							String text = c.getValue();
							
							if (text.startsWith("[") && text.endsWith("]"))
								{
									found = true;
								}
						}
				}
			return found;
		}

		/**
		 * Same test with parentheses, marking a junction such as (j).
		 */
		private boolean hasParenText(Element state)
		{
			boolean found = false;
			List<Element> children = state.getChildren();
			
			for (Element c : children)
				{
					if (c.getName() == "Text")
						{
							String text = c.getValue();
							
							if (text.startsWith("(") && text.endsWith(")"))
								{
									found = true;
								}
						}
				}
			return found;
		}

		/**
		 * Returns the first unused name of the form __C0, __C1 among the choices already in the
		 * chart; with __C0 and __C1 taken it gives __C2. The choice being read is not yet in that
		 * list, so repeated calls during one readChoice return the same value.
		 */
		private String newChoiceId()
		{
			String result = "";
			int    counter = 0;
			List<String> namesList = new ArrayList<String>();
		
			for (Choice item : stateMachine.getChoices())
				{
					namesList.add(item.getName());
				}
		  do
		  	{
		  		result = "__C" + counter++;
		  	}
		  while (namesList.contains(result));
			
			return result;
		}
	
		/**
		 * Same scheme as newChoiceId, using the __J prefix and junction names.
		 */
		private String newJunctionId()
		{
			String result = "";
			int    counter = 0;
			List<String> namesList = new ArrayList<String>();
		
			for (Shape item : stateMachine.getJunctions())
				{
					namesList.add(item.getName());
				}
		  do
		  	{
		  		result = "__J" + counter++;
		  	}
		  while (namesList.contains(result));
			
			return result;
		}
	
		/**
		 * Labels the choice with the element id and names it from the first non-empty <name> Text
		 * child, brackets stripped. Each child passed before that match sets a generated name,
		 * which the match then overwrites; <> counts as no name.
		 */
		void readChoice(Element choiceState, Choice container) throws CodegenException
		{
			container.setLabel(choiceState.getAttributeValue("id"));
			
			List<Element> children = choiceState.getChildren();
			
			for (Element c : children)
				{
					if (c.getName() == "Text")
						{
							String name = c.getValue();
							
							if (name.startsWith("<") && name.endsWith(">"))
								{
									name = name.substring(1, name.length() - 1);
									
									if (name.isEmpty() == false)
										{
											container.setName(name);
								    	return;
										}
								}
						}
					container.setName(newChoiceId()); // no name found, generate one...
				}
		}

		/**
		 * Takes the name from the first bracketed Text child; an empty [] raises an error, and
		 * with no bracketed text the name stays unset.
		 */
		void readLinkState(Element linkStateElement, LinkState container) throws CodegenException
		{
			List<Element> children = linkStateElement.getChildren();
			
			for (Element c : children)
				{
					if (c.getName() == "Text")
						{
							String name = c.getValue();
							
							if (name.startsWith("[") && name.endsWith("]"))
								{
									name = name.substring(1, name.length() - 1);
									
									if (name.isEmpty() == false)
										{
											container.setName(name);
								    	return;
										}
									else
										{
											throw new CodegenException("missing name for linkstate");
										}
								}
						}
				}
		}

		/**
		 * Works like readChoice with parentheses: the first non-empty (name) wins, otherwise a
		 * generated __J name is used.
		 */
		void readJunction(Element junctionState, Shape container) throws CodegenException
		{
			container.setLabel(junctionState.getAttributeValue("id"));
			
			List<Element> children = junctionState.getChildren();
			
			for (Element c : children)
				{
					if (c.getName() == "Text")
						{
							String name = c.getValue();
							
							if (name.startsWith("(") && name.endsWith(")"))
								{
									name = name.substring(1, name.length() - 1);
									
									if (name.isEmpty() == false)
										{
											container.setName(name);
								    	return;
										}
								}
						}
					container.setName(newJunctionId()); // no name found, generate one...
				}
		}
	
		/**
		 * This method parses a state element: its name, its compartments
		 * and its nested states, choices, junctions and link states.
		 * 
		 * @param child The state element of the model file.
		 * @param state The state to fill.
		 * 
		 * @throws CodegenException 
		 */
		BaseVertex readState(Element child, BaseVertex state) throws CodegenException
		{
			List<Element> children = child.getChildren();
			Iterator<Element> it = children.iterator();
			
			// The element id becomes the label by which transitions, notes, choices and junctions
			// refer to this state.
			state.setLabel(child.getAttributeValue("id"));
			while (it.hasNext())
				{
					Element subelement = it.next();
					
					if (subelement.getName() == "Text")
						{
							String name = subelement.getValue();
							// state name
							name = stripHistoryMarker(state, name);
							// The name is taken after stripHistoryMarker has seen it together with
							// the state; a later Text child replaces an earlier name.
							state.setName(name);
						}
					else if (subelement.getName() == "Compartment")
						{
							// The compartment's Text child is parsed as the state's body.
							Element text = subelement.getChild("Text");
							String body = text.getValue();
						
							parseStateBody(state, body, false);  
						}
					else if (subelement.getName() == "State")
						{
							if (hasAngleText(subelement))
								{
									Choice choice = new Choice();
									
									readChoice(subelement, choice);
									
									stateMachine.getChoices().add(choice);
								}
							else if (hasBracketText(subelement))
								{
							    LinkState linkState= new LinkState();
							    
									readLinkState(subelement, linkState);

									LinkState previousState = findLinkState(linkState.getName());
									
									if (previousState == null)
										{
											linkState.addIncoming(subelement.getAttributeValue("id")); 
									    linkStates.add(linkState);
										}
									else
										{
											previousState.addIncoming(subelement.getAttributeValue("id")); 
										}
								}
							else if (hasParenText(subelement))
								{
									Shape junction = new Shape();
									
									readJunction(subelement, junction);
									
									stateMachine.getJunctions().add(junction);
								}
							else
								{
									// Nested ordinary states are registered both as children of
									// this state and in the chart's state list.
									BaseVertex innerState = new BaseVertex();
								
									innerState.setLabel(subelement.getAttributeValue("id"));
									readState(subelement, innerState);
									state.addChild(innerState);
									stateMachine.addState(innerState);
								}
						} 
					else if (subelement.getName() == "FinalState")
						{
							BaseVertex endState = new BaseVertex();
						
							endState.markFinal();
							// Nested final states are named with FINAL_ plus nextId, and top-level
							// ones with FINAL and no underscore.
							endState.setName("FINAL_" + nextId());
							if (readState(subelement, endState) != null)
								{
									state.addChild(endState);
									stateMachine.addState(endState);
								}
						}
					else if (subelement.getName() == "InitialState") 
						{
							BaseVertex initialState = new BaseVertex();
						
							initialState.markInitial();
							if (readState(subelement, initialState) != null)
								{
									stateMachine.addState(initialState);
									state.addChild(initialState);								
								}
						}
				}
			// The argument is returned on every path that does not throw.
			return state;
		}

	  /**
	   * For each choice, records as outgoing every transition whose source equals the choice's
	   * element id, and as incoming every transition whose target equals it.
	   */
	  void connectChoices() throws CodegenException
	  {
			for (Choice choice : stateMachine.getChoices())
				{
					for (Transition t : subStates)
						{
							if (t.getSource().equals(choice.getLabel()) == true)
								{
									choice.addOutgoing(t.getId());
								}
							if (t.getTargetId().equals(choice.getLabel()) == true)
								{
									choice.addIncoming(t.getId());
								}
						}
				}
		
	  }
	  
	  /**
	   * Same matching as connectChoices, applied to junctions.
	   */
	  void connectJunctions() throws CodegenException
	  {
			for (Shape junction : stateMachine.getJunctions())
				{
					for (Transition t : subStates)
						{
							if (t.getSource().equals(junction.getLabel()) == true)
								{
									junction.addOutgoing(t.getId());
								}
							if (t.getTargetId().equals(junction.getLabel()) == true)
								{
									junction.addIncoming(t.getId());
								}
						}
				}
		
	  }

	  /**
	   * Splices out each pair of link states. For [X] drawn twice with ids e1 and e2, a transition
	   * A to e1 becomes outTrans and e2 to B becomes inTrans; outTrans is retargeted to B and
	   * inTrans is removed. This leaves one A to B transition with the first transition's id and
	   * label. If several transitions match, the last one wins; a wrong element count or a missing
	   * side stops the parse.
	   */
	  private void resolveLinkStates() throws CodegenException
	  {
	  	Transition inTrans = null;
	  	Transition outTrans = null;
	  	List<LinkState> assignedStates = new ArrayList<LinkState>();
	  	
	  	// Every entry is resolved or rejected in the first pass, so the loop body runs once;
	  	// removal happens after the inner loop so linkStates is not changed while being iterated.
	  	do
	  		{
	  			for (LinkState s : linkStates)
			  		{
			  			if (s.incomingCount() != 2)
			  				{
			  					throw new CodegenException("E2020: Always exacatly two pseudostates with the same name, one incoming and one outgoing transition is required in a model file. Check your model");
			  				}
			  			assignedStates.add(s);
			  			inTrans = null;
			  			outTrans = null;
			  			for (Transition t : subStates)
			  				{
			  					if (s.hasIncoming(t.getSource()) == true)
			  						{
			  							inTrans = t;
			  						}
			  					else if (s.hasIncoming(t.getTargetId()) == true)
			  						{
			  							outTrans = t;
			  						}
			  				}
			  			if ((inTrans != null) && (outTrans != null))
			  				{
			  					// The transition entering the first link element takes over the
			  					// target of the transition leaving the second.
			  					outTrans.setTargetId(inTrans.getTargetId());
			  					subStates.remove(inTrans);
			  				}
			  			else
			  				{
			  					throw new CodegenException("E2020: Always exacatly two pseudostates with the same name, one incoming and one outgoing transition is required in a model file. Check your model");
			  				}
			  		}
			  	for (LinkState s : assignedStates)
			  		{
			  			linkStates.remove(s);
			  		}
	  		}
	  	while (linkStates.size() > 0);
	  }
	  
		/**
		 * Builds a transition from the element id, its End children and its label text. An End
		 * with Type 1 gives the source element id and any other Type gives the target. A label
		 * found at Segment, Anchor, FreeText, Text goes to parseActionLabel, and every such
		 * Segment is parsed into the same transition.
		 */
		Transition readTransition(Element child) 
		{
			List<Element> children = child.getChildren();
			
			Iterator<Element> it = children.iterator();
			Transition newTrans = new Transition(child.getAttributeValue("id"));

			while (it.hasNext())
				{
					Element subelement = it.next();
					
					if (subelement.getName() == "End")
						{
							if (subelement.getAttributeValue("Type").compareTo("1") == 0) 
								{
									newTrans.setSource(subelement.getAttributeValue("State"));
								}
							else
								{
									newTrans.setTargetId(subelement.getAttributeValue("State"));
								}
						} 
					else if (subelement.getName() == "Segment")
						{
							 List<Element> segments =  subelement.getChildren();
							 if (segments == null)
								 break;
							 
							 Element anchor = subelement.getChild("Anchor");
							 if (anchor != null)
								 {
								   Element freeText = anchor.getChild("FreeText");
								   if (freeText != null)
									   {
									     Element text = freeText.getChild("Text");
									     if (text != null)
									    	 {
									    	 	 parseActionLabel(text.getValue(), newTrans);
									    	 }
									   }
								 }
						}
				}
			return newTrans;
		}

	/**
	 * Sorts a note into settings or a compartment. Without a NoteConnector the text is read line
	 * by line: each recognised keyword stores all text below its line, a later keyword overwrites
	 * only its own setting, and header: takes everything below it and ends the scan. With a
	 * connector, only a note whose first line starts with Compartment: or compartment: is kept:
	 * its trimmed rest is paired with the connector End's Party attribute.
	 */
	private void readNote(Element note, List<NamePair> results)
	{
		String data = note.getChild("Text").getValue();

		if (note.getChild("NoteConnector") == null)
			{	
				// An unlinked note holds the optional header, the unknownStateHandler,
				// the additional local machine vars ("AdditionalLocalMachineVars: bool x = true")
				// and the action and postAction code.
				while (data.length() != 0)
					{
						String headerLine = BodyTextDecoder.firstLine(data);
						
						// Cutting off the first line moves the loop forward, leaving data with
						// only the text below the keyword line.
						data = data.substring(headerLine.length());
				        		
						if (headerLine.startsWith("header:"))
							{
								info.header = data;
								return;
							}
						else if (headerLine.startsWith("unknownStateHandler:"))
							{
								setNote(data); 
								continue;
							}
						else if (headerLine.startsWith("AdditionalLocalMachineVars:"))
							{
								CodegenConfig.getInstance().setAdditionalLocalMachineVars(data);
								continue;
							}
						else if (headerLine.startsWith("action:"))
							{
							  name = data;
								continue;
							}
						else if (headerLine.startsWith("postAction:"))
							{
							  id = data;
								continue;
							}
					}
			}
		else
			{
				String headerLine = BodyTextDecoder.firstLine(data);
				
				data = data.substring(headerLine.length());
				if ((headerLine.startsWith("Compartment:") == false) && (headerLine.startsWith("compartment:") == false))
					{
						System.out.println("A linked note starts not with 'Compartment' and is therefore ignored");
					}
				else
					{
						Element connector = note.getChild("NoteConnector");
				
						if (connector != null)
							{
						    Element end = connector.getChild("End");
						    if (end != null)
							    {
						        String full = end.getAttributeValue("Party");
						        
						        // First holds the Party value, which parseElement compares with
						        // state labels; second holds the compartment body.
						        NamePair msg = new NamePair();
						        msg.setSecond(data.trim());
						        msg.setFirst(full);
						        results.add(msg);
							    }
							}
						else
							{
								System.out.println("Warning: Note with keyword 'compartment:' not linked to a state");
							}
					}
			}
	}
	
	/**
	 * Returns the diagram name held in the inherited info object.
	 */
	public String getDiagramName()
	{
		return info.diagramName;
	}

}
