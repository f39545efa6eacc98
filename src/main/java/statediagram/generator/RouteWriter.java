/*
 * Emits routing statements; GeneratorFactory constructs each implementation from a RouteContext
 * and a CodeTemplate.
 */
package statediagram.generator;

public interface RouteWriter {
    String writeRoute(String varName, String statement, int stateIndex, int mode);
    String writePair(String statement1, String statement2);
    String writeNamed(String target, String targetPrefix);
    String getRouteSeparator();
}
