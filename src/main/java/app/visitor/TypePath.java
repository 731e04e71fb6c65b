package app.visitor;

/**
 * Path to a type argument, wildcard bound, array element or nested type within an annotated type.
 */
public class TypePath {
}
