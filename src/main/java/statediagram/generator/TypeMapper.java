/*
 * Supplies per-language type names for transitions plus shared constants; GeneratorFactory picks
 * the implementation by language.
 */
package statediagram.generator;

import statediagram.model.Transition;

public interface TypeMapper {
    String ZERO_LITERAL = "0";
    int ONE_VALUE = 1;
    int HEX_RADIX = 16;
    String getTypeNameFor(Transition trans);
    String getDefaultValue();
    String getTypePrefix();
    String getTypeSuffix();
}
