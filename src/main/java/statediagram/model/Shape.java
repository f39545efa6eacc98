/*
 * Adds nothing to PointBase beyond a fixed serialization version id.
 */
package statediagram.model;

public class Shape extends PointBase {
        private static final long serialVersionUID = 1L;
}
