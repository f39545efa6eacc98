/*
 * Reads one class and its state machines from a UML XMI document into the CodegenConfig singleton
 * and the state model. collectTargets scans the package, registers classes and data types, keeps
 * comments and signal events, and picks the class with the given name. It then copies that class's
 * attributes and operations and adds its state-machine behaviors to targetStateList. The other
 * overrides fill in state entry, exit and do actions, transition triggers, guards and effects, and
 * sub-machine connection pairs. The finished machine goes through relinkTransitions; region entry
 * and exit points and comments pass through untouched.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.EntryPoint;
import statediagram.model.ExitPoint;
import statediagram.model.LabelPair;
import statediagram.model.StateChart;
import statediagram.model.Transition;

/**
 * XMI reader for one class and its state machines. collectTargets must run before
 * parseSubmachineState, because that method looks up children of the currentElement set here.
 */
public class UmlStateDiagramParser extends AbstractXmiParser
{
	/**
	 * The namespaces are looked up by prefix: xmiNamespace takes the one bound to "uml" and
	 * umlNamespace the one bound to "xmi". Every namespaced read below, such as type and id, goes
	 * through umlNamespace.
	 */
	@Override
	void initRoot(final Element root)
	{
		xmiNamespace = root.getNamespace("uml");
		umlNamespace = root.getNamespace("xmi");
	}

	/**
	 * The first path part is resolved as a child of start, and cursor.index is advanced so it no
	 * longer points at that part.
	 */
	@Override
	void locateStart(final Element start, final PathCursor cursor)
	{
		cursor.element = start.getChild(pathParts[0], xmiNamespace);
		++cursor.index;
	}

	/**
	 * This hook and the entry-point hook below have empty bodies, so such points on a region are
	 * dropped without a message.
	 */
	@Override
	protected void unsupportedExitPoint(final Element regionElement, final ExitPoint exitPoint)
	{}

	@Override
	protected void unsupportedEntryPoint(final Element regionElement, final EntryPoint entryPoint)
	{}

	@Override
	protected void onMachineBuilt(final StateChart stateMachine)
	{
		relinkTransitions(stateMachine);
	}

	/**
	 * The sub-machine is parsed as a state under state, and each "connection" child of the
	 * referencing element becomes a LabelPair handed to factory. Other children are only reported
	 * on standard output. The final name replaces whatever parseState set.
	 */
	@SuppressWarnings("unused")
	@Override
	protected BaseVertex parseSubmachineState(
		final Element stateElement,
		final BaseVertex state,
		final boolean startFromHere,
		final StateChart machine,
		final String name) throws CodegenException
	{
		final Element element = findChildElement(currentElement, name);

		if (element == null)
		{
			throw new CodegenException("M1053: Can't find sub-machine element in statediagram.model. " +
				"The submachine statediagram.model does not exists within the specified class!");
		}

		final BaseVertex subState = parseState(element, state, startFromHere, machine);

		for (final Element child : stateElement.getChildren())
		{
			final String type = child.getName();

			if ("connection".equals(type))
			{
				final LabelPair pair = new LabelPair();
				// second holds the connection's own id; first takes the idref of its children, and
				// when there are several the last one wins.
				pair.setSecond(child.getAttributeValue("id", umlNamespace));

				for (final Element target : child.getChildren())
				{
					pair.setFirst(target.getAttributeValue("idref", umlNamespace));
				}

				factory.add(pair);
			}
			else
			{
				System.out.println("MD statediagram.parser: Unknown element named " + type + " in state " + subState.getName() + ". Report a bug");
			}
		}
		
		// Name the sub-machine state after the referencing element
		subState.setName(stateElement.getAttributeValue("name"));

		return subState;
	}

	/**
	 * For example, "____helper" gives false and "Main" gives true.
	 */
	@Override
	protected boolean isMachineAcceptable(final String name)
	{
		if (name.startsWith("____")) return false;

		return true;
	}

