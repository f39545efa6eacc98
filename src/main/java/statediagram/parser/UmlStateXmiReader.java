/*
 * Reads one named UML class and its state machine from a JDOM XMI tree by overriding hooks of
 * AbstractXmiParser. initRoot stores the two namespaces that the other lookups here depend on, and
 * locateStart picks the package element to scan. collectTargets walks that package: it registers
 * classes and data types in the shared name table, gathers comments and signal events, then reads
 * the chosen class's attributes and operations into the CodegenConfig singleton and returns its
 * state machines through the caller's list. filterComments later splits the gathered comment
 * bodies into marker-labelled pieces, and the transition and state hooks copy name or value
 * attributes into the model after newline normalization.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import text.BodyTextDecoder;
import codegen.CodegenConfig;
import codegen.CodegenException;
import org.jdom2.Element;
import statediagram.model.BaseVertex;
import statediagram.model.Transition;

/**
 * Extracts the class and its state machine from a UML XMI file.
 *
 */
public class UmlStateXmiReader extends AbstractXmiParser {

    @Override
    void initRoot(Element root) {
        // The field named xmiNamespace gets the namespace bound to the "uml" prefix and
        // umlNamespace the one bound to "xmi"; element lookups below use xmiNamespace, while
        // "type", "id" and "idref" attribute lookups use umlNamespace.
        xmiNamespace = root.getNamespace("uml");
        umlNamespace = root.getNamespace("xmi");
    }

    /**
     * Returns the position of the earliest comment marker in the text, or -1 if there is none.
     */
    int findMarkerIndex(String s, int i) {
        // Each marker is searched from the start of s. "postAction:" has a capital A, so it never
        // matches "action:".
        int action = s.indexOf("action:");
        int header = s.indexOf("header:");
        int postAct = s.indexOf("postAction:");
        int stateHeader = s.indexOf("stateheader:");
        int unknownStateHandler = s.indexOf("unknownStateHandler:");
        int[] ar = {action, header, postAct, stateHeader, unknownStateHandler};
        // Sorting moves every -1 (absent marker) to the front, so the first non-negative entry is
        // the earliest marker; for indices {-1, 12, -1, -1, 30} the sorted array is {-1, -1, -1,
        // 12, 30} and 12 is returned.
        Arrays.sort(ar);
        for (int i2 : ar) {
            if (i2 >= 0) {
                return i2;
            }
        }
        return (-1);
    }

    @Override
    protected List<AbstractXmiParser.Comment2> filterComments(List<AbstractXmiParser.Comment2> latnot) {
        // Each input comment yields one output comment per marker section, or one comment if its
        // body does not start with a marker. An empty body yields none, because the loop below
        // never runs.
        List<Comment2> glatnot = new ArrayList<>();
        for (Comment2 org : latnot) {
            // Section signs in comment bodies stand for line breaks
            String s = "";
            // Builds a copy of the body in which every section sign becomes a newline; the marker
            // splitting below works on this copy.
            for (int i = 0; i < org.body.length(); i++) {
                char ch = org.body.charAt(i);
                if (ch == '\u00a7') {
                    ch = '\n';
                }
                s = s + ch;
            }
            String rem = s;
            // Each pass consumes one leading marker and its text up to the next marker. Example:
            // "action: a=1;§header: int x;" becomes "action:\na=1;" and "header:\nint x;".
            while (rem.length() != 0) {
                if (rem.startsWith("action:")) {
                    // 7 is the length of "action:"; the other branches likewise strip 7, 20, 11
                    // and 12 characters for their own marker.
                    rem = rem.substring(7);
                    int i = findMarkerIndex(rem, 0);
                    // Each piece is a new Comment2 constructed from the original, and only its
                    // body is replaced.
                    Comment2 nc = new Comment2(org);
                    if (i < 0) {
                        nc.body = "action:\n" + rem.trim();
                        rem = "";
                    } else {
                        // The text before the next marker is trimmed, and the label is put on its
                        // own line ahead of it; rem then starts at that next marker for the
                        // following pass.
                        nc.body = "action:\n" + rem.substring(0, i).trim();
                        rem = rem.substring(i);
                    }
                    glatnot.add(nc);
                } else if (rem.startsWith("header:")) {
                    rem = rem.substring(7);
                    int i = findMarkerIndex(rem, 0);
                    Comment2 nc = new Comment2(org);
                    if (i < 0) {
                        nc.body = "header:\n" + rem.trim();
                        rem = "";
                    } else {
                        nc.body = "header:\n" + rem.substring(0, i).trim();
                        rem = rem.substring(i);
                    }
                    glatnot.add(nc);
                } else if (rem.startsWith("unknownStateHandler:")) {
                    rem = rem.substring(20);
                    int i = findMarkerIndex(rem, 0);
                    Comment2 nc = new Comment2(org);
                    if (i < 0) {
                        nc.body = "unknownStateHandler:\n" + rem.trim();
                        rem = "";
                    } else {
                        nc.body = "unknownStateHandler:\n" + rem.substring(0, i).trim();
                        rem = rem.substring(i);
                    }
                    glatnot.add(nc);
                } else if (rem.startsWith("postAction:")) {
                    rem = rem.substring(11);
                    int i = findMarkerIndex(rem, 0);
                    Comment2 nc = new Comment2(org);
                    if (i < 0) {
                        nc.body = "postAction:\n" + rem.trim();
                        rem = "";
                    } else {
                        nc.body = "postAction:\n" + rem.substring(0, i).trim();
                        rem = rem.substring(i);
                    }
                    glatnot.add(nc);
                } else if (rem.startsWith("stateheader:")) {
                    rem = rem.substring(12);
                    int i = findMarkerIndex(rem, 0);
                    Comment2 nc = new Comment2(org);
                    if (i < 0) {
                        nc.body = "stateheader:\n" + rem.trim();
                        rem = "";
                    } else {
                        nc.body = "stateheader:\n" + rem.substring(0, i).trim();
                        rem = rem.substring(i);
                    }
                    glatnot.add(nc);
                } else {
                    // Reached only on the first pass, since later passes always begin at a marker.
                    // The whole converted body is kept as one comment, so markers further inside
                    // it are not split out.
                    Comment2 nc = new Comment2(org);
                    nc.body = s;
                    glatnot.add(nc);
                    rem = "";
                }
            }
        }
        return (glatnot);
    }

