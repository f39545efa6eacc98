/*
 * Pairs a state name with its rectangle for result lists.
 */
package statediagram.simulator.json;

public class StateWithCoordinates {
    public String name;
    public Rect rect;

    StateWithCoordinates(String name, Rect rect) {
        this.name = name;
        this.rect = rect;
    }
}
