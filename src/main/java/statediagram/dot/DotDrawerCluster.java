/*
 * Turns a state-chart model into Graphviz dot text. drawHeader writes the graph-wide settings,
 * drawStateMachine walks a vertex list and writes nodes and clusters, and drawTransitions writes
 * the edges. Both drawing methods name nodes "struct" plus a state label, so the two must agree on
 * names. A composite state becomes a cluster named "cluster" plus its name, and its entry point
 * becomes the node "structDefault" plus that name, so edges into or out of a composite attach
 * there and use lhead or ltail to stop at the cluster border. Each region of an orthogonal state
 * is rendered to a separate image through DiagramExporter and GraphvizRenderer. The draw mode,
 * read through isHorizontal, decides whether active states and hot transitions are drawn in red or
 * blue.
 */
package statediagram.dot;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.drawer.DiagramDrawer;
import statediagram.drawer.DiagramExporter;
import statediagram.drawer.DiagramExporter.DrawMode;
import statediagram.timer.StateChartExecutor;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.GraphvizRenderer;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * 
 * This class draws a StateChart into dot/graphviz format. 
 * Hot transitions are drawn in blue.   
 *
 */
public class DotDrawerCluster extends DotLabelFormatter implements DiagramDrawer {
		
	/**
	 * When true, an edge for which crossesCluster holds is routed through an invisible point node
	 * rather than drawn directly; it starts as true.
	 */
	boolean useHiddenPoints = true;
	/**
	 * Numbers the invisible wrapper clusters. It grows by eight for each composite state and is
	 * never reset on this instance, so wrapper names stay distinct across repeated calls.
	 */
	int clusterCounter = 0;
	/**
	 * Static, so one sequence of "hiddenN" point names is shared by every instance and every
	 * drawing in the process.
	 */
	static int hiddenCounter = 0;
	
	/**
	 * Starts as SIMULATION, so highlighting is on until setDrawMode passes NOTHING.
	 */
	private DrawMode mode = DrawMode.SIMULATION;
	
	String hiddenStateName() {
		return "hiddenState";
	}	
	
	@Override
	public void setDrawMode(DrawMode mode) {
		this.mode = mode;
	}
	
	@Override
	public boolean isHorizontal() {
		// Every mode except NOTHING gives true. In this class the result only switches red/blue
		// highlighting on or off; the layout direction is chosen in drawHeader.
		if (this.mode != DrawMode.NOTHING)
			return true;
		return false;
	}
	
	/**
	 * Put a note icon on the state. This is only done if the state has a note and if the notes are selected
	 * for display.  
	 */
	private String drawNote(Vertex leaf, DiagramModel model) {
		// The note is drawn only when the state has a comment and the configuration enables state
		// notes; in every other case the result is empty.
		if (!leaf.hasComment() || !CodegenConfig.getInstance().isShowStateNotes())
			return "";
		try {
			
			StringWriter output = new StringWriter();
			// Font and color values are wrapped in double quotes so that a value containing spaces
			// stays a single dot attribute value.
			String fontSizeString = "\"" + CodegenConfig.getInstance().getStateNotesFontSize() + "\"";
			String fontNameString = "\"" + CodegenConfig.getInstance().getStateNotesFont() + "\"";
			String fontColorString =  "\"" + CodegenConfig.getInstance().getStateNotesFontColor() + "\"";
			String outlineColorString =  "\"" + CodegenConfig.getInstance().getStateNotesFrameColor() + "\"";
			Vertex defaultState = null;
			// A composite has no node of its own, so its note is tied to the structDefault node
			// with lhead pointing at the composite's cluster; the dashed connector then ends at
			// the cluster border.
			if (leaf.isComposite()) {
				String pseudoName = "Default" + leaf.getName();
				output.append("\n");
				output.append("struct" + pseudoName + "Note [shape=note, fillcolor=\"" + CodegenConfig.getInstance().getStateNotesFillColor() + 
						"\" style=filled , label=<" + escapeHtml(leaf.getComment()) + "> fontname=" + fontNameString + 
						" fontsize=" + fontSizeString + " fontcolor=" + fontColorString + " color=" + 
						outlineColorString +" ]; \n");	
				output.append("struct" + pseudoName + "Note"+ " -> " + "struct" + pseudoName + "[color=" + outlineColorString +", style=dashed, arrowhead=none, penwidth=1 lhead=" +  "cluster" + leaf.getName() +"];\n");
			}
			else {
				output.append("\n");
				output.append("struct" + leaf.getName() + "Note [shape=note, fillcolor=\"" + CodegenConfig.getInstance().getStateNotesFillColor() + 
						"\" style=filled , label=<" + escapeHtml(leaf.getComment()) + "> fontname=" + fontNameString + 
						" fontsize=" + fontSizeString + " fontcolor=" + fontColorString + " color=" + 
						outlineColorString +" ]; \n");	
				// A leaf state's note is tied directly to the state's own node by an undirected
				// dashed line.
				output.append("struct" + leaf.getName() + "Note"+ " -> " + "struct" + leaf.getName() + "[color=" + outlineColorString +", style=dashed, arrowhead=none, penwidth=1];\n");
			}		
		return output.toString();
		}
		catch (Exception e ) {
			// Any failure while building the note, including a failing configuration getter, drops
			// only the note and leaves the rest of the diagram intact.
			return "";
		}
		
	}
	
