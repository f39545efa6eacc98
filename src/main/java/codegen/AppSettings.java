/*
 * Keeps user settings in a properties file under the home directory. load fills the shared
 * Properties and then passes any license path on to CodegenConfig, and the setters and getters
 * work on keys in that set. The recent-file list lives in memory and is copied into the properties
 * only by save, which then writes the whole set back to the file.
 */
package codegen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import statediagram.file.PathUtil;

public class AppSettings {

    private final Properties properties = new Properties();
    private final List<String> recentFiles = new ArrayList<>();
    private final static int maxRecent = 10;
    private final static String recentKeyPrefix = "recent";

    public String getConfigPath() {
        String path = System.getProperty("user.home");
        return PathUtil.joinPath(path, "codegen.cfg");
    }

    public void load() {
        try {
            String filename = getConfigPath();
            File propertyFile = new File(filename);
            FileInputStream is = new FileInputStream(propertyFile);
            properties.load(is);
        }
        catch (IOException e) {
        }
        // This runs even when the file could not be read, in which case the properties hold no
        // license path to apply.
        applyLicensePath();
    }

    public void save() {
        // Entries are stored as recent1, recent2 and so on in list order, and keys numbered above
        // the list size keep whatever they held before.
        int i = 1;
        for (String file : recentFiles) {
            properties.setProperty(recentKeyPrefix + i++, file);
        }
        String filename = getConfigPath();
        File propertyFile = new File(filename);
        try (FileOutputStream os = new FileOutputStream(propertyFile)) {
            properties.store(os, "Properties");
            os.close();
        }
        catch (IOException e) {
        }
    }

    public List<String> getRecentFiles() {
        // Merges keys recent1 through recent11 into the in-memory list, skipping empty values and
        // paths already present, so repeated calls add no duplicates.
        for (int i = 1; i <= maxRecent + 1; i++) {
            String recentFile = properties.getProperty(recentKeyPrefix + i);
            if (recentFile != null) {
                if (!recentFile.isEmpty()) {
                    if (!recentFiles.contains(recentFile)) {
                        recentFiles.add(recentFile);
                    }
                }
            }
        }
        return recentFiles;
    }

    public void addRecentFile(String path) {
        if (!recentFiles.contains(path)) {
            // The oldest entry is dropped only once the list holds more than ten, so the list
            // grows to eleven and then stays at eleven, with each new path replacing index 0.
            if (recentFiles.size() > maxRecent) {
                recentFiles.remove(0);
                recentFiles.add(path);
            }
            else {
                recentFiles.add(path);
            }
        }
    }

    public void setDotPath(String path) {
        // Windows paths get each backslash doubled and surrounding quotes, and are kept under a
        // separate key, so C:\dot is stored as "C:\\dot" and getDotPath returns that stored form.
        if (OperatingSystem.isWindows()) {
            path = path.replace("\\", "\\\\");
            properties.setProperty("DotPathWin", "\"" + path + "\"");
        }
        else {
            properties.setProperty("DotPath", path);
        }
    }

    public String getDotPath() {
        if (OperatingSystem.isWindows()) {
            return properties.getProperty("DotPathWin");
        }
        else {
            return properties.getProperty("DotPath");
        }
    }

    public void setLicensePath(String path) {
        if (OperatingSystem.isWindows()) {
            path = path.replace("\\", "\\\\");
            properties.setProperty("LicensePath", "\"" + path + "\"");
        }
        else {
            properties.setProperty("LicensePath", path);
        }
    }

    public void applyLicensePath() {
        String outputFile = properties.getProperty("LicensePath");
        if (outputFile != null && !outputFile.isEmpty()) {
            // loadLicense in LicenseChecker takes this name from CodegenConfig as the license file
            // when the config reports that a name is set.
            CodegenConfig.getInstance().setOutputFileName(outputFile);
        }
    }

    public String getLicensePath() {
        return properties.getProperty("LicensePath");
    }

}
