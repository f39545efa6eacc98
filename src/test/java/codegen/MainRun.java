package codegen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts codegen.Main in a JVM of its own, in a working folder, as a user types the command, and
 * keeps its exit code and what it printed.
 */
public final class MainRun {

	public final int exit;
	public final String out;
	public final String err;

	private MainRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	/** Runs Main with the arguments in dir, feeding stdin (or nothing) to its standard input. */
	public static MainRun run(File dir, String stdin, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		// Uses the test's own java binary and class path, so Main runs from the same build.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("codegen.Main");
		for (String a : args)
			cmd.add(a);
		// Output goes to files instead of pipes, so a long output cannot block the child. Tests
		// must not use these two names in dir.
		File outFile = new File(dir, ".stdout");
		File errFile = new File(dir, ".stderr");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectOutput(outFile).redirectError(errFile);
		Process p = pb.start();
		if (stdin != null)
			p.getOutputStream().write(stdin.getBytes(StandardCharsets.ISO_8859_1));
		// Closed even without input, so a job reading stdin sees end of input instead of waiting.
		p.getOutputStream().close();
		// A job running longer than 120 seconds is killed and raises an IOException.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("codegen.Main did not end: " + String.join(" ", args));
		}
		return new MainRun(p.exitValue(), read(outFile), read(errFile));
	}

	/** Reads a file of dir as text. */
	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}
}
