/*
 * Adds nothing to CodeIndenter; route writers receive it together with a CodeTemplate.
 */
package statediagram.generator;

import text.CodeIndenter;

public class RouteContext extends CodeIndenter {
}
