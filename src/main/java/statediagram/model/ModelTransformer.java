package statediagram.model;

import codegen.CodegenConfig;
import codegen.CodegenException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import statediagram.parser.IdentifierSanitizer;

public class ModelTransformer {
		
	/**
	 * splits every choice with more than one action into one choice per action,
	 * each with its own copies of the outgoing transitions
	 */
	public void splitMultiTargetTransitions(DiagramModel currentRegion) {
		
		
		
		// When multiple incoming choice transitions are not enabled, choices are left as they are.
		if (!CodegenConfig.getInstance().isMultipleIncomingChoiceTransitions())
			return;

		// Removals and additions are collected and applied after the loop, because changing the
		// choice list while iterating it would fail.
		List<Choice> removals = new ArrayList<Choice>();
		List<Choice> newTrees = new ArrayList<Choice>();
		List<Transition> removeList = new ArrayList<Transition>();
		for (Choice r : currentRegion.getRoot().getChoices()) {
			// A choice with zero or one action needs no split.
			if (r.getActions().size() <= 1)
				continue;
			
			for (int i=0;i<r.getActions().size();++i) {
				String action = r.getActions().get(i);
				// Each action names a transition whose target is redirected to the new choice
				// below.
				Transition at = currentRegion.getTransitions().findTransition(action);
				
				Choice node = new Choice();	
				String id = UUID.randomUUID().toString();
				// For example a choice "C" with three actions becomes "C_0", "C_1" and "C_2".
				node.setName(r.getName() + "_" + i);
				node.setLabel(id);
				// The outgoing ids of the original choice are taken first, then replaced by the
				// ids of the copies.
				node.setEvents(r.getOutgoing());
				node.setAction(action);		
				newTrees.add(node);
				
				at.setTargetId(id);
				
				List<String> transitionTargets = new ArrayList<String>();
				for (String eventId: node.getOutgoing()) {				
					Transition dupTransition = currentRegion.getTransitions().findTransition(eventId);
					// Each copy gets a new random id and remembers the first id of the copied
					// transition.
					Transition nt = new Transition(dupTransition, dupTransition.getFirstId());
					nt.setSource(id);
					currentRegion.getTransitions().appendTransition(nt);
					transitionTargets.add(nt.getId());
					// An outgoing transition is shared by all copies, so it is queued for removal
					// only once.
					if (!removeList.contains(dupTransition))
						removeList.add(dupTransition);
				}
				
				node.setEvents(transitionTargets);							
			}
			
			removals.add(r);
		}		
		
		// Originals are removed before copies are added, so a copy is never removed by mistake.
		currentRegion.getRoot().getChoices().removeAll(removals);	
		currentRegion.getRoot().getChoices().addAll(newTrees);
		// The original outgoing transitions go last, after every copy has been made from them.
		currentRegion.getTransitions().removeTransitions(removeList);
	}

	/**
	 * 
	 * removes the junctions: the incoming transitions of a junction are redirected to the target
	 * of its outgoing transition and take over its action
	 */
	public void resolveJunctions(DiagramModel currentRegion) throws CodegenException {

		// A region without junctions skips validation.
		if (currentRegion.getRoot().getJunctions().isEmpty()) 
			return;
		
		// Validation runs first, so each junction is known to have exactly one outgoing transition
		// without event or guard.
		currentRegion.getRoot().getJunctions().validate(currentRegion); // check for correctness
		
		for (Shape junction: currentRegion.getRoot().getJunctions()) {
			
			String outgoingTransitionId = junction.getOutgoing().get(0);
			Transition outgoingTransition = currentRegion.getTransitions().findTransition(outgoingTransitionId);
			// Target lookup uses the name in the transition target, and a missing target stops
			// generation.
			Vertex target = currentRegion.findNodeByName(outgoingTransition.getTargetId());
			if (target == null) {
				
				throw new CodegenException("Transition leaving a junction does not end in a state - check your statediagram.model!\n");
			}
			
			// remove outgoing transition				
			currentRegion.removeTransition(outgoingTransitionId);
			
			// connect target with incoming transitions
			for (String incomingTransitionId: junction.getIncoming()) {
				Transition transitionToJunction = currentRegion.getTransitions().findTransition(incomingTransitionId);
				// The incoming transition takes the junction target and appends the junction
				// action after its own, separated by a newline.
				transitionToJunction.setTargetId(outgoingTransition.getTarget());
				transitionToJunction.appendAction(outgoingTransition.getAction());
				if (target instanceof Choice) {
					Choice choice = (Choice)target;
					// A choice target must record the redirected transition as incoming, since its
					// list otherwise still names the junction path.
					choice.addIncoming(incomingTransitionId);
				}
			}			
		}
	}

