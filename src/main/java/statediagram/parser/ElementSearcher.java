package statediagram.parser;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Routines for searching elements in XMI files.
 *
 */
public class ElementSearcher {

    /**
     * Namespace used for the "id" and "type" attributes; fixed when the searcher is created.
     */
    Namespace namespace = null;

    ElementSearcher(Namespace namespace) {
        this.namespace = namespace;
    }

    /**
     * Finds the XML element corresponding to the specified id.
     *
     * @param whole element to search
     * @param idval id of interest
     * @return matching element. Null if no such element exists.
     * @throws IllegalArgumentException
     */
    public Element findById(Element whole, String idval)
            throws IllegalArgumentException {

        if (whole == null) {
            throw new IllegalArgumentException(
                    "Internal error. Element==null in findTag(). Please submit a bug report.");
        }
        List<Element> content = whole.getChildren();
        for (Iterator<Element> it = content.iterator(); it.hasNext();) {
            Element d = it.next();
            String dId = d.getAttributeValue("id", namespace);
            // A null idval never matches, because a child must have a non-null id to be compared.
            if ((dId != null) && dId.equals(idval)) {
                return (d);
            }
            Element r = null;
            // The recursive call always receives a non-null child, so the exception is not raised
            // from here. A miss in one subtree simply moves on to the next sibling.
            try {
                r = findById(d, idval);
                if (r != null) {
                    return (r);
                }
            } catch (IllegalArgumentException ex) {
                r = null;
            }
        }
        return (null);
    }

    /**
     * Collects, recursively, the xml elements with the specified element name
     * whose attribute 'type' has the specified value.
     * 
     * @param whole
     *            element to search
     * @param xmiType
     *            type to search for
     * @param value
     *            element name of interest
     * @param dest
     *            list of found elements.
     * @throws IllegalArgumentException
     */
    public void collectElements(Element whole, String xmiType,
            String value, List<Element> dest)
            throws IllegalArgumentException {

        if (whole == null) {
            throw new IllegalArgumentException(
                    "Internal error. Element==null in findElement(). Please submit a bug report.");
        }
        if ((xmiType == null) || xmiType.isEmpty()) {
            throw new IllegalArgumentException(
                    "Illegal parameter value xmiType in findElement(). Please submit a bug report.");
        }
        List<Element> content = whole.getChildren();
        for (Element d : content) {
            String dType = d.getAttributeValue("type", namespace);
            String name = d.getName();
            // An element must match both its element name (value) and its namespaced type
            // attribute (xmiType).
            if ((dType != null) && dType.equals(xmiType) && name.equals(value)) {
                dest.add(d);
            }
            // Descends even after a match, so nested matching elements are collected as well.
            collectElements(d, xmiType, value, dest);
        }
    }
}