	@Override
	List<Comment2> filterComments(final List<Comment2> comments)
	{
		return comments;
	}

	@Override
	protected void parseRegionChildren(
		final Element regionElement,
		final BaseVertex state,
		final boolean startFromHere,
		final StateChart machine) throws CodegenException
	{
		super.parseRegionChildren(regionElement, state, startFromHere, machine);
	}

	@Override
	void parseEntry(
		final Element entryElement,
		final BaseVertex state,
		final String content)
	{
		// The name attribute wins, even when empty; only when it is absent is the "body" child's
		// text used. parseExit and parseDoActivity follow the same rule.
		String action = entryElement.getAttributeValue("name");
		
		if (action == null)
		{
			action = entryElement.getChild("body").getText();
		}
		
		state.addEntryAction(action);
	}

	@Override
	void parseExit(
		final Element exitElement,
		final BaseVertex state,
		final String content)
	{
		String action = exitElement.getAttributeValue("name");
		
		if (action == null)
		{
			action = exitElement.getChild("body").getText();
		}
		
		state.addExitAction(action);
	}

	@Override
	void parseDoActivity(
		final Element doActivityElement,
		final BaseVertex state,
		final String content)
	{
		String action = doActivityElement.getAttributeValue("name");
		
		if (action == null)
		{
			action = doActivityElement.getChild("body").getText();
		}
		
		state.addDoAction(action);
	}

	/**
	 * Each "trigger" adds its event reference as an id, so several triggers give several ids.
	 */
	@Override
	protected void parseTransitionExtras(
		final Element transitionElement,
		final Transition transition)
	{
		for (final Element element : transitionElement.getChildren())
		{
			final String type = element.getName();

			if (type.compareTo("trigger") == 0)
			{
				transition.addId(element.getAttributeValue("event"));
			}
			else if (type.compareTo("ownedRule") == 0)
			{
				final Element specification = element.getChild("specification");

				if (specification != null)
				{
					// The guard comes from the body attribute, otherwise from the full text value
					// of the body child; if neither exists, the guard is set to null.
					String guardValue = specification.getAttributeValue("body");

					if (guardValue == null)
					{
						final Element specBody = specification.getChild("body");

						if (specBody != null)
						{
							guardValue = specBody.getValue();
						}
					}

					transition.setGuard(guardValue);
				}
			}
			else if (type.compareTo("effect") == 0)
			{
				// The name attribute is applied first; a non-empty body text then replaces it and,
				// when the name is set too, prints a warning.
				transition.setAction(element.getAttributeValue("name"));
				final Element elementBody = element.getChild("body");
				if(elementBody != null) {
					final String bodyName = elementBody.getText();
					if(bodyName != null && !bodyName.isEmpty()) {
						if(element.getAttributeValue("name") != null) {
							System.out.println("Warning: Transtion's (id=" + transition.getId() + ") action code defined in 'name' field. "
									+ "But also in 'code' field. \nThe later overwrites the first.\n"
									+ "Is is recommended to use only one field.");
						}
						transition.setAction(bodyName);
					}
				}
			}
		}
	}

