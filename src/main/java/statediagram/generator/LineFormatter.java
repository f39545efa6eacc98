/*
 * Formats single generated lines; GeneratorFactory builds each implementation around a
 * CodeTemplate.
 */
package statediagram.generator;

public interface LineFormatter {
    String formatLine(String varName, int value, int width, boolean alignLeft, boolean zeroPad);
    String formatFlagged(String funcName, boolean cond, String arg);
    String indentLine(String prefix);
    String quoteLine(String param);
}