	/**
	 * Dispatches on the kind of each vertex. A choice becomes a diamond, an initial state a filled
	 * circle, a final state a double circle, a composite a nested cluster, a state with regions an
	 * HTML table, and anything else a rounded box. The method calls itself for the children of a
	 * composite and for the choices that target a state. It appends those results in place, so the
	 * nesting of the returned text follows the nesting of the model.
	 */
	@Override
	public String drawStateMachine(DiagramModel model, List<Vertex> stateSet, Set<Vertex> activeStateSet, List<Transition> hotTransitions, StateChartExecutor fwProcessor, Vertex selectedState, List<StateWithCoordinates> stateCoordinateList) {
		StringWriter output = new StringWriter();			
		// This character limit is applied to entry, exit and do code and to inner-event text.
		int nrOfChars = CodegenConfig.getInstance().getNumberOfEntryExitDoCodeChars();
				
		for (Vertex state : stateSet) {
			if (state instanceof Choice)
				output.append(drawDiamond(activeStateSet, state));
			else	if (state.isInitial()) {
				// this needs to be drawn as fat dot extra
				String color = "";
				// The initial dot is filled blue only when it is active and highlighting is
				// enabled.
				if (containsState(state, activeStateSet) && isHorizontal()) 
					color = "fillcolor=blue,";
				else
					color = "fillcolor=black,";	
				String labelHDirection = " ";
				// The marker shows the history kind of the container, not of the initial state.
				// Deep is tested first, so "(H*)" wins if both flags are set.
				if (state.getContainer().isDeep())
					labelHDirection = "(H*)";
				else if (state.getContainer().isFlat())
					labelHDirection = "(H)";

				// The node name "structDefault" plus the container name must match the name
				// drawTransitions and drawNote use for a composite's entry point. The 3x3 table
				// puts compass-named port cells around the centered history marker.
				output.append("struct"+ "Default" + state.getContainer().getName() +"[shape=circle, " + fontSizeDefinition() + ", height=0.3, width=0.3," + " fixedsize=true, " + fontDefinition() + ", fontcolor=white," + color + "  style=filled label=< <TABLE BORDER=" + "\"0\"" + ">"); 
				output.append("<TR><TD PORT=" + "\"NW\"" + "></TD> <TD PORT=" + "\"N\"" + "></TD> <TD PORT=" + "\"NE\"" +"></TD></TR>");
				output.append("<TR><TD PORT=" + "\"W\"" + "> </TD> <TD BORDER=" + "\"0\"" + " ALIGN=" + "\"CENTER\"" + "> <FONT COLOR=" + "\"white\"" + ">" + labelHDirection + "</FONT>  </TD> <TD PORT=" + "\"E\"" + "></TD></TR>");
				output.append("<TR><TD PORT=" + "\"SW\"" + "></TD><TD PORT=" + "\"S\"" + "></TD><TD PORT=" + "\"SE\"" +"></TD></TR>");
				output.append("</TABLE>");
				output.append(" >");     
				output.append("];");    		
		
					// Choices targeted by the initial state are written straight after it, so they
					// are placed in the same enclosing cluster.
					for (Choice c : model.getChoicesTargeted(state)) {
						output.append(drawDiamond(activeStateSet, c));		
					}
			}
			else if (state.isFinal()){
				// this needs to be drawn as fat dot extra
				output.append(drawNote(state, model));
				// drawCircle declares the node with its xlabel. The statement that follows names
				// the same node again, and dot merges repeated node statements, with later
				// attribute values winning, so it sets the fill and the empty label.
				output.append(drawCircle(activeStateSet, state));
				if (containsState(state, activeStateSet) && isHorizontal()) {
					String s = "struct" + getStateLabel(state) +"[label=< >,shape=doublecircle, width=0.4, " + fontDefinition() + ", fillcolor=blue,fixedsize=true, height=0.2, width=0.2, style=filled" + "];\n";
					output.append(s);
				}					
				else {
					String s = "struct" + getStateLabel(state) +"[label=< >,shape=doublecircle, width=0.4, " + fontDefinition() + ", fillcolor=black, fixedsize=true, height=0.2, width=0.2, style=filled" +"];\n";
					output.append(s);	
				}					
			}
			else {
				output.append(drawNote(state, model));
		    	// getNote holds the uid of another node. Placing both nodes in a rank=same group
		    	// makes dot lay them out side by side; a composite adds no name to the group.
		    	if (state.hasNote()) {
		    		output.append("{rank = same ; " + declareNode(model, state) + drawLabelFor(model, state.getNote()) + "}\n");
		    	}
		    					
				// draw entry do and exit actions 	
					  
				String entry = "";
				String exit = "";
				String _do = "";
								
				String stateText = "";	
			
				// entry, exit and _do stay empty when code display is off; has*Code checks below
				// still decide whether their rows are written.
				if (CodegenConfig.getInstance().isDisplayEntryExitDoCode()) { 
					// Each action is cut to nrOfChars. When code display is off, all three stay
					// empty.
					entry = truncate(state.getEntryAction(),  nrOfChars);
					exit = truncate(state.getExitAction(),  nrOfChars);
					_do =   truncate(state.getDoAction(),  nrOfChars);
							
					// get the inner events and associated code. 
					for (Transition trans : hotTransitions) {
						// Only transitions in hotTransitions are checked. Those whose source
						// equals this state's label and that are inner become "Inner Event" rows,
						// shown in blue when the state is active and highlighting is on.
						if (trans.getSource().equals(state.getLabel())) {
							if (trans.isInner()) {
								if (containsState(state, activeStateSet) && isHorizontal()) 
									stateText = stateText + "<TR><TD ALIGN=" + "\"text\"" + " COLSPAN=\"3\">Inner Event:<br ALIGN=\"LEFT\"/><font color=\"blue\">" + escapeHtml(truncate(trans.toString(), nrOfChars)) + " </font><br ALIGN=\"LEFT\"/></TD></TR>" ;
								else
									stateText = stateText + "<TR><TD ALIGN=" + "\"text\"" + " COLSPAN=\"3\">Inner Event:<br ALIGN=\"LEFT\"/><font color=\"black\">" + escapeHtml(truncate(trans.toString(), nrOfChars)) + " </font><br ALIGN=\"LEFT\"/></TD></TR>" ;
							}
						}
					}
				}
									
				String historyLabel = "";
				// Deep is tested last, so a state that is both flat and deep shows "(H*)".
				if (state.isFlat()) {
					historyLabel = "(H)";         
				}
				if (state.isDeep())
					historyLabel = "(H*)";
										
				if (state.isComposite()) {
					String color = "";
					// The title is used as a hex color after "#". For example, a title "FFCC00"
					// gives fillcolor="#FFCC00" and turns the style "rounded" into
					// "filled,rounded".
					String backgroundColor = "rounded";
					if (state.hasTitle()) {
						 color= " fillcolor=" +	"\"#"	 + state.getTitle() + "\" ";
						 backgroundColor = "\"filled,"+backgroundColor+"\"";
					}
					// Choices that target the composite are drawn before its cluster opens, so
					// they are placed outside it.
					List<Vertex> outdoor = new ArrayList<Vertex>();
					outdoor.addAll(model.getChoicesTargeted(state));
					output.append(drawStateMachine(model, outdoor, activeStateSet, hotTransitions, fwProcessor, selectedState, stateCoordinateList));
										
					// The recursive call has already turned the choices into text, so the list can
					// be emptied.
					outdoor.clear();  
					// eight invisible clusters wrap the state's cluster
				   	output.append("\n\n\n");
				   	// Each of these eight invisible, unlabeled clusters opens a brace. Together
				   	// with the state's own cluster that makes nine, matched by the nine closing
				   	// "};" lines after the children. Changing either count breaks the dot syntax.
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");				   	
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
				   	output.append("subgraph " + "\"cluster" + clusterCounter++ +"\"" + "{ style=invis;label=\"\"\n");
					// The lhead and ltail references in drawTransitions and drawNote point at
					// exactly this "cluster" plus name.
					output.append("subgraph " + "\"cluster" + state.getName() +"\"" + "{ margin=10 " + fontDefinition() + "; " + fontSizeDefinition() + "\n");
					// An active composite gets a red border when highlighting is on; otherwise the
					// border is black.
					if (containsState(state, activeStateSet) && isHorizontal())
						output.append("color=red;style=" + backgroundColor + ";" + color + "\n");
					else  
						output.append("color=black; style=" + backgroundColor + ";" + color + "\n");						
													
					output.append(buildBoxLabel(state, historyLabel, entry, _do, exit, stateText));
					
						
					// The children are drawn recursively inside the still-open cluster, so they
					// become its members.
					List<Vertex> states = new ArrayList<Vertex>(); 
					states.addAll(state.getChildren());
					output.append(drawStateMachine(model, states, activeStateSet, hotTransitions, fwProcessor, selectedState, stateCoordinateList));
					
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
					output.append("};\n");
				}
				else if ( state.hasRegions()) {
				
					// These choices are drawn after the table node is closed, so their node
					// statements do not land inside its label.
					List<Choice> copyForChoices = model.getChoicesTargeted(state);
					String edgeColor = "";
					if (containsState(state, activeStateSet) && isHorizontal()) 
						edgeColor = " color=red, ";					
					else  
						edgeColor = " color=black, "; 
					String color = "";
					String backgroundColor = "";
					if (state.hasTitle()) {
						 color= " fillcolor=" +	"\"#"	 + state.getTitle() + "\" ";
						 backgroundColor = " style=" + "\"filled, rounded\""; 
					}
					// The table has widthByCells + 2 columns: a W/E port column on each side plus
					// one column per region, which is why full-width rows span widthByCells + 2.
					// For example, 3 regions give a title cell spanning 3, action rows spanning 5,
					// and CELLPADDING 5.
					int widthByCells = state.getRegions().size();
					String exitLabel = "";

					output.append("\n");	
				
					String label = "struct" + getStateLabel(state) +"[" + fontDefinition() + backgroundColor + color + ", shape=" + "\"none\"" + ",  margin=" + "\"0\", " + edgeColor + "label=<" + "\n";
					output.append(label);
		
					output.append(" <TABLE STYLE=\"rounded\" CELLSPACING=\"0\" CELLBORDER=\"0\" CELLPADDING=\"" + (widthByCells + 2) + "\">" + "\n");
					output.append("<TR><TD PORT=\"NW\"></TD><TD PORT=\"N\" COLSPAN=" + "\"" + widthByCells + "\"" + ">" +  state.getName() + historyLabel + exitLabel + "</TD><TD PORT=\"NE\"></TD></TR>" +"\n");
					output.append("<HR/>"+"\n"); 
				 			
					// Each row is written whenever the state has that action. The text may be
					// empty when code display is off.
					if (state.hasEntryAction()) {
						output.append("<TR><TD COLSPAN=" + "\"" + (widthByCells + 2) + "\"" + " ALIGN=" + "\"LEFT\"" + ">Entry:<br ALIGN=" + "\"LEFT\"" + "/>" + escapeHtml(entry) + "<br ALIGN=" +"\"LEFT\"" +"/></TD></TR>" +"\n");				
					}
					if (state.hasDoAction()) {
						output.append("<TR><TD COLSPAN=" + "\"" + (widthByCells + 2) + "\"" + " ALIGN=" + "\"LEFT\"" + ">Do:<br ALIGN=" + "\"LEFT\"" + "/>" + escapeHtml(_do) + "<br ALIGN=" +"\"LEFT\"" +"/></TD></TR>" +"\n");				
					}
					if (state.hasExitAction()) {
						output.append("<TR><TD COLSPAN=" + "\"" + (widthByCells + 2) +  "\"" + " ALIGN=" + "\"LEFT\"" + ">Exit:<br ALIGN=" + "\"LEFT\"" + "/>" + escapeHtml(exit) + "<br ALIGN=" +"\"LEFT\"" +"/></TD></TR>" +"\n");				
					}
					// Unlike the other state kinds, inner events here are listed whether or not
					// code display is on, and they are never colored.
					for (Transition trans : hotTransitions) {
						if (trans.getSource().equals(state.getLabel())) {
							if (trans.isInner()) {
								output.append("<TR><TD COLSPAN=" + "\"" + (widthByCells +2) + "\"" + " ALIGN=" + "\"LEFT\"" + ">Inner Event:<br ALIGN=" + "\"LEFT\"" + "/>" + escapeHtml(truncate(trans.toString(), nrOfChars)) + "<br ALIGN=" +"\"LEFT\"" +"/></TD></TR>" +"\n");
							}
						}
					}
					// The second horizontal rule is drawn only when at least one action flag is
					// set or stateText is non-empty.
					if (state.hasEntryAction() || state.hasDoAction() || state.hasExitAction() || !stateText.isEmpty())
						output.append("<HR/>"+"\n");
						
					output.append("<TR>"+"\n");
					// The W and E port cells span two rows, the region header row and the image
					// row, so they frame both.
					output.append("<TD ROWSPAN=" + "\"2\"" + " PORT=" + "\"W\"" + "></TD>"+"\n");
											
					for (int i = 0; i < widthByCells; i++) {
						// A vertical rule follows every region cell except the last, so the
						// regions are separated and no rule is left at the right edge.
						if (i <  (widthByCells - 1)) 
							output.append("<TD>&lt;&lt;Region&gt;&gt;<br ALIGN=" + "\"Center\"" + "/> " + getRegionLabel(state.getRegions().get(i)) +"</TD><VR/>" +"\n");
						else 
							output.append("<TD>&lt;&lt;Region&gt;&gt;<br ALIGN=" + "\"Center\"" + "/> " + getRegionLabel(state.getRegions().get(i))  + "</TD>" +"\n");
					}
					
					output.append("<TD ROWSPAN=" + "\"2\"" + " PORT=" + "\"E\"" + "></TD>");
					output.append("</TR>"+"\n");
					
					output.append("<TR>"+"\n");
					// place pic here.
					for (int i = 0; i < widthByCells; i++) {
						// A region with top states is drawn as its own complete dot graph:
						// settings, header, the exported region body, then footer. It is rendered
						// to a file, and the returned path becomes the IMG SRC of the cell.
						SubState ss = state.getRegions().get(i);
						if (ss.getRoot().getTopStates().isEmpty() == false) {
							String src = "";
							try {
								
								DiagramExporter exporter = new DiagramExporter(DiagramExporter.DrawerType.DOT);
								exporter.setSelectedState(selectedState);
								GraphvizRenderer converter = new GraphvizRenderer(CodegenConfig.getInstance().getDotPath());
								converter.clearDotSource();
								converter.appendDot(CodegenConfig.getInstance().getGraphSettings());
								converter.appendDot(converter.getGraphHeader());
					
								// An active region owner with highlighting on is exported in
								// SIMULATION mode; otherwise SELECTED_STATE is used.
								if (containsState(state, activeStateSet) && isHorizontal()) {  	
									String ret = exporter.exportDot(null, "",  ss, fwProcessor, DrawMode.SIMULATION, stateCoordinateList);
									converter.appendDot(ret);
								}							
								else {
									String ret = exporter.exportDot(null, "",  ss, fwProcessor, DrawMode.SELECTED_STATE, stateCoordinateList);
									converter.appendDot(ret);
								}
								converter.appendDot(converter.getGraphFooter());
								src = converter.renderToFile(converter.getDotSource(), stateCoordinateList);
								
		
							} catch (Exception e) {
								// On failure only the message is printed, and src stays empty, so
								// the cell is still written with an empty image source.
								System.out.println(e.getMessage());
							}				
							if (i == (widthByCells - 1)) 	    
								output.append("<TD><IMG SRC=" +  "\"" + src + "\"" + "/></TD>" +"\n");
							else {
								output.append("<TD><IMG SRC=" +  "\"" + src + "\"" + "/></TD><VR/>" +"\n");
							}   					  
						} 
						else {
							// An empty region still gets a cell, which keeps the column count
							// equal to widthByCells.
							if (i == (widthByCells - 1)) 	    
								output.append("<TD></TD>" +"\n");
							else {
								output.append("<TD></TD><VR/>" +"\n");		    					  
							}  
						}
					}
						
					output.append("</TR>"+"\n");
					
					// bottom row with the south ports
					output.append("<TR><TD PORT=" + "\"SW\"" + "></TD><TD COLSPAN=" + "\"" + widthByCells + "\"" + " PORT=" + "\"S\"" + "></TD><TD PORT=" + "\"SE\"" +"></TD></TR>");
					
					// Closes both the HTML table and the attribute list opened for the node.
					output.append("</TABLE>" +">]"+"\n");
								
					List<Vertex> copyForChoicesE = new ArrayList<Vertex>();
					copyForChoicesE.addAll(copyForChoices);
					output.append(drawStateMachine(model, copyForChoicesE, activeStateSet, hotTransitions, fwProcessor, selectedState, stateCoordinateList));
				}		
						
				else { 
					output.append("\n");									
					String color = "";
					String backgroundColor = "";
					if (state.hasTitle()) {
						color= " fillcolor=" +	"\"#"	 + state.getTitle() + "\" ";
						// With a title, ",filled" is added to the "rounded" style, and the title
						// is used as the fill color.
						backgroundColor = ",filled";
					}
										
					if (containsState(state, activeStateSet) && isHorizontal()) {								
						// The attribute list opened here is closed by the "];" at the end of
						// buildTableLabel.
						output.append("struct" + state.getName()  + "[margin=\"0.4,0.08\" penwidth=\"1\" style="+ "\"rounded" +backgroundColor +"\"" + " BORDER=\"1\" " +  color + "color=" + "\"red\" " + fontDefinition());
						output.append(buildTableLabel(state, historyLabel, entry, _do, exit, stateText ));			
					}
					else  {
						output.append("struct" + state.getName()  + "[margin=\"0.4,0.08\" penwidth=\"1\" style="+ "\"rounded" + backgroundColor + "\"" + " BORDER=\"1\" " + color + "color=" + "\"black\" " + fontDefinition());
						output.append(buildTableLabel(state, historyLabel, entry, _do, exit, stateText ));
					}
								
					// Choices targeting a simple state are written right after it.
					for (Choice c : model.getChoicesTargeted(state)) {
						output.append(drawDiamond(activeStateSet, c));			
					}
				}		    			
				output.append("\n");		    										
			}
					
			if (CodegenConfig.getInstance().isSilent())  {
				
			}
		}
		return output.toString();
	}