	@Override
	protected void collectTargets(
		final List<Element> targetStateList,
		final List<Element> signalsList,
		final Element packageElement,
		final String name) throws CodegenException
	{
		// Scans the package children by xmi type. A class whose name equals name becomes
		// currentElement and sets ownerName; if several match, the last one wins. Nested packages
		// are not entered.
		for (final Element element : packageElement.getChildren())
		{
			final String type = element.getAttributeValue("type", umlNamespace);

			if (type == null)
			{
				continue;
			}

			if (type.compareTo("uml:Class") == 0)
			{
				final String elementName =
					element.getAttributeValue("name");

				// Every class is registered, the matching one included, while data and primitive
				// types are registered with false.
				registerElement(element, true);

				if (elementName.compareTo(name) == 0)
				{
					currentElement = element;
					ownerName = element.getAttributeValue("id", umlNamespace);
				}
			}
			else if (type.compareTo("uml:Comment") == 0)
			{
				// Keeps the body, id and, when present, annotated element idref, appended to the
				// inherited comments list.
				final Comment2 comment = new Comment2();

				comment.body =
					element.getAttributeValue("body");
				comment.id =
					element.getAttributeValue("id", umlNamespace);

				final Element annotatedElement =
					element.getChild("annotatedElement");

				if (annotatedElement != null)
				{
					comment.annotatedId =
						annotatedElement.getAttributeValue("idref", umlNamespace);
				}

				comments.add(comment);
			}
			else if (type.compareTo("uml:SignalEvent") == 0)
			{
				signalsList.add(element);
			}
			else if (type.compareTo("uml:Package") == 0)
			{
			}
			else if (type.compareTo("uml:DataType") == 0)
			{
				registerElement(element, false);
			}
			else if (type.compareTo("uml:PrimitiveType") == 0)
			{
				registerElement(element, false);
			}
			else
			{
				System.out.println("Unknown type (" + type + ") in package containing the class");
			}
		}

		if (currentElement == null) { throw new CodegenException("Could not find class " + name + " in the input file"); }

		// Attributes and operations are read only from the matched class, after the whole package
		// has been scanned.
		collectAttributes(currentElement);
		collectOperations(currentElement);
		
		// Only ownedBehavior children whose type contains "uml:StateMachine" become targets.
		for (final Element behavior : currentElement.getChildren("ownedBehavior")) {
			if (behavior.getAttributeValue("type", umlNamespace).contains("uml:StateMachine")) {
				targetStateList.add(behavior);
			}
		}
	}

	/**
	 * Each ownedOperation becomes an Operation added to CodegenConfig transitions. Parameter types
	 * are resolved by id through nameList first, then through mapJavaType.
	 */
	private void collectOperations(final Element ownerElement)
	{
		final List<Element> operations = ownerElement.getChildren("ownedOperation");

		// The label lets a bad parameter abandon the whole operation from inside the parameter
		// loop.
		operationLoop:
		for (final Element operationElement : operations)
		{
			// Read operation name, visibility and return type:

			String name = null;
			final String operationName = operationElement.getAttributeValue("name");
			final String operationVisibility = operationElement.getAttributeValue("visibility");
			// Stays "unknownType" when no parameter is taken as the return value.
			String operationReturnType = "unknownType";
			// No body is read from the model, so every Operation gets a null body.
			final String operationBody = null;

			List<Attribute2> operationParameters = new ArrayList<Attribute2>();

			for (final Element element : operationElement.getChildren())
			{
				if (element.getName().equals("ownedParameter"))
				{
					final String paramName = element.getAttributeValue("name");
					final String paramType   = element.getAttributeValue("type");
					final String paramDirection = element.getAttributeValue("direction");

					// This operation is skipped and not registered; later operations in the class
					// are still read.
					if (paramType == null) {
						System.err.println("Unknown data type for parameter '" + paramName + "' used in operation. "
								+"It is recommended to use own data types by adding and using 'primitive types' in your model."
								+" Do not use EAs built in data types.");
						continue operationLoop;
					}

					final NamedId altered = this.nameList.get(paramType);

					if(altered == null) {
						// A mapJavaType result equal to its input counts as no mapping, and the
						// operation is dropped.
						String newParamType = mapJavaType( paramType );
						if( newParamType.equals( paramType ) ) {
							System.err.println("Unknown data type ("+paramType+") used in operation. "
									+"It is recommended to use own data types by adding and using 'primitive types' in your model."
									+" Do not use UModel's built in data types.");
							continue operationLoop;
						}
						else {
							System.out.println("MagicDraw data type ("+paramType+") was mapped to '"+newParamType+"'. "
									+"It is recommended to use own data types by adding and using 'primitive types' in your model");
							name = newParamType;
						}
					}
					else {
						name = altered.name;
					}

					// A parameter named "return", or one carrying any direction attribute, sets
					// the return type and is left out of the parameter list. For example,
					// direction="return" with a type resolved to "int" gives return type "int".
					if ((paramName != null && paramName.equals("return")) || (paramDirection != null))
					{
						operationReturnType = name;
					}
					else
					{
						final Attribute2 operationParameter = new Attribute2();
						operationParameter.dataType = name;
						operationParameter.variableName = paramName;

						operationParameters.add(operationParameter);
					}
				}
			}

			final Operation operation = new Operation(operationName, operationVisibility, operationReturnType, operationParameters, operationBody);
			// Operations are stored in the singleton's transitions list, not on this parser.
			CodegenConfig.getInstance().transitions.add(operation);
		}
	}

