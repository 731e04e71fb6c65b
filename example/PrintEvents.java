/*
 * Drives a hand-built sequence of class events into a visitor built with `printer` as its
 * delegate, so each event that reaches the anonymous `printer` is printed to standard output. It
 * then builds one more visitor with api value 65536 and prints the `IllegalArgumentException` that
 * construction throws instead of letting it end `main`.
 */
import app.visitor.DelegatingVisitor;
import app.visitor.MethodVisitor;
import java.util.Arrays;

/**
 * Example caller: sends a class through a plain visitor whose delegate prints each event it receives.
 * Run after the build with {@code java -cp target/classes example/PrintEvents.java}.
 */
public class PrintEvents {

    public static void main(String[] args) throws Throwable {
        // Built with only an api value and no delegate; it overrides five events, so any other
        // event forwarded to it is handled by inherited code and prints nothing.
        DelegatingVisitor printer = new DelegatingVisitor(589824) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                System.out.println("visit " + name + " extends " + superName + " implements " + Arrays.toString(interfaces));
            }

            @Override
            public void visitSource(String source, String debug) {
                System.out.println("visitSource " + source);
            }

            @Override
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
                System.out.println("visitInnerClass " + innerName + " in " + outerName);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                System.out.println("visitMethod " + name + descriptor);
                // Whatever is returned here goes back to the caller of `visitMethod` on the outer
                // visitor, and `main` discards it.
                return null;
            }

            @Override
            public void visitEnd() {
                System.out.println("visitEnd");
            }
        };
        // Every call below goes to this wrapper, and the test's forwarding case expects each to
        // reach `printer` with unchanged arguments, in the order sent.
        DelegatingVisitor visitor = new DelegatingVisitor(589824, printer) { };
        visitor.visit(61, 0x21, "demo/Shape", null, "java/lang/Object", new String[] {"java/io/Serializable"});
        visitor.visitSource("Shape.java", null);
        visitor.visitInnerClass("demo/Shape$Point", "demo/Shape", "Point", 0x9);
        visitor.visitMethod(0x1, "<init>", "()V", null, null);
        visitor.visitMethod(0x1, "area", "()D", null, null);
        visitor.visitEnd();
        try {
            // 65536 is not one of the api values the tests accept, so this construction is
            // expected to throw before any event is sent.
            new DelegatingVisitor(65536, printer) { };
        } catch (IllegalArgumentException refusal) {
            System.out.println("refused: " + refusal);
        }
    }
}