	/**
	 * Resolves the uid through the model's parent lookup and returns the bare node reference used
	 * inside the rank=same group.
	 */
	protected String drawLabelFor(DiagramModel rootModel, String uid) {
		Vertex leaf = rootModel.getParent().findNodeInModel(uid, rootModel);		
		return declareNode(rootModel, leaf);		
	}

	protected String declareNode(DiagramModel model, Vertex leaf) {
		 Choice defaultState = null;
		String out;
		// A composite is drawn as a cluster rather than a node, so it gives no node reference; a
		// leaf gives "struct" plus its label and a semicolon.
		if (leaf.isComposite())
			out = "";
		else {
			out = "struct"+ getStateLabel(leaf) + ";";  
		}
		
		return out;
	}
	
	/**
	 * Builds the label of a composite cluster. Its rows are W, N and E ports around the name and
	 * history marker, then a rule, then the action rows. The text ends with ">;" because it is a
	 * statement inside the subgraph body, not inside a node's attribute list.
	 */
	private String buildBoxLabel(Vertex state, String historyLabel, String entry, String _do, String exit, String stateText) {
		StringWriter output = new StringWriter();
		String const_ = "";
		if (state.hasNote()) {
		}
		
		output.append(" label=< <TABLE BORDER=\"0\" >");         
		output.append("<TR><TD PORT=\"W\"></TD><TD PORT=\"N\"> "+ state.getName() + historyLabel + const_ + " </TD><TD PORT=\"E\"></TD></TR>");
		output.append("<HR/>");

		if (state.hasEntryAction()) {
			String s = "<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">Entry:<br ALIGN=\"LEFT\"/>" + escapeHtml(entry) + "<br ALIGN=\"LEFT\"/></TD></TR>" + "\n";

			output.append(s);				
		}
		if (state.hasDoAction()) {
			String s = "<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">Do:<br ALIGN=\"LEFT\"/>" + escapeHtml(_do) + "<br ALIGN=\"LEFT\"/></TD></TR>" +"\n";
			output.append(s);
		}
		if (state.hasExitAction()) {
			String s = "<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">Exit:<br ALIGN=\"LEFT\"/>" + escapeHtml(exit) + "<br ALIGN=\"LEFT\"/></TD></TR>" +"\n";
			output.append(s);
		}
		if (!stateText.isEmpty())
			output.append(stateText);
		// With no action rows and no inner events, a blank row is added so the table still has a
		// row below the rule.
		if (!state.hasDoAction() && !state.hasEntryAction() && !state.hasExitAction() && stateText.isEmpty()) {
			output.append("<TR><TD> </TD></TR>"  +"\n"); 
		}
		output.append("</TABLE> >;\n");
		return output.toString();
  }
	