	/**
	 * Traverse all transitions of all choice states and move 'else'-transitions to the end of the list of transitions leaving the choice state.
	 */
	public void normalizeElseTransitions(DiagramModel currentRegion) throws CodegenException {

		
		for(Choice choice: currentRegion.getRoot().getChoices()) {
			
			// move else-transitions, if any
			List<String> outgoing = choice.getOutgoing();
			// The loop stops right after the list is changed, so the iterator is never used on the
			// modified list.
			for (String outgoingTransitionId: outgoing) {
				Transition outgoingTransition = currentRegion.getTransitions().findTransition(outgoingTransitionId);
				if (outgoingTransition == null)
					throw new CodegenException("Internal Error: Can't find transtion from ID. Please submit a bug report!");
				
				// check guard
				String guard = outgoingTransition.getGuard(); 
				if (guard != null) {
					// The guard match ignores case, so "Else" and "ELSE" also count.
					if (guard.compareToIgnoreCase("else")==0) {
						// move outgoing else-transition at the end of the list
						outgoing.add(outgoingTransitionId);
						outgoing.remove(outgoingTransitionId);
						break; // only the first else-transition is moved
					}
				}
					
				
			}
		}
	}

	
	/**
	 * bypass entry and exit points: their incoming transitions are redirected to the target
	 * of the outgoing transition, which is then removed
	 */
	public void copyRegionContents(DiagramModel targetModel, DiagramModel sourceModel) throws CodegenException {

		// check entry/exit points
		sourceModel.getRoot().getEntryPoints().validateEntryPoints(targetModel, sourceModel); // list of all entry points
		// Both point lists are validated before any bypass, so each point has one outgoing
		// transition and at least one incoming one.
		sourceModel.getRoot().getExitPoints().validateExitPoints(targetModel, sourceModel); // list of all exit points
		
		// bypass entry points in the target model
		for (EntryPoint entryPoint : sourceModel.getRoot().getEntryPoints()) {
			copyPointInto(targetModel, sourceModel, entryPoint);
		}
		
		// bypass exit points in the target model
		for (ExitPoint exitPoint: sourceModel.getRoot().getExitPoints()) {
			copyPointInto(targetModel, sourceModel, exitPoint);
		}
	}
	
	/**
	 * The point keeps its id lists; only transitions in the target model are changed.
	 */
	private void copyPointInto(DiagramModel targetModel, DiagramModel sourceModel, PointBase entryPoint) {
		// outgoing transition of the point
		Transition entryTransition = targetModel.getTransitions().findTransition(entryPoint.getOutgoing().get(0));
		// redirect incoming transitions to its target
		for (String entryId: entryPoint.getIncoming()) {
			Transition transition = targetModel.getTransitions().findTransition(entryId);
			// Incoming transitions are redirected before the outgoing transition is removed,
			// because its target is read here.
			transition.setTargetId(entryTransition.getTarget());
		}
		// remove the outgoing transition completely
		targetModel.removeTransition(entryTransition.getId());
	}

	

	/**
	 * copies the transitions of the target model into every nested region, recursively
	 */
	public void propagateContext(List<Transition> context, DiagramModel targetModel, DiagramModel sourceModel) {			
		// The context list parameter is passed down but the copied transitions come from the
		// target model.
		for (Vertex node: sourceModel.getRoot().getVisibleStates()) {
			if (node.hasRegions()) {
				for (SubState subState: node.getRegions()) {
					// copy context into transition set
					subState.getTransitions().setTransitions(new ArrayList<Transition>(targetModel.getTransitions().getTransitions()));
					// Recursion carries the same transitions down to all nested levels.
					propagateContext(context, targetModel, subState);					
				}
			}
		}
	}
	
