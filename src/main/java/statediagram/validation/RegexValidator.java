package statediagram.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import statediagram.model.DiagramModel;
import statediagram.model.Vertex;

/**
 * Holds the constraints of the states as regular expressions. A state's constraints are the
 * lines of its "Constraints:" text (Vertex.getTrigger), one expression a line.
 */
public class RegexValidator {

	private Map<String, List<Pattern>> constraints = new HashMap<String, List<Pattern>>();

	/**
	 * Compiles the constraints of every state below the given vertex, keyed by state name.
	 */
	public void initConstraints(Vertex root, DiagramModel m) {
		for (Vertex v : root.getChildren()) {
			if (v.hasTrigger()) {
				List<Pattern> patterns = new ArrayList<Pattern>();
				// Splits on "\n" only. A trailing "\r" is removed by trim. Blank lines are
				// skipped, and edge spaces never become part of a pattern.
				for (String line : v.getTrigger().split("\n")) {
					if (!line.trim().isEmpty()) {
						// An invalid line throws PatternSyntaxException, and states compiled
						// before it stay in the map.
						patterns.add(Pattern.compile(line.trim()));
					}
				}
				// A later state with the same name replaces the earlier entry. A text made only of
				// blank lines gives an empty list.
				constraints.put(v.getName(), patterns);
			}
			// Recurses into every child, so nested states are covered whether or not their parent
			// has constraints.
			initConstraints(v, m);
		}
	}
}
