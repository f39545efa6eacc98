package statediagram.simulator;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import codegen.CodegenConfig;
import statediagram.simulator.json.GraphvizJsonParser;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * Dot rendering is done by rendering to a .dot file in a temp directory.
 * When GUI selection is enabled, the json output of dot is parsed with
 * Google's GSON parser and post-processed into a list of
 * StateWithCoordinates objects.
 */
public class GraphvizRenderer
{
    // Dpi scale levels
    private int[] dpiScales = {46, 51, 57, 63, 70, 78, 86, 96, 106, 116, 128, 141, 155, 170, 187, 206, 226, 249}; // step 1.1^x
    /**
     * Index 7 selects 96 dpi. runDot indexes dpiScales directly, so dpiIndex must stay within 0 to
     * dpiScales.length - 1.
     */
    private int   dpiIndex  = 7;

    int minDpiIndex = 0;
    int maxDpiIndex;
    

    private String tempDir;
    private String dotPath = "";
    private StringBuffer dotSource = new StringBuffer();

    /**
     * No range check is done here. A value outside 0 to 17 makes the next render throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void setDpiLevel(int dpi) {
        dpiIndex = dpi;
    }

    public final void increaseDpiLevel() {
        // maxDpiIndex is the array length, so the highest reachable index is length - 1, which is
        // 17 (249 dpi).
        if (dpiIndex >= maxDpiIndex - 1){
        	return;
        }
        dpiIndex++;
        CodegenConfig.getInstance().setRecursionLimit(dpiIndex);
    }

    public final void decreaseDpiLevel() {
        if (dpiIndex == minDpiIndex){
        	return;
        }
        dpiIndex--;
        CodegenConfig.getInstance().setRecursionLimit(dpiIndex);
    }

    {
    	// An instance initializer runs after the field initializers above, so dpiScales is already
    	// set when its length is read.
    	maxDpiIndex = dpiScales.length;
    }

    public GraphvizRenderer(String dotPath) {
        this.dotPath = dotPath;
        tempDir = System.getProperty("java.io.tmpdir");
        if (CodegenConfig.getInstance().isDebugOutput()) {
            System.out.println("dot path = " + dotPath);
            System.out.println("temp dir = " + tempDir);
        }
    }

    /**
     *
     * @return the content of the dotSource stringBuffer
     */
    public String getDotSource() {
        return dotSource.toString();
    }

    /**
     *
     * @param text
     * append the text to the dotSource stringBuffer
     */
    public void appendDot(String text){
        dotSource.append(text);
    }

    /**
     * append a line to the dotSource stringBuffer
     * @param text
     */
    public void appendLine(String text) {
        dotSource.append(text + "\n");
    }

    public void appendNewLine()
    {
    	dotSource.append('\n');
    }

    /**
     * render the dot source to an image
     * @param source
     * @param list
     * @return the generated image
     * @throws IOException
     */
    public BufferedImage renderToImage(String source, List<StateWithCoordinates>list) throws IOException {
        File tempDotFile = null;
        BufferedImage image = null;
        // A null file means the write failed. The method then returns null without running dot.
        tempDotFile = writeTempDotFile(source);
        if (tempDotFile != null) {
            image = renderImage(tempDotFile, list);
            // In debug output mode the .dot file is kept for inspection. renderToFile always
            // deletes it.
            if (!CodegenConfig.getInstance().isDebugOutput()) {
                boolean success = tempDotFile.delete();
                if (!success)
                    System.err.println("Warning: " + tempDotFile.getAbsolutePath() + " could not be deleted!");
            }
        }
        return image;
    }

    /**
     * render the dot source to a file
     * @param source
     * @return the path of the generated png file
     * @throws IOException
     */
    public String renderToFile(String source, List<StateWithCoordinates>list) throws IOException {
        File tempDotFile = null;
        String husch = "";
        tempDotFile = writeTempDotFile(source);
        if (tempDotFile != null) {
            husch = renderFile(tempDotFile, list);
            boolean success = tempDotFile.delete();
            if (!success)
                System.err.println("Warning: " + tempDotFile.getAbsolutePath() + " could not be deleted!");
        }
        return husch;
    }


    /**
     * Clear the stored dot source by creating new stringBuffer
     */
    public void clearDotSource(){
        dotSource = new StringBuffer();
    }

