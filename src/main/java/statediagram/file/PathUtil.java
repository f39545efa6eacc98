package statediagram.file;

import java.io.File;

public class PathUtil {

	public static String getNameWithoutExtension(String filePathname) {
		if (filePathname == null)
			return ("");

		String name = getFileName(filePathname);
		// getFileName keeps the leading separator, so it is stripped here.
		if (name.startsWith(File.separator))
			name = name.substring(1, name.length());
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	public static String getFileName(String pathName) {
		String name = null;

		try {
			// The substring starts at the last separator, so the result includes it, e.g.
			// "a/b.txt" gives "/b.txt"; with no separator lastIndexOf is -1, substring throws and
			// the whole path is returned.
			name = pathName.substring(pathName.lastIndexOf(File.separator), pathName.length());
		} catch (Exception e) {
		}
		if (name == null)
			return pathName;
		else
			return name;
	}

	public static String getParentPath(String filePath) {
		String path = "";
		if (filePath == null)
			return path;
		int index = filePath.lastIndexOf(File.separator);
		// With no separator the index is -1 and there is no parent, so the empty path is returned.
		if (index < 0)
			return path;
		path = filePath.substring(0, index);
		return path;
	}

	public static String joinPath(String path, String fileName) {
		String filePath = null;
		if (path == null || fileName == null)
			return ("");
		filePath = path + File.separator + fileName;
		return filePath;
	}
}