    @Override
    void locateStart(Element root, AbstractXmiParser.PathCursor csept) {
        // Prefers a Package child of the root and falls back to Model; if neither exists,
        // csept.element is left null.
        csept.element = root.getChild("Package", xmiNamespace);
        if (csept.element == null) {
            csept.element = root.getChild("Model", xmiNamespace);
        }
    }

    @Override
    void parseEntry(Element state, BaseVertex vertex, String vertexType) {
        // The behavior element's name attribute is used as the entry code text itself; exit and
        // do-activity below work the same way.
        vertex.addEntryAction(BodyTextDecoder.normalizeNewlines(state.getAttributeValue("name")));
    }

    @Override
    void parseExit(Element state, BaseVertex vertex, String vertexType) {
        vertex.addExitAction(BodyTextDecoder.normalizeNewlines(state.getAttributeValue("name")));
    }

    @Override
    void parseDoActivity(Element state, BaseVertex vertex, String vertexType) {
        vertex.addDoAction(BodyTextDecoder.normalizeNewlines(state.getAttributeValue("name")));
    }

    @Override
    protected void parseTransitionExtras(Element transition, Transition lastTransition) {
        // Children named trigger, guard and effect fill in the transition; any other children are
        // ignored, and when several triggers appear the last one sets the event.
        List<Element> paenv = transition.getChildren();
        for (Iterator<Element> ki = paenv.iterator(); ki.hasNext();) {
            Element trefw = ki.next();
            String name = trefw.getName();
            if (name.compareTo("trigger") == 0) {
                String eventName = trefw.getAttributeValue("name");
                // A leading '#' marks the transition as a condition and a leading '!' activates
                // it; in both cases the prefix is dropped before the event name is stored, so
                // "#x>0" is stored as "x>0".
                if (eventName.charAt(0) == '#') {
                    lastTransition.markCondition();
                    lastTransition.setEvent(BodyTextDecoder.normalizeNewlines((eventName.substring(1))));
                } else if (eventName.charAt(0) == '!') {
                    lastTransition.setEvent(BodyTextDecoder.normalizeNewlines((eventName.substring(1))));
                    lastTransition.activate();
                } else {
                    lastTransition.setEvent(BodyTextDecoder.normalizeNewlines((eventName)));
                }
            } else if (name.compareTo("guard") == 0) {
                // The guard text comes from the value attribute of a specification child, looked
                // up without a namespace; a guard without that child is skipped.
                Element spec = trefw.getChild("specification");
                if (spec != null) {
                    lastTransition.setGuard(BodyTextDecoder.normalizeNewlines(spec.getAttributeValue("value")));
                }
            } else if (name.compareTo("effect") == 0) {
                lastTransition.setAction(BodyTextDecoder.normalizeNewlines(trefw.getAttributeValue("name")));
            }
        }
    }