	/**
	 * Builds the label of a simple state node. Its rows of compass port cells sit around the name,
	 * which carries a bottom border, and around the action rows. The text ends with ">];" to close
	 * the attribute list the caller opened.
	 */
	private String buildTableLabel(Vertex state, String historyLabel, String entry, String _do, String exit, String stateText) {
		StringWriter output = new StringWriter();
		String const_ = "";
		if (state.hasNote()) {
		}
		
		output.append(" label=< <TABLE STYLE=\"rounded\" BORDER=\"0\" CELLBORDER=\"0\">\n");    
		
		output.append("<TR><TD PORT=\"NW\"></TD><TD PORT=\"N\"></TD><TD PORT=\"NE\"></TD></TR>\n");
		output.append("<TR><TD PORT=\"W\"></TD> <TD BORDER=\"1\" SIDES=\"B\">" + state.getName() + historyLabel + const_ + "</TD><TD PORT=\"E\"></TD></TR>\n");
		
		if (state.hasEntryAction()) {
			String s = "<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">Entry:<br ALIGN=\"LEFT\"/>" + escapeHtml(entry) + "<br ALIGN=\"LEFT\"/></TD></TR>\n";

			output.append(s);				
		}
		if (state.hasDoAction()) {
			String s = "<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">Do:<br ALIGN=\"LEFT\"/>" + escapeHtml(_do) + "<br ALIGN=\"LEFT\"/></TD></TR>\n";
			output.append(s);
		}
		if (state.hasExitAction()) {
			String s = "<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">Exit:<br ALIGN=\"LEFT\"/>" + escapeHtml(exit) + "<br ALIGN=\"LEFT\"/></TD></TR>\n";
			output.append(s);
		}
		
		if (!stateText.isEmpty())
			output.append(stateText);
		output.append("<TR><TD PORT=\"SW\"></TD><TD PORT=\"S\"></TD><TD PORT=\"SE\"></TD></TR>\n");
		output.append("</TABLE> >];\n"); 
		return output.toString();
	}
		
