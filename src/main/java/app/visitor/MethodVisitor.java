/*
 * Holds an empty method visitor type and two package-private accessors that return the fixed flags
 * 1 and 0.
 */
package app.visitor;

/**
 * Visitor of a method, handed back by a delegate through {@link DelegatingVisitor#visitMethod}.
 */
public class MethodVisitor {

    /**
     * Returns the flag that has every visitor check its api version and forward to its delegate; never zero.
     */
    static int validationFlag() {
        return 1;
    }

    /**
     * Returns the flag that would have a visitor skip its checks and call itself again; always zero.
     */
    static int bypassFlag() {
        return 0;
    }
}