	/**
	 * Only uml:Property children are read. Visibility defaults to "public" and is lowercased. An
	 * attribute whose type id is not in nameList is reported and not added.
	 */
	@SuppressWarnings("unchecked")
	protected void collectAttributes( final Element element )
	{
		final List<Element> attributes = element.getChildren("ownedAttribute");

		if( attributes != null )
		{
			for (final Element code : attributes)
			{
				// The namespaced type must be "uml:Property". The un-namespaced type read below is
				// the id that is looked up in nameList.
				if(code.getAttributeValue("type", umlNamespace).equals("uml:Property"))
				{
					final Attribute2 attribute = new Attribute2();
					attribute.variableName = code.getAttributeValue("name");

					if(code.getAttributeValue("visibility")== null) {
						attribute.visibility = "public";
					}
					else {
						attribute.visibility = code.getAttributeValue("visibility").toLowerCase();
					}
					// TODO check the values: private, public (default), etc ...
					attribute.setCompositeType(code.getAttributeValue("aggregation") );
					attribute.setOrdered(code.getAttributeValue("association") );                        // TODO uml:Association
					final String typeId = code.getAttributeValue("type");

					final NamedId altered = this.nameList.get(typeId);

					// An unresolved type drops the attribute before its default value or
					// multiplicity is read.
					if(altered == null) {
						System.err.println("Unknown data type used in class for attribute " + attribute.variableName + ". "
								+"Please define own data types using 'primitive types'." );
					}
					else
					{
						attribute.dataType = altered.name;

						for (final Element child : code.getChildren())
						{
							if (child.getName().equals("defaultValue"))
							{
								final String type = child.getAttributeValue("type", umlNamespace);
								final String defaultValue = child.getAttributeValue("value");

								// Literal string, boolean, integer and real defaults keep their
								// value attribute; any other kind becomes "0".
								if(type.equals("uml:LiteralString") || type.equals("uml:LiteralBoolean") || type.equals("uml:LiteralInteger") ||
										type.equals("uml:LiteralReal")
										)
								{
									attribute.defaultValue = defaultValue;
								}
								else
								{
									System.err.println("Unknown type for default value of attribute "+attribute.variableName+". "
											+"Please send a minimal example for problem analysis.");
									attribute.defaultValue = "0";
								}
							}
							// Multiplicity:
							else if (child.getName().equals("lowerValue")) {
								attribute.setLowerBound(child.getAttributeValue("value"));
							}
							else if (child.getName().equals("upperValue")) {
								attribute.setUpperBound(child.getAttributeValue("value"));
							}
						}

						// A missing defaultValue child or an empty value also ends as "0", so
						// every stored attribute has a non-empty default.
						if(attribute.defaultValue == null || attribute.defaultValue.isEmpty()) {
							System.err.println("Missing definition of class attribute's default value ("+attribute.variableName+"). Set to 0.");
							attribute.defaultValue = "0";
						}

						CodegenConfig.getInstance().instanceAttributes.add(attribute);
					}
				}
			}
		}
	}
}