	/**
	 * Draws a choice as a fixed tiny diamond. Its own label is empty and the name goes into
	 * xlabel, so the text sits beside the shape; a null or empty name gives an empty xlabel. It is
	 * red when the choice is active and highlighting is on.
	 */
	private String drawDiamond(Set<Vertex> activeStateSet, Vertex c) {
		String description  = "";
		String color = "";
		String fontColor = "";
		if (containsState(c, activeStateSet) && isHorizontal()) {
			color = "color=red";
			fontColor = "red";		
		}
		else {
			color = "color=black";
			fontColor = "black";
		}
		
		String label = null;
		
		if (c.getName() != null) {
			if (!c.getName().isEmpty())
				label = c.getName();
			else 
				label = "";
		} 
		else 
			label = "";
		description = "struct" + getStateLabel(c) + " [label = \"\"" + " xlabel=\"" + label + "\" fontcolor=" + fontColor + "  shape=diamond, fixedsize=true, height=0.2, width=0.2, " + fontDefinition() + " " + color + "];\n";
		return description;
	}	

	/**
	 * Same scheme as drawDiamond but with a double circle, used for final states.
	 */
	private String drawCircle(Set<Vertex> activeStateSet, Vertex c) {
		String description  = "";
		String color = "";
		String fontColor = "";
		if (containsState(c, activeStateSet) && isHorizontal()) {
			color = "color=red";
			fontColor = "red";		
		}
		else {
			color = "color=black";
			fontColor = "black";
		}
		
		String label = null;
		
		if (c.getName() != null) {
			if (!c.getName().isEmpty())
				label = c.getName();
			else 
				label = "";
		} 
		else 
			label = "";
		description = "struct" + getStateLabel(c) + " [label = \"\"" + " xlabel=\"" + label + "\" fontcolor=" + fontColor + "  shape=doublecircle, fixedsize=true, height=0.2, width=0.2, " + fontDefinition() + " " + color + "];\n";
		return description;
	}
	
	/**
	 * This drawer writes no state output here; states come from drawStateMachine.
	 */
	@Override
	public String drawStates(DiagramModel model, List<Vertex> stateSet, int nodeCount, List<Vertex> nodeSet, List<Transition> activeTransitionSet) {
		return null;
	}
	
	@Override
	public String drawFooter(DiagramModel model) {
		return "";
	}

	@Override
	public String drawHeader(DiagramModel model, String simulatorNodeId) {
    	String output = "";
    	// A modified model is laid out left to right; otherwise the layout runs top to bottom.
    	if (model.isModified())
    		output = output + "rankdir=" + "LR" + ";\n";
    	else
    		output = output + "rankdir=" + "TB" + ";\n";
    	output = output + "bgcolor=transparent;\n";
    	output = output + "node[" + fontSizeDefinition() +  "; " + fontDefinition() + "; shape=box];\n";
    	output = output + "edge[" + fontSizeDefinition() + "; " + fontDefinition() + "; arrowsize=0.7];\n";
    	// compound=true is what makes Graphviz honor the lhead and ltail attributes that
    	// drawTransitions and drawNote use to clip edges at cluster borders.
    	output = output + "compound=" + "true" + ";\n";
    	output = output + "remincross=" + "true" + ";\n";
    	output = output + "nodesep=" + "0.5" + ";\n";
    	output = output + "ranksep=" + "0.5" + ";\n";
    	return output;
	}
	
	@Override
	public String drawNode(BaseVertex activeStateSet, BaseVertex node, int uniqueIdentifierIfHiddenPoint, boolean hidden) {
		return null;
	}	
	
	String transitionAttributes(Transition trans, String webLink) {
		// Returns the label and color attributes for an edge that is not highlighted as hot.
		// webLink holds the attribute name, optionally preceded by other attributes. For example,
		// "labeldistance=2.0 , taillabel" gives "labeldistance=2.0 , taillabel=<text> color=black,
		// ...".
		int nrOfChars = CodegenConfig.getInstance().getNumberOfTransitionChars();		
		String label = escapeHtml(truncate(eventLabel(trans), nrOfChars));
		
		// When only hot transitions are to be shown, every edge routed here becomes transparent
		// and loses its label.
		if (!CodegenConfig.getInstance().isShowOnlyHotTransitions()) {
			String str = "" + webLink + "=<"+ label +"> ";
			if (isHorizontal())
				return str + " color=black, " + fontDefinition() + ", fontcolor=black";
			else
				return str + " color=black, " + fontDefinition() + ", fontcolor=black";
		}
		else
			return ("color=transparent");		
	}

