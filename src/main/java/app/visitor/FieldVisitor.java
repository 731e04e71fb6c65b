package app.visitor;

/**
 * Visitor of a field, handed back by a delegate through {@link DelegatingVisitor#visitAnnotation}.
 */
public class FieldVisitor {
}
