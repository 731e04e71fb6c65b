package app.visitor;

/**
 * Visitor of a record component, handed back by a delegate through the chain of visitors.
 */
public class RecordComponentVisitor {
}