	/**
	 * Joins whichever of event, guard and action are present into "event[guard]/ action". The
	 * split option adds a newline only between event and guard, while the action always starts on
	 * a new line after "/ ", except in the action-only form "/ action". For example, event "go"
	 * and guard "x>0" with no action give "go[x>0]", or "go", a newline, then "[x>0]" when split.
	 * If none of the three is present, the result is empty.
	 */
	private String eventLabel(Transition trans) {
		String out = "";
		
		String enter = "";
		
		if (CodegenConfig.getInstance().isSplitEventGuardActionLines())
			enter = "\n";
		 
		if (trans.hasEvent() && trans.hasGuard() && trans.hasAction()) 
			out =  trans.getEvent() +  enter + "[" + trans.getGuard() +"]" + "/ \n" + trans.getAction() + "\n";
		else if (trans.hasEvent() && trans.hasGuard() && !trans.hasAction())
			out =  trans.getEvent()  + enter + "[" + trans.getGuard()+"]";
		else if (trans.hasEvent() && !trans.hasGuard() && trans.hasAction()) 
			out =  trans.getEvent()  + "/ \n" + trans.getAction();
		else if (trans.hasEvent() && !trans.hasGuard() && !trans.hasAction()) 
			out =  trans.getEvent();  
		else if (!trans.hasEvent() && trans.hasGuard() && trans.hasAction()) 
			out =  "[" + trans.getGuard()+"]" + "/ \n" +  trans.getAction();
		else if (!trans.hasEvent() && trans.hasGuard() && !trans.hasAction()) 
			out =  "[" + trans.getGuard()+"]";
		else if (!trans.hasEvent() && !trans.hasGuard() && trans.hasAction()) 
			out  = "/ " + trans.getAction();
		return out;
	}
	

	/**
	 * Returns true if the first vertex is among the states collected for the owner of the second vertex.
	 */
	boolean crossesCluster(Vertex moveDownPossible, Vertex moveUpPossible, DiagramModel model) {
		if (moveUpPossible == null)
			return false;
		// A choice on either side never counts as crossing, so edges that touch a choice are drawn
		// directly.
		if (moveDownPossible instanceof Choice)
			return false;
		if (moveUpPossible instanceof Choice)
			return false;
		List<Vertex> statesInclusive = new ArrayList<Vertex>();
		// Collects the path for the second vertex's container and compares labels as exact string
		// matches.
		model.getRoot().collectPath(moveUpPossible.getContainer(), statesInclusive);
		for (Vertex s : statesInclusive) {
			if (s.getLabel().compareTo(moveDownPossible.getLabel()) == 0)
				return true;
		}
		return false;
	}
	
