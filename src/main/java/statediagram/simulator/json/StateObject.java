/*
 * Holds one object's raw name, box, position and size strings plus the Rect computed from them.
 */
package statediagram.simulator.json;

public class StateObject {
    public String name;
    public String bb;
    public String height;
    public String width;
    public String pos;
    public Rect rect;

    @Override
    public String toString() {
        return rect.toString()  + " pos="
                + pos + " width=" + width + " height=" + height;
    }

}
