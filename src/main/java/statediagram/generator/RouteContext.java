package statediagram.generator;

import common.CodeIndenter;

/**
 * Indenting context passed to route writers; it adds nothing to CodeIndenter.
 */
public class RouteContext extends CodeIndenter {
}