	/**
	 * In this loop dst holds the vertex found from the transition's source and src the vertex
	 * found from its target. The branches cover the four leaf/composite pairings. Edges out of a
	 * composite start at its structDefault node with ltail, and edges into one end at its initial
	 * target or default node with lhead. Hot edges in the orthogonal set turn blue only when
	 * highlighting is on. A failure stops the loop, and the edges written so far are still
	 * returned.
	 */
	@Override
	public String drawTransitions(List<Transition> transitionSet, List<Transition> orthogonalTransitionSet, DiagramModel model) {
		StringWriter description = new StringWriter();
		String minLen = "minlen=1 ";
		String labelDistance = "labeldistance=2.0 ";
		String weight = " weight = 1 ";							
		try {
			int nrOfChars = CodegenConfig.getInstance().getNumberOfTransitionChars();

			for (Transition trans : transitionSet) { 
				String portStartName = "";
				String portEndName = "";
				
				// The owner and comment of the transition supply the start and end ports as a
				// colon plus the lowercased text; for example, an owner "NE" becomes ":ne".
				if (trans.hasOwner()) 
					portStartName = ":" + trans.getOwner().toLowerCase();
				if (trans.hasComment())
					portEndName = ":" + trans.getComment().toLowerCase(); 
				
				// Inner transitions are listed inside their state's label rather than drawn as
				// edges.
				if (trans.isInner()) {
					// internal transitions are drawn inside their state
				} else {
					String label = escapeHtml(truncate(eventLabel(trans), nrOfChars));
					
					Vertex dst = model.findNodeByName(trans.getSource());
					Vertex src = model.findNodeByName(trans.getTargetId());
					// A transition whose source or target cannot be found is reported and skipped;
					// the other transitions are still drawn.
					if (dst == null || src == null) {
						System.out.println("A transition start/end is missing. The diagramm might not be fully drawn.");
						System.out.println("Most probably you have deleted a state and a transition is now dangling");
						System.out.println("Check your design!");
					}
					else if (!dst.isComposite() && !src.isComposite()) {
						
						// neither end is a composite state
						if (dst.isInitial()) {
							// A transition from an initial state starts at the container's
							// structDefault node and is dotted.
							description.append("struct" + "Default" + dst.getContainer().getName() + portStartName +"->" + "struct" + getStateLabel(src) + portEndName + "[" + minLen + "label=< " + label + " > " + fontDefinition() + ", style=dotted]; // (A) \n");

						}
						else {
							description.append("struct" + getStateLabel(dst) + portStartName +"->" + "struct" + getStateLabel(src) + portEndName);
							description.append("[" + minLen);
							// Blue styling is used only when the transition is in the orthogonal
							// set and highlighting is on; every other case takes the attributes
							// from transitionAttributes.
							if (!containsTransition(orthogonalTransitionSet, trans) || !isHorizontal()) {
								description.append(transitionAttributes(trans, "label"));
							}
							else {
								description.append("label=<" + label + "> ");
								description.append("color=blue, " + fontDefinition() + ", fontcolor=blue");
							}			
							// The trailing dot comment carries both state names so the generated
							// text can be matched to its transition.
							description.append("]; // (B)" +dst.getName())  ;
							description.append(" ");
					    	description.append(src.getName() + "\n");
						}
					}
					
					else if (!dst.isComposite() && src.isComposite()) {
						
						// the transition ends at a composite state
						if (dst.isInitial()) {
							// From an initial state into a composite, both ends are default nodes,
							// and lhead clips the arrow at the target's cluster.
							description.append("structDefault" + dst.getContainer().getName() + portStartName +"-> " + "struct" + "Default" + src.getName() + portEndName + "[ " + minLen + "label=< " + label + " >" + fontDefinition() + " style=dotted" + ", lhead=cluster" + src.getName() +"];// (D0)\n"); 
						}
						else {
							// Dot edges must end at a node, so the edge goes to the composite's
							// initial target and lhead makes it appear to stop at the cluster
							// border.
							String placeFound = getStateLabel(model.findInitialTarget(src));							
							// The first segment runs to an invisible point without an arrowhead
							// and with constraint=false, so it does not affect ranking. The second
							// segment carries the arrow and a taillabel, so the text sits near the
							// bend. The hidden side uses the opposite port, so a ":e" start enters
							// the point at ":w".
							if (crossesCluster(src, dst, model)  && useHiddenPoints) {
								description.append("\n");
								int portCounter = hiddenCounter++;
								description.append("hidden" + portCounter + "[shape=point,width=.01]; //D1\n");
								if (containsTransition(orthogonalTransitionSet, trans) && isHorizontal()) {
									description.append("struct" + (getStateLabel(dst)) + portStartName +" -> " + "hidden" + portCounter + reverseDirection(portStartName) + "[" + weight + ", arrowhead=none, constraint=false, dir=none, color=blue];// (D2)\n");
									description.append("hidden" + portCounter + reverseDirection(portEndName) + " -> struct" + placeFound  + portEndName + "[" + weight + "" + minLen);
									description.append(labelDistance + ", taillabel=<" + label + "> ");
									description.append(" color=blue, " + fontDefinition() + ", fontcolor=blue");
								}
								else {
									description.append("struct" + (getStateLabel(dst)) + portStartName +" -> " + "hidden" + portCounter + reverseDirection(portStartName) + "[" + weight + "dir=none, arrowhead=none, constraint=false, color=black];// (D3)\n");
									description.append("hidden" + portCounter + reverseDirection(portEndName) + " -> struct" + placeFound  + portEndName + "[" + weight + "" + minLen);
									description.append(transitionAttributes(trans, labelDistance + ", taillabel"));
								}
								
								description.append(" lhead=cluster" + src.getName() +"];// f " + getStateLabel(dst) + " " + getStateLabel(src) + "\n");
								description.append("\n");
							} else {
							
								description.append("struct" + (getStateLabel(dst)) + portStartName +" -> " + "struct" + placeFound  + portEndName + "[" + minLen); 
								if (!containsTransition(orthogonalTransitionSet, trans) || !isHorizontal()) {
									description.append(transitionAttributes(trans, labelDistance + ", label"));
								}
								else {
									description.append(labelDistance + ", label=<" + label + "> ");
									description.append(" color=blue, " + fontDefinition() + ", fontcolor=blue");
								}			
								description.append(" lhead=cluster" + src.getName() +"];// (D4)" + (getStateLabel(dst)) + " " + getStateLabel(src) + "\n");
							}
						}
					}
					else if (dst.isComposite() && src.isComposite()) {
						// both ends are composite states
						if (crossesCluster(src, dst, model)  && useHiddenPoints) {
							// When both ends are composite and the target's cluster is crossed,
							// the edge is routed through a hidden point tagged "F".
							drawHiddenTransition(model, description, portStartName, portEndName, trans,
									orthogonalTransitionSet, dst, src, weight, minLen, label, "F");
						} else if (dst.getLabel().equals(src.getLabel()) || dst.getContainer().getName().equals(src.getName()) || dst.getName().equals(src.getContainer().getName())) {
								// A self-loop on a composite, or an edge between a composite and
								// its direct container or child (matched by name), also needs a
								// hidden point; it is tagged "G".
								drawHiddenTransition(model, description, portStartName, portEndName, trans,
										orthogonalTransitionSet, dst, src, weight, minLen, label, "G");
						}
						else {
							String srcModifiedPortName = "";
							description.append("\n");
							String uniqueSrcStateName = "Default" + src.getName();
							// Otherwise the edge runs from default node to default node, clipped
							// at both clusters by ltail and lhead.
							description.append("structDefault" + (dst.getName()) + portStartName +"-> " + "struct" + uniqueSrcStateName + portEndName + "[" + minLen); 
							if (!containsTransition(orthogonalTransitionSet, trans) || !isHorizontal()) {
								description.append(transitionAttributes(trans, "label"));
							}
							else {
								description.append("label=<" + label + "> ");
								description.append(",color=blue, " + fontDefinition() + ", fontcolor=blue");
							}			
							description.append(", lhead=cluster" + src.getName() + ",");  
							description.append(" ltail=cluster" + dst.getName() +"];// (G1)  " + dst.getName() + " " + src.getName() +"\n");							
						}
					}
					else if (dst.isComposite() && ! src.isComposite()){
						
						// The arguments are swapped here compared with the leaf-to-composite case,
						// so the check asks whether the source composite is among the vertices
						// collected for the target's container.
						if (crossesCluster(dst, src, model)  && useHiddenPoints) {
								String portEndNameLowerCase = "";
								String portStartNameLowerCase = "";
								if (!portStartName.isBlank())
									portStartNameLowerCase = portStartName.toLowerCase();
								if (!portEndName.isBlank())
									portEndNameLowerCase = portEndName.toLowerCase();
								description.append("\n");
								int portCounter = hiddenCounter++;
								description.append("hidden" + portCounter + "[shape=point height=0]; // (H1)\n");
								if (!containsTransition(orthogonalTransitionSet, trans) || !isHorizontal()) {
									description.append("structDefault" + (getStateLabel(dst)) + portStartNameLowerCase+" -> " + "hidden" + portCounter + reverseDirection(portStartNameLowerCase) + "[" + weight + ""
													+ ",  constraint=false,  arrowhead=none, color=black, ");
									// In this direction the label is a headlabel on the first
									// segment, which ends at the hidden point, so the text appears
									// at the bend.
									description.append(fontDefinition() + ", fontcolor=black, headlabel=<" + label + "> ");
									description.append(" ltail=cluster" + dst.getName() + "];// (H4a)" + dst.getName() + " struct" + src.getName() + "\n");
									description.append("hidden" + portCounter  + reverseDirection(portEndNameLowerCase) + " -> struct" + getStateLabel(src) + portEndNameLowerCase + "[" +  weight + "" + minLen);
									description.append("color=black, " + fontDefinition() + " ,fontcolor=black,");
									description.append("];//  H4b" + dst.getName() + " struct" + src.getName());
									description.append("\n");
								}
								else {
									description.append("\n");
									description.append("structDefault" + (getStateLabel(dst)) + portStartNameLowerCase+" -> " + "hidden" + portCounter
											+ reverseDirection(portStartNameLowerCase) + "[" + weight + ""
											+ ", constraint=false,  arrowhead=none, color=blue, ");
									description.append(fontDefinition() + ", fontcolor=blue, headlabel=<" + label + "> ");
									description.append(" ltail=cluster" + dst.getName() + "];// (H2)" + dst.getName() + " struct" + src.getName() + "\n");
									description.append("hidden" + portCounter  + reverseDirection(portEndNameLowerCase) + " -> struct" + getStateLabel(src)+ portEndNameLowerCase + "[" +  weight + "" + minLen);
									description.append("color=blue, " + fontDefinition() + " ,fontcolor=blue,");
									description.append("];//  H3" + dst.getName() + " struct" + src.getName());
									description.append("\n");
								}
						}
						else {
							// Without a crossing, one edge leaves the source's default node with
							// ltail, and the label sits as a headlabel near the target.
							description.append("structDefault"+(dst.getName()) + portStartName +"->" + "struct" + getStateLabel(src) +  portEndName + "[" + minLen);
							if (!containsTransition(orthogonalTransitionSet, trans) || !isHorizontal()) {
								description.append(transitionAttributes(trans, labelDistance + ", headlabel"));
							}
							else {
								description.append(labelDistance + ", headlabel=<" + label + "> ");
								description.append("color=blue, " + fontDefinition() + " ,fontcolor=blue");
							}		
							description.append(" ltail=cluster" + dst.getName() + "];//  (I1)" + dst.getName() + " struct" + src.getName() + "\n");  
						}
					}
				}			   
			}
			if (CodegenConfig.getInstance().isSilent())  {
			}			        
		}

		catch (Exception e) {
			// The message is printed, and the partial output built before the failure is returned.
			System.out.println("M1: Internal error in DotDrawerCluster:outputTransition. Please submit a bug report.");
		}
		return description.toString();					
	}

