package text;

import codegen.CodegenConfig;
import java.io.FileWriter;

public class CodeIndenter {

  private FileWriter writer;
  /**
   * Static, so setPrefix changes the prefix seen by every indenter instance.
   */
  private static String prefix;

  public CodeIndenter() {

  }
  
  /** initializes writer */
  public void setWriter(FileWriter _writer) {
  	writer = _writer;
  }
  
  /** sets prefix */
  public static void setPrefix(String _prefix) {
  	prefix = _prefix;
  }
    
  /**
   * Write failures are printed and swallowed. A writer that was never set also ends up in this
   * catch.
   */
  private void write(String text) {
    try {
      writer.write(text);
    }
    
    catch (Exception e) {
      System.out.println("Internal error in Writer: can write to FileWriter");
    }
  }

  public void writeNewline() {
    write("\n");
  }
  
  public String getPrefix() {
  	return prefix;
  }

  /**
   * Always "\n", whatever the platform.
   */
  public String lineSeparator() {
    return "\n";
  }
  
  /**
   * Indents String to the given depth. Does not indent the first line if skip
   * is set to true. Does indent all other lines within explicitly given String
   * (For line-breaks via \n).
   */
  public String indentText(String nonIndentedText, int depth,
      boolean skipFirstLine) {
    // Trivial cases
    if (nonIndentedText == null)
      return "";
    // depth must be zero or more, because the countdown loops stop only when level reaches exactly
    // 0. With tabs, "a\nb" at depth 1 gives "\ta\n\tb".
    String indentedText = "";
    int level = depth;
    // Indent first line if not omitted
    if (skipFirstLine == false)
      while (level-- != 0)
        indentedText = indentedText + indentation(1);
    for (int index = 0; index < nonIndentedText.length(); index++) {
      char currentSign = nonIndentedText.charAt(index);
      level = depth;
      // A '\n' or '\r' in the last position is copied as is, with no indentation after it.
      if (currentSign == '\n' && index < (nonIndentedText.length() - 1)) {
        // Line breaks that are not at the end of the String
        indentedText = indentedText + lineSeparator();
        // Create indentation
        while (level-- != 0)
          indentedText = indentedText + indentation(1);
      } else if (currentSign == 0x0D && index < (nonIndentedText.length() - 1)) {
        indentedText = indentedText + lineSeparator();
        // Create indentation
        while (level-- != 0)
          indentedText = indentedText + indentation(1);

      } else
        // All other cases, e.g. New-Line at the end of String
        indentedText = indentedText + currentSign;
    }
    return indentedText;
  }

  /**
   * Realtab equal to "no" (any case) gives depth * Tabsize spaces, so depth 2 with Tabsize 4 gives
   * 8 spaces. Any other value gives tabs. Both properties must be present, and Tabsize must parse
   * as an integer.
   */
  public final String indentation(int depth) {
    CodegenConfig config = CodegenConfig.getInstance();
    String spaces = new String();
    if (config.getConfig().getProperty("Realtab")
        .compareToIgnoreCase("no") == 0) {
      // Desired codelines shall indent with spaces instead of tabs
      int tabsize = Integer.parseInt(config.getConfig().getProperty("Tabsize"));
      for (int i = 0; i < depth; i++)
        for (int j = 0; j < tabsize; j++)
          spaces = spaces + " ";
    } else
      // real tabs support
      for (int i = 0; i < depth; i++)
        spaces = spaces + "\t";
    return spaces;
  }

  public void writeIndented(String indent, int level) {
    write(indentation(level) + indent);
  }

  public void writeLineIndented(String indent, int level) {
    write(indentation(level) + indent + "\n");
  }

  public void writeRaw(String line) {
    write(line);
  }

  public void writeLine(String id) {
    write(id + "\n");
  }

}
