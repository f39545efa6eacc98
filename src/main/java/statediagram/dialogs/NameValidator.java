/*
 * Checks proposed names: isValidName accepts a string only if it has no whitespace, uses only
 * ASCII letters, digits and underscores, and startsWithDigit returns false for it.
 */
package statediagram.dialogs;

public class NameValidator {

    public boolean containsWhitespace(String s) {
        return s.matches(".*\\s.*");
    }

    public boolean hasNonIdentifierChars(String s) {
        return !s.matches("[A-Za-z0-9_]*");
    }

    public boolean startsWithDigit(String s) {
        if (s.length() > 1)
            return Character.isDigit(s.charAt(0));
        return true;
    }

    public boolean isValidName(String name) {
        if (!containsWhitespace(name) && !hasNonIdentifierChars(name) && !startsWithDigit(name))
            return true;
        return false;
    }
}