	/**
	 * Find a possible replacement for the state and return this if one can be found.
	 */
	private String getStateLabelOf(DiagramModel model, Vertex state) throws CodegenException {
		String leftNodeName = null;
		Vertex src = model.resolveChoice(state);
		// A resolved vertex that is missing or composite falls back to "Default" plus the original
		// state's name; otherwise the resolved vertex's own name is used.
		if (src == null || src.isComposite())
			leftNodeName = "Default" + state.getName();
		else 
			leftNodeName = src.getName();
		return leftNodeName;
	}

	/**
	 * Writes one hidden point node and two edges. The first runs from the source composite's
	 * default node to the point, with ltail set to its cluster. The second runs from the point to
	 * the target's initial target, with lhead set to the target's cluster. marker only tags the
	 * generated dot comments, and any failure passes up to the handler in drawTransitions.
	 */
	void drawHiddenTransition(DiagramModel model, StringWriter description, String portStartName,
			String portEndName, Transition trans, List<Transition> orthogonalTransitionSet, Vertex dst, Vertex src,
			String weight, String minLen, String label, String marker)
			throws Exception {
		String portStartNameLowerCase = "";
		if (!portStartName.isBlank())
			portStartNameLowerCase = portStartName.toLowerCase();
		String portEndNameLowerCase = "";
		if (!portEndName.isBlank())
			portEndNameLowerCase = portEndName.toLowerCase();
		
		// The arrow has to end at a real node inside the target cluster, so the target composite's
		// initial target is used.
		Vertex srcStd = model.findInitialTarget(src);		
		String placeFound = getStateLabel(srcStd);  

		description.append("\n"); 
		// Taking the number from the shared static counter keeps point names distinct across all
		// drawings.
		int portCounter = hiddenCounter++;
		description.append("hidden" + portCounter + "[shape=point height=0]; // " + marker + "1\n");
		// The black branch takes its label through transitionAttributes; the blue branch writes
		// the taillabel and the blue colors directly.
		if (!containsTransition(orthogonalTransitionSet, trans) || !isHorizontal()) {
			description.append("structDefault" + (getStateLabel(dst)) + portStartNameLowerCase + " -> "+ "hidden" + portCounter + reverseDirection(portStartNameLowerCase) +  
					"["+ weight +" dir=none, arrowhead=none, constraint=false, color=black, ltail=cluster" + getStateLabel(dst) + "]; // (" + marker + "3)\n");
			description.append("hidden" + portCounter + reverseDirection(portEndNameLowerCase) + " -> struct" + (getStateLabel(srcStd)) + portEndNameLowerCase + "[" + weight + "" + minLen); 
			description.append(transitionAttributes(trans, "taillabel")  + " lhead=cluster" + getStateLabel(src) + "];   //" + marker + "4" +"  \n");	
			description.append("\n");
		}
		else {
			description.append("\n"); 
			description.append("structDefault" + (getStateLabel(dst)) + portStartNameLowerCase + " -> "+ "hidden" + portCounter + reverseDirection(portStartNameLowerCase) + 
					"["+ weight +" dir=none, arrowhead=none, constraint=false, color=blue, ltail=cluster" + getStateLabel(dst) +  "]; // (F1)\n");
			description.append("hidden" + portCounter + reverseDirection(portEndNameLowerCase) + " -> struct" + (getStateLabel(srcStd)) + portEndNameLowerCase + "[" + weight + "" + minLen); 
			description.append("taillabel=<" + label + "> ");
			description.append(",color=blue, " + fontDefinition() + ", fontcolor=blue, lhead=cluster" + getStateLabel(src) +"]; // " + marker +"2"  + "\n");
			description.append("\n");
		}
	}
	
	/**
	 * Maps a compass port to the opposite one, so that a hidden point is entered from the side
	 * facing the state; for example, ":ne" gives ":sw". Any other input, including an empty
	 * string, gives an empty string, which means no port.
	 */
	String reverseDirection(String origDirection) {
		if (origDirection.equals(":e"))
			return ":w";
		if (origDirection.equals(":w"))
			return ":e";
		if (origDirection.equals(":n"))
			return ":s";
		if (origDirection.equals(":s"))
			return ":n";
		if (origDirection.equals(":ne"))
			return ":sw";
		if (origDirection.equals(":nw"))
			return ":se";
		if (origDirection.equals(":sw"))
			return ":ne";
		if (origDirection.equals(":se"))
			return ":nw";
		return "";
	}
	
	@Override
	public String drawTransition(Transition transition, BaseVertex srcVertex, BaseVertex dstVertex, boolean sourceIsBlue, boolean destIsBlue) {
		return null;
	}

	/**
	 * Falls back to Helvetica when the configured font name is null or empty. It returns the font
	 * name and size joined by "; ", a form used both inside attribute lists and in subgraph
	 * bodies.
	 */
	private String fontDefinition() {
		String defaultName = "Helvetica";
		String fontDef = CodegenConfig.getInstance().getFontName();
		if (fontDef== null)
			fontDef = defaultName;
		 if (fontDef.length() == 0)
			 fontDef = defaultName;
		 return  "fontname=" + fontDef + "; fontsize=" + CodegenConfig.getInstance().getFontSize();
	}
	
	/**
	 * Only the size part, used where the font name is set separately.
	 */
	private String fontSizeDefinition() {
		return "fontsize=" + CodegenConfig.getInstance().getFontSize();
	}   
	

}