    protected void readAttributes(Element classElement) {
        // Only ownedAttribute children whose xmi type is "uml:Property" become attributes.
        List<?> childList = classElement.getChildren("ownedAttribute");
        if (childList != null) {
            for (Iterator<?> it = childList.iterator(); it.hasNext();) {
				Element pdas = (Element) it.next();
				if (pdas.getAttributeValue("type", umlNamespace).equals(
						"uml:Property")) {
					Attribute2 attribute = new Attribute2();
					attribute.variableName = pdas
							.getAttributeValue("name");
					// A missing visibility defaults to "public"; a present one is lowercased, so
					// "Private" becomes "private".
					if (pdas.getAttributeValue("visibility") == null) {
						attribute.visibility = "public";
					} else {
						attribute.visibility = pdas
								.getAttributeValue("visibility").toLowerCase();
					}
					attribute.setCompositeType(pdas
							.getAttributeValue("aggregation"));
					attribute.setOrdered(pdas.getAttributeValue("association"));
					// The type attribute holds the id of a type element; it resolves only if
					// collectTargets registered that element in nameList, which it does for every
					// class, data type and primitive type in the package before this method runs.
					String type = pdas.getAttributeValue("type");

					NamedId ni2 = nameList.get(type);
					if (ni2 != null) {
						attribute.dataType = ni2.name;
						attribute.setMultiple(ni2.qualified);
						List<Element> replacement = pdas.getChildren();
						for (Iterator<Element> it2 = replacement.iterator(); it2
								.hasNext();) {
							Element rep = it2.next();
							if (rep.getName().equals("defaultValue")) {

								String type2 = rep.getAttributeValue("type",
										umlNamespace);
								String value = rep.getAttributeValue("value");
								// Only literal-string defaults keep their value; any other default
								// kind is reported and replaced by "0".
								if (type2.equals("uml:LiteralString")) {
									attribute.defaultValue = value;
								} else {
									System.err
											.println("Unknown type for default value of attribute "
													+ attribute.variableName
													+ ". Please send a minimal example for problem analysis.");
									attribute.defaultValue = "0";
								}
							} else if (rep.getName().equals("lowerValue")) {
								String val = rep.getAttributeValue("value");
								attribute.setLowerBound(val);
							} else if (rep.getName().equals("upperValue")) {
								String val = rep.getAttributeValue("value");
								attribute.setUpperBound(val);
							}
						}
						// Attributes left without a default, or with an empty one, are also given
						// "0", so every stored attribute has a non-empty default.
						if (attribute.defaultValue == null
								|| attribute.defaultValue.isEmpty()) {
							System.err
									.println("Missing definition of class attribute's default value ("
											+ attribute.variableName
											+ "). Set to 0.");
							attribute.defaultValue = "0";
						}
						CodegenConfig.getInstance().instanceAttributes.add(attribute);
					} else {
						// An attribute whose type id does not resolve is reported and left out of
						// instanceAttributes.
						System.err
								.println("Unknown data type used in class for attribute "
										+ attribute.variableName
										+ ". Please define own data types using 'primitive types'.");
					}
				}
			}
        }
    }

    private void readOperations(Element classElement) {
        List<?> childList = classElement.getChildren("ownedOperation");
        for (Iterator<?> it = childList.iterator(); it.hasNext();) {
            Element pdas = (Element) it.next();
            String operationName = pdas.getAttributeValue("name");
            String visibility = pdas.getAttributeValue("visibility");
            // The return type stays "unknownType" unless a parameter named "return" is found;
            // argList is passed to Operation as null.
            String returnType = "unknownType";
            String argList = null;
            String dataType = null;
            String argName = null;
            List<Attribute2> paralist = new ArrayList<>();
            List<?> childList2 = pdas.getChildren();
            for (Iterator<?> it2 = childList2.iterator(); it2.hasNext();) {
                Element param = (Element) it2.next();
                if (param.getName().equals("ownedParameter")) {
                    argName = param.getAttributeValue("name");
                    dataType = param.getAttributeValue("type");
                    if (dataType == null) {
                        System.err.println("Unknown data type for parameter '" + argName
                                + "' used in operation. It is recommended " + "to use own data types "
                                + "by adding and using 'primitive types' in your model. " + "Do not use EAs built in data types.");
                        // This return leaves readOperations entirely, so this operation and every
                        // later one in the class are not added.
                        return;
                    }
                    NamedId ni2s = nameList
                            .get(dataType);
                    if (ni2s == null) {
                        // A type id missing from nameList is passed to mapJavaType; an unchanged
                        // result counts as unknown, while a changed one is used as the mapped
                        // type.
                        String tmp = mapJavaType(dataType);
                        if (tmp.equals(dataType)) {
                            System.err.println("Unknown data type (" + dataType + ") used in operation. It is recommended "
                                    + "to use own data types "
                                    + "by adding and using 'primitive types' in your model. "
                                    + "Do not use UModel's built in data types.");
                            return;
                        } else {
                            System.out.println("Umodel data type (" + dataType + ") was mapped to '" + tmp + "'. It is recommended "
                                    + "to use own data types "
                                    + "by adding and using 'primitive types' in your model");
                            dataType = tmp;
                        }
                    } else {
                        dataType = ni2s.name;
                    }
                    // A parameter named "return" supplies the return type; every other parameter
                    // is added to the argument list in document order.
                    if (argName.equals("return")) {
                        returnType = dataType;
                    } else {
                        Attribute2 arg = new Attribute2();
                        arg.dataType = dataType;
                        arg.variableName = argName;
                        paralist.add(arg);
                    }
                }
            }
            Operation operation = new Operation(operationName, visibility,
                    returnType, paralist, argList);
            // Operations are stored in the transitions list of the CodegenConfig singleton.
            CodegenConfig.getInstance().transitions.add(operation);
        }
    }