    /**
     * Render the dot file, @return name of png file
     *
     * @param dotFile File
     * @return String
     * @throws IOException
     */
    private String renderFile(File dotFile, List<StateWithCoordinates>list) throws IOException {
        // generate a temp file
        File tempImageFile = File.createTempFile("graph_", ".png", new File(tempDir));
        try {
            runDot(dotFile, tempImageFile, list);
        }
        catch (Exception ex) {
            System.err.println("Error: the execution of the dot exe has thrown an exception.");
        }

        // The path is returned even if dot failed, so the file may be empty.
        return tempImageFile.getAbsolutePath();
    }


    private BufferedImage renderImage(File dotFile, List<StateWithCoordinates>list) throws IOException {

        // generate a temp file
        File tempImageFile = File.createTempFile("graph_", ".png", new File(tempDir));
        // run GraphViz to the temp file
        BufferedImage image = null;
        try {
            runDot(dotFile, tempImageFile, list);
            image = ImageIO.read(tempImageFile);
        }
        catch (Exception ex) {
            System.err.println("Error: the execution of the dot exe has thrown an exception.");
            // On any dot or read failure, a bundled error image is shown instead.
            image = ImageIO.read(getClass().getResourceAsStream("/statediagram/simulator/images/doterror.gif"));
        }

        return image;
    }

    /**
     * Running the command line executable
     * @param dotName
     * @param tempImageFile
     * @throws IOException
     * @throws InterruptedException
     */
    private void runDot(File dotName, File tempImageFile, List<StateWithCoordinates>list) throws IOException, InterruptedException {
        Runtime runtime = Runtime.getRuntime();
        Process process;

        // A single dot run writes both the PNG and its JSON layout. The JSON path is the PNG path
        // plus ".json". Runtime.exec(String) splits the command at whitespace, so each path must
        // contain no spaces.
        String command = this.dotPath
                + " -Gdpi=" + dpiScales[dpiIndex]
                + " -Tpng -o "
                + tempImageFile.getAbsolutePath()
                + "  -Tjson -o "
                + tempImageFile.getAbsolutePath() + ".json "
                + dotName.getAbsolutePath();

        if (CodegenConfig.getInstance().isDebugOutput())
            System.out.println(command);

        process = runtime.exec(command);

        // The process is polled every 10 ms. After 50 s it is destroyed, and the loop ends once
        // exitValue() stops throwing.
        long timeout = 50000;
        long endTime = System.currentTimeMillis() + timeout;
        while (isRunning(process))
        {
            Thread.sleep(10);
            if (System.currentTimeMillis() > endTime)
            {
                process.destroy();
                System.out.println("Error: the execution of the dot exe took too long and was interrupted.");
            }
        }
        // the json output of dot is the input for Gson
        if (CodegenConfig.getInstance().isGuiSelectionEnabled() && list!=null) {
            try {
                JsonReader reader;
                reader = new JsonReader(new FileReader(tempImageFile.getAbsolutePath() + ".json"));
                GraphvizJsonParser gson = new Gson().fromJson(reader, GraphvizJsonParser.class);
                gson.postProcessGraphviz(list);
            }
            catch (Exception e) {
                if (CodegenConfig.getInstance().isSilent()) {
                    System.err.println("Error - can't read json file " + tempImageFile.getAbsolutePath() + ".json");
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Checking if the dot process is done
     * @param process
     * @return true while the process is still running
     */
    public static boolean isRunning(Process process) {
        try {
            // exitValue() throws IllegalThreadStateException while the process has not terminated.
            process.exitValue();
            return false;
        }
        catch (IllegalThreadStateException e) {
            return true;
        }

    }
    /**
     * write the dot source to a temp file
     * @param source
     * @throws IOException
     * @return the temp file, or null on error
     */
    private File writeTempDotFile(String source) throws IOException {
        File tempDotFile = null;
        try {
            // generate temp file
            tempDotFile = File.createTempFile("graph_", ".dot.tmp", new File(tempDir));
            // write to temp file
            FileWriter writer = new FileWriter(tempDotFile);
            writer.write(source);
            writer.close();
            if (CodegenConfig.getInstance().isDebugOutput()) {
                System.out.println("File name: " + tempDotFile);
                System.out.println(source);
            }
        }
        catch (Exception e) {
            System.err.println("Error: I/O error while writing the dot source to temp file!");
            return null;
        }
        return tempDotFile;
    }

    public String getGraphHeader(){
        StringBuffer sb = new StringBuffer();
        sb.append("digraph G {");
        return sb.toString();
    }

    public String getGraphFooter(){
        return "}";
    }

}