	/**
	 * copy substates - from composite states into main model 
	 */
	public void copyChildRegions(DiagramModel targetModel, DiagramModel sourceModel) {
		
		// Regions found at any depth are registered in the target model and get it as parent.
		for (Vertex node: sourceModel.getRoot().getVisibleStates()) {
			if (node.hasRegions()) {
				for (SubState subState: node.getRegions()) {
					
					// set parent <=> region reference
					targetModel.addState(subState);
					subState.setParent(targetModel);

					// copy substates of this region into parent region
					if (! targetModel.equals(sourceModel)) { 
						if (CodegenConfig.getInstance().isSilent())
							System.out.println("----> copy " + subState +  	" into parent region " + sourceModel);
						// Nested regions are also added to the region they are found in, unless
						// that is the target model.
						sourceModel.addState(subState);
					}	
					// Recursion descends into the region just registered.
					copyChildRegions(targetModel, subState);
					
				}						
			}
		}	
	}
	
	/**
	 * collects all regions, resolves entry/exit points, else-transitions and junctions
	 * and runs the model checks; the process exits when a check fails
	 */

	public void processDiagram(DiagramModel sourceModel, IdentifierSanitizer sanitizer) throws CodegenException {
	
		// All regions are collected first, so the later loops over getStates() see nested regions
		// too.
		copyChildRegions(sourceModel, sourceModel);
	
		// resolve entry/exit points - if any
		copyRegionContents(sourceModel, sourceModel);						
		
		// move else-transitions to the end of the transition list for all choices
		normalizeElseTransitions(sourceModel);
		
		// resolve junctions
		resolveJunctions(sourceModel);
				
		// propagate information from outside (i.e. ancestors) to child nodes
		propagateContext(sanitizer.getTransitions(), sourceModel, sourceModel);				
	
		int retCode;
		ModelChecker checker = new ModelChecker(sourceModel);
		
		// model check it but ignore the rest (in this stage)
		retCode = checker.runChecks(ModelChecker.CheckKind.ONLY_TRANSITIONS); // exit model code generation process	
		// A failing check ends the process with the checker code instead of throwing.
		if (retCode != 0)
			System.exit(retCode);		

		// perform the same job (copy, validation) on each subregion of the current region
				
		for (SubState subState: sourceModel.getStates()) {
			
			// The parent is set again before each region is processed.
			subState.setParent(sourceModel);
			
			// resolve entry/exit points - if any
			copyRegionContents(subState, subState);						
			
			// move else-transitions to the end of the transition list for all choices
			normalizeElseTransitions(subState);
			
			// resolve junctions
			resolveJunctions(subState);		

			if (CodegenConfig.getInstance().isSilent()) {
				subState.getRoot().printStateTree(subState.getRoot().getRoot());				
				subState.getRoot().printEvents(subState.getTransitions().getTransitions());
			}

			// model check it but ignore the rest (in this stage)
			ModelChecker subChecker = new ModelChecker(subState);
			retCode = subChecker.runChecks(ModelChecker.CheckKind.ONLY_TRANSITIONS); // exit model code generation process	
			if (retCode != 0)
				System.exit(retCode);						
		}

		// Choices are split only after every region passed its transition check.
		splitMultiTargetTransitions(sourceModel);
		for (SubState subState: sourceModel.getStates()) {
			splitMultiTargetTransitions(subState);
		}
	
		// model check it, let the already checked parts out
		retCode = checker.runChecks(ModelChecker.CheckKind.OTHER_THAN_TRANSITIONS);
		// The codes are combined with OR, so any non-zero result from either check stops the
		// process.
		retCode |= checker.runChecks(ModelChecker.CheckKind.CONNECTIVITY);
		if (retCode != 0)
			System.exit(retCode);	
		
		for (SubState subState: sourceModel.getStates()) {						
			ModelChecker subChecker = new ModelChecker(subState);
			retCode = subChecker.runChecks(ModelChecker.CheckKind.OTHER_THAN_TRANSITIONS);			
			if (retCode != 0)
				System.exit(retCode);						
		}
	}

}