    @Override
    protected void collectTargets(List<Element> stateMachines, List<Element> signals, Element pak, String stateName) throws CodegenException {
        // Only direct children of the package are examined; nested packages are passed over
        // without being searched.
        List<Element> clas = pak.getChildren();
        for (Iterator<Element> i1 = clas.iterator(); i1.hasNext();) {
            Element pae = i1.next();
            String cType = pae.getAttributeValue("type", umlNamespace);
            if (cType == null) {
                continue;
            }
            if (cType.compareTo("uml:Class") == 0) {
                String className = pae.getAttributeValue("name");
                // Every class is registered in the name table, not only the target, so attributes
                // may refer to other classes as types.
                registerElement(pae, true);
                // When several classes share stateName, the last one found becomes currentElement;
                // ownerName takes its xmi id.
                if (className.compareTo(stateName) == 0) {
                    currentElement = pae;
                    ownerName = pae.getAttributeValue("id", umlNamespace);
                }
            } else if (cType.compareTo("uml:Comment") == 0) {
                Comment2 comment = new Comment2();
                comment.body = pae.getAttributeValue("body");
                comment.id = pae.getAttributeValue("id", umlNamespace);
                // The comment is tied to the element named by the idref of its annotatedElement
                // child; without that child annotatedId stays unset.
                Element annotElement = pae.getChild("annotatedElement");
                if (annotElement != null) {
                    comment.annotatedId = annotElement.getAttributeValue(
                            "idref", umlNamespace);
                }
                comments.add(comment);
            } else if (cType.compareTo("uml:SignalEvent") == 0) {
                signals.add(pae);
            } else if (cType.compareTo("uml:Package") == 0) {
                // Do nothing...
            } else if (cType.compareTo("uml:DataType") == 0) {
                registerElement(pae, false);
            } else if (cType.compareTo("uml:PrimitiveType") == 0) {
                registerElement(pae, false);
            } else if (cType.compareTo("uml:Association") == 0) {
            } else {
                System.out
                        .println("Unknown type ("
                                + cType
                                + ") in package containing the class");
            }
        }
        // The scan must finish before attributes and operations are read, so that type ids
        // declared after the class in the file are already registered when they are resolved.
        if (currentElement == null) {
            throw new CodegenException("Could not find class " + stateName
                    + " in the input file");
        }
        readAttributes(currentElement);
        readOperations(currentElement);
        // ownedBehavior children whose xmi type contains "uml:StateMachine" are passed back
        // through stateMachines; other behaviors are ignored.
        List<Element> chiE = currentElement.getChildren("ownedBehavior");
        for (Iterator<Element> ki = chiE.iterator(); ki.hasNext();) {
            Element ct = ki.next();
            String type = ct.getAttributeValue("type", umlNamespace);
            if (type.contains("uml:StateMachine")) {
                stateMachines.add(ct);
            }
        }
        // Create the top level comment if present
        Element ownedComment = currentElement.getChild("ownedComment");
        // Only the first ownedComment child is read, and it is annotated with the class's own id
        // so it attaches to the class.
        if (ownedComment != null) {
            String type = ownedComment.getAttributeValue("type", umlNamespace);
            if (type.contains("uml:Comment")) {
                Comment2 comment = new Comment2();
                comment.body = ownedComment.getAttributeValue("body");
                comment.id = ownedComment.getAttributeValue("id", umlNamespace);
                comment.annotatedId = currentElement.getAttributeValue("id", umlNamespace);
                comments.add(comment);
            }
        }
    }

}
