/*
 * A serializable ArrayList of LabelPair values that adds no behaviour.
 */
package statediagram.model;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ModelFactory extends ArrayList<LabelPair> {
}
