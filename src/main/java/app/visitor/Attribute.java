package app.visitor;

/**
 * Non-standard class attribute, passed down the chain of visitors.
 */
public class Attribute {
}
