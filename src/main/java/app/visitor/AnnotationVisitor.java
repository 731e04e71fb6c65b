package app.visitor;

/**
 * Visitor of an annotation, handed back by a delegate through the chain of visitors.
 */
public class AnnotationVisitor {
}
