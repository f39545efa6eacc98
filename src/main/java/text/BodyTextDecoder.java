package text;

import codegen.CodegenConfig;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BodyTextDecoder {

  /**
   * Returns the first line of a multiple line text.
   * @param multiLine multiple line text
   * @return first line of the multiple line text
   */
  public static String firstLine(String multiLine) {
    // Returns everything up to and including the first '\n', so "ab\ncd" gives "ab\n". Text with
    // no '\n' comes back whole, and "" gives "". A null argument throws.
    String _firstLine = "";
    int index = 0;
    while (index < multiLine.length()) {
      if (multiLine.charAt(index) == '\n') {
        _firstLine += multiLine.charAt(index);
        break;
      }
      _firstLine += multiLine.charAt(index);
      index++;
    }
    // construct final string
    return _firstLine;
  }

  /**
   * Removes newlines from a single string.
   * @param text
   * @return Text without newlines.
   */
  public static String removeNewlines(String text) {
    String textWithoutNl = "";
    // Only '\n' is dropped. A '\r' stays, so "a\r\nb" becomes "a\rb".
    for (int index = 0; index < text.length(); index++) {
      // append every non newline char to output
      if (text.charAt(index) != '\n')
        textWithoutNl += text.charAt(index);
    }
    // construct final string
    return textWithoutNl;
  }
  
    /**
   * Normalizes all line-end characters in the string to \n.
   * @param text the string to normalize; can be null
   * @return normalized input string
   */
  public static String normalizeNewlines(String text) {
    // The config switch is checked before the null test. When line-end processing is off, the
    // input comes back unchanged.
    if(!CodegenConfig.getInstance().isProcessLineEnd())
      return text;
  	
  	if(text == null)
      return text;
    // "\n\r" is tried before "\r\n" at each position, so "a\n\rb" and "a\r\nb" both give "a\nb",
    // and a lone "\r" becomes "\n".
    return text.replaceAll("\n\r|\r\n|\r", "\n");
  }

  /**
   * Returns the basename of a file where a element of the model is stored.
   * @param filename The name of the file, including an absolute path.
   * @return Base name of the file, i.e., the last name in the path
   */
  public static String fileBaseName(String filename) {
    // trivial cases
    if ((filename == null) || (filename.length() == 0))
      return "noname";
    Path filepath = Paths.get(filename);
    String basename = filepath.getFileName().toString();
    // Cuts at the first dot, so "/x/b.tar.gz" gives "b". A leading dot (index 0) keeps the whole
    // name, so ".cfg" stays ".cfg".
    int index = basename.indexOf(".");
    if (index > 0)
      basename = basename.substring(0, index);
    // construct final string
    return basename;
  }

  /**
   * Returns the name of the parent path.
   * @param filename The name of the file, including an absolute path.
   * @return path of the parent path
   */
  public static String parentPath(String filename) {
    String path = "";
    // trivial cases
    if ((filename == null) || (filename.length() == 0)) {
      path = "";
    } else {
      // An unparsable filename yields "" instead of an exception.
      try {
        Path filepath = Paths.get(filename);
        if (filepath.getParent() != null) {
          // Ends with the platform separator, so "/x/b.txt" gives "/x/" on Unix. A bare "b.txt"
          // has no parent and yields "".
          path = filepath.getParent().toString() + File.separator;
        }
      } catch (InvalidPathException e) {
        // Could not use given filename as path. Nothing to do here
      }
    }
    // construct final string
    return path;
  }

}
