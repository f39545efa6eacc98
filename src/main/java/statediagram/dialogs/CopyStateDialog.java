/*
 * Renames the elements of a copied JDOM state tree so the copy can sit beside the original. State,
 * Region, ChoiceState and FinalState names get a prefix, and InitState and ChoiceState ids are
 * replaced with random UUIDs. Each old-to-new pair goes into a single map, and Transition
 * endpoints are then rewritten through that map. renameElements runs every renaming pass before
 * updateTransitions, because the transition pass needs the complete map. The map is never cleared,
 * so entries from earlier calls on the same instance still apply.
 */
package statediagram.dialogs;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;

/**
 * Renames the elements of a copied sub-state tree with a prefix. The old
 * names and ids are recorded in a lookup table together with their new
 * values, and the transitions within the tree are then updated to refer
 * to the renamed elements.
 */
public class CopyStateDialog {
   
    /**
     * Shared by all instances. It numbers the default prefix, so the first default-named copy gets
     * "copy0_".
     */
    static int counter = 0;
    static String defaultPrefix = "copy";
    /**
     * Set only while renameElements runs and reset to null afterwards, so outside a call getPrefix
     * falls back to the default.
     */
    String prefix = null;

    /**
     * Keys are old names and old ids together in one map, each pointing to its replacement.
     * updateTransitions looks up transition endpoints in it.
     */
    private HashMap<String, String> renames = new HashMap<String, String>();

    public CopyStateDialog(){}

    public String getPrefix() {
        // A null or empty prefix gives the default, for example "copy2_" when counter is 2; a
        // prefix such as "a_" is used as it is.
        return prefix != null && !prefix.isEmpty() ? prefix : (defaultPrefix + counter + "_");
    }

    public void applyRenames() {

        for (String id : renames.keySet()) {
            String newId = renames.get(id);

        }
    }

    private String prefixed(String name) {
        return getPrefix() + name;
    }

    private void putRename(String oldName, String name) {
        renames.put(oldName, name);
    }

    /**
     * Visits every descendant of the given element, but not the element itself, recursing into any
     * child that has children. The renameChoiceStates, renameStates and renameRegions walkers
     * follow the same pattern. The returned null is ignored.
     */
    private Element renameInitStates(Element element) {
        List<Element> children = element.getChildren();
        for (Element e : children) {
            if (e.getChildren().size() != 0) {
                renameInitState(e);
                renameInitStates(e);
            } else {
                renameInitState(e);
            }
        }
        return null;
    }

    public void renameElements(Element element, String prefix) throws Exception {
        // A null prefix leaves the tree untouched. An empty prefix uses the numbered default and
        // then advances counter, so the next default copy gets a new number.
        if (prefix == null)
            return;
        this.prefix = prefix;
        // For example, with prefix "c_" a State "Idle" becomes "c_Idle", and a transition with
        // ToState="Idle" is then rewritten to "c_Idle". updateTransitions throws if no element was
        // renamed at all.
        renameFinalStates(element);
        renameStates(element);
        renameRegions(element);
        renameInitStates(element);
        renameChoiceStates(element);
        updateTransitions(element);

        if (prefix == null || prefix.isEmpty())
            counter++;
        // Clears the prefix so that a later call without one falls back to the numbered default.
        this.prefix = null;
    }

    private void renameInitState(Element element) {
        // Initial states keep their name; only their id is replaced with a fresh random UUID.
        if (element.getName().equals("InitState")) {
            String name = "-";
            String id = element.getAttributeValue("Id");
            String newID = UUID.randomUUID().toString();
            putRename(id, newID);
            element.setAttribute("Id", newID);
            putRename(id, newID);
        }
    }

    private Element renameChoiceStates(Element element) {
        List<Element> children = element.getChildren();
        for (Element e : children) {
            if (e.getChildren().size() != 0) {
                renameChoiceState(e);
                renameChoiceStates(e);
            } else {
                renameChoiceState(e);
            }
        }
        return null;
    }

    private void renameChoiceState(Element element) {
        // Choice states get both a prefixed name and a new UUID id, so transitions that refer to
        // either one can be remapped.
        if (element.getName().equals("ChoiceState")) {
            String name = element.getAttributeValue("Name");
            String id = element.getAttributeValue("Id");
            String newName = prefixed(name);
            String newID = UUID.randomUUID().toString();
            putRename(name, newName);
            putRename(id, newID);
            // Rewrite the attributes
            element.setAttribute("Name", newName);
            element.setAttribute("Id", newID);
        }
    }

    /**
     * Only FinalState elements that have no children are renamed; elements with children are
     * searched but never renamed themselves. Only the name changes, not the id.
     */
    private Element renameFinalStates(Element element) {
        List<Element> children = element.getChildren();
        for (Element e : children) {
            if (e.getChildren().size() != 0) {
                renameFinalStates(e);
            } else {
                if (e.getName().equals("FinalState")) {
                    String name = e.getAttributeValue("Name");
                    String id = e.getAttributeValue("Id");
                    putRename(name, prefixed(name));
                    // Rewrite the attributes
                    e.setAttribute("Name", prefixed(name));
                }
            }
        }
        return null;
    }

    private Element renameStates(Element element) {
        List<Element> children = element.getChildren();
        for (Element e : children) {
            if (e.getChildren().size() != 0) {
                renameState(e);
                renameStates(e);
            } else {
                renameState(e);
            }
        }
        return null;
    }

    private void renameState(Element element) {
        // States get a prefixed name but keep their id.
        if (element.getName().equals("State")) {
            String name = element.getAttributeValue("Name");
            String id = element.getAttributeValue("Id");
            String newName = prefixed(name);
            putRename(name, newName);
            // Rewrite the attributes
            element.setAttribute("Name", newName);
        }
    }

    private Element renameRegions(Element element) {
        List<Element> children = element.getChildren();
        for (Element e : children) {
            if (e.getChildren().size() != 0) {
                renameRegion(e);
                renameRegions(e);
            } else {
                renameRegion(e);
            }
        }
        return null;
    }

    private void renameRegion(Element element) {
        // Regions only get a prefixed name.
        if (element.getName().equals("Region")) {
            String name = element.getAttributeValue("Name");
            String id = "-";
            putRename(name, prefixed(name));
            element.setAttribute("Name", prefixed(name));
        }
    }

    /**
     * Rewrites ToState and FromState on Transition elements that have no children, when the value
     * is a key in the map. Endpoints not in the map, and the Guard and Event attributes, are left
     * unchanged.
     */
    private Element updateTransitions(Element treeModel) throws Exception {
        if (renames.isEmpty()) {
            throw new Exception("Map is empty");
        }

        List<Element> children = treeModel.getChildren();
        for (Element e : children) {
            if (e.getChildren().size() != 0) {
                updateTransitions(e);
            } else {
                if (e.getName().equals("Transition")) {
                    String toState = e.getAttributeValue("ToState");
                    String fromState = e.getAttributeValue("FromState");
                    String guard = e.getAttributeValue("Guard");
                    String event = e.getAttributeValue("Event");
                    if (renames.get(toState) != null) {
                        e.setAttribute("ToState", renames.get(toState));
                    }
                    if (renames.get(fromState) != null) {
                        e.setAttribute("FromState", renames.get(fromState));
                    }
                }
            }
        }
        return null;
    }
}
