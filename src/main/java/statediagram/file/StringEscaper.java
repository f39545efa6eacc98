package statediagram.file;

/**
 * Escapes text so it can stand between the quotation marks of a C or Java string literal.
 */
public class StringEscaper {

	public static String escape(String text) {
		// Null passes through unchanged.
		if (text == null)
			return null;

		// For example, a"b becomes a\"b and a line break becomes the two characters \n.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				// Other characters, including other control characters and non-ASCII characters,
				// are copied unchanged.
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
