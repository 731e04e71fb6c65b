package app.visitor;

/**
 * Reference to a method handle, handed back by a delegate through {@link DelegatingVisitor#visitHandle}.
 */
public class Handle {
}
