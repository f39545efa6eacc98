/*
 * Declares a class with no members or behaviour.
 */
package statediagram.cppgen;

public class UnusedGenerator {

}
