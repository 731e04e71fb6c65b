/*
 * Checks which api values the visitor accepts, and the class file condition that 17432576 adds. It
 * also checks that a delegating visitor passes every class event on unchanged and hands back its
 * delegate's sub-visitors, and that each event is refused below its minimum api. `Recorder` serves
 * as the delegate: it logs each event as a list and returns shared constants. `sendAll` fires the
 * same fixed sequence at any visitor, so the logs and the returned values of two visitors can be
 * compared with `assertEquals`.
 */
package app.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tests of {@link DelegatingVisitor}: api values, the experimental api, forwarding and refusals.
 */
class DelegatingVisitorTest {

    /**
     * These types define no `equals`, so comparisons of returned sub-visitors and recorded
     * arguments are by identity. That only holds because every recorder and every call share these
     * single instances.
     */
    static final FieldVisitor FIELD = new FieldVisitor();
    static final AnnotationVisitor TYPE_ANNOTATION = new AnnotationVisitor();
    static final AnnotationVisitor PARAMETER_ANNOTATION = new AnnotationVisitor();
    static final RecordComponentVisitor COMPONENT = new RecordComponentVisitor();
    static final Handle HANDLE = new Handle();
    static final MethodVisitor METHOD = new MethodVisitor();
    static final String[] INTERFACES = {"java/lang/Runnable"};
    static final String[] EXCEPTIONS = {"java/io/IOException"};
    static final TypePath PATH = new TypePath();
    static final Attribute ATTRIBUTE = new Attribute();

    /**
     * Delegate that records each event it receives and hands back fixed sub-visitors.
     */
    static class Recorder extends DelegatingVisitor {
        /**
         * Each entry is the event name followed by its arguments in order. Array arguments compare
         * by reference, so two logs are equal only when both runs passed the same array constants.
         */
        final List<List<Object>> events = new ArrayList<>();

        /**
         * Builds a visitor with no delegate; the test at 347 expects such a visitor to return null
         * from every event that returns something.
         */
        Recorder(int api) throws Throwable {
            super(api);
        }

        private void record(Object... event) {
            events.add(Arrays.asList(event));
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            record("visit", version, access, name, signature, superName, interfaces);
        }

        @Override
        public void visitSource(String source, String debug) {
            record("visitSource", source, debug);
        }

        @Override
        public FieldVisitor visitAnnotation(String name, int access, String version) {
            record("visitAnnotation", name, access, version);
            return FIELD;
        }

        @Override
        public void visitNestHost(String nestHost) {
            record("visitNestHost", nestHost);
        }

        @Override
        public void visitOuterClass(String owner, String name, String descriptor) {
            record("visitOuterClass", owner, name, descriptor);
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(String descriptor, boolean visible) {
            record("visitTypeAnnotation", descriptor, visible);
            return TYPE_ANNOTATION;
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, TypePath typePath, String descriptor, boolean visible) {
            record("visitParameterAnnotation", parameter, typePath, descriptor, visible);
            return PARAMETER_ANNOTATION;
        }

        @Override
        public void visitAttribute(Attribute attribute) {
            record("visitAttribute", attribute);
        }

        @Override
        public void visitNestMember(String nestMember) {
            record("visitNestMember", nestMember);
        }

        @Override
        public void visitPermittedSubclass(String subclass) {
            record("visitPermittedSubclass", subclass);
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            record("visitInnerClass", name, outerName, innerName, access);
        }

        @Override
        public RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) {
            record("visitRecordComponent", name, descriptor, signature);
            return COMPONENT;
        }

        @Override
        public Handle visitHandle(int access, String name, String descriptor, String signature, Object value) {
            record("visitHandle", access, name, descriptor, signature, value);
            return HANDLE;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            record("visitMethod", access, name, descriptor, signature, exceptions);
            return METHOD;
        }

        @Override
        public void visitEnd() {
            record("visitEnd");
        }
    }

    /** Sends every class event to the visitor and returns what the events that return something returned. */
    private static List<Object> sendAll(DelegatingVisitor visitor) throws Throwable {
        visitor.visit(61, 0x10021, "a/B", "<T:Ljava/lang/Object;>", "java/lang/Object", INTERFACES);
        visitor.visitSource("B.java", "debug");
        Object field = visitor.visitAnnotation("La/A;", 1, "v1");
        visitor.visitNestHost("a/Host");
        visitor.visitOuterClass("a/Outer", "run", "()V");
        Object type = visitor.visitTypeAnnotation("La/T;", true);
        Object parameter = visitor.visitParameterAnnotation(2, PATH, "La/P;", false);
        visitor.visitAttribute(ATTRIBUTE);
        visitor.visitNestMember("a/Member");
        visitor.visitPermittedSubclass("a/Sub");
        visitor.visitInnerClass("a/B$I", "a/B", "I", 8);
        Object component = visitor.visitRecordComponent("x", "I", null);
        Object handle = visitor.visitHandle(6, "h", "()V", null, 7L);
        Object method = visitor.visitMethod(1, "run", "()V", null, EXCEPTIONS);
        visitor.visitEnd();
        // The order is fixed, so two runs compare element by element.
        return Arrays.asList(field, type, parameter, component, handle, method);
    }

    @Test
    void acceptsTheSupportedApiValuesAndRefusesOthers() throws Throwable {
        // Each accepted value must be stored unchanged in `api`, both for a subclass built without
        // a delegate and for a wrapper given a null delegate.
        for (int api : new int[] {262144, 327680, 393216, 458752, 524288, 589824}) {
            assertEquals(api, new Recorder(api).api);
            assertEquals(api, new DelegatingVisitor(api, null) { }.api);
        }
        // The refused values include 0 and 262145, one above an accepted value. The message must
        // end with the refused value in decimal.
        for (int api : new int[] {0, 262145, 655360, 17432577}) {
            IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class, () -> new Recorder(api));
            assertTrue(refusal.getMessage().endsWith(String.valueOf(api)), refusal.getMessage());
        }
    }

    @Test
    void experimentalApiNeedsAClassCompiledWithPreviewFeatures() throws Throwable {
        // `Recorder` is compiled normally, so its minor version is not 0xFFFF; the expected
        // exception is the one `ApiChecker` throws.
        assertThrows(IllegalStateException.class, () -> new Recorder(17432576));

        // The same class, loaded as it is, whose class file reads as javac --enable-preview writes it
        byte[] bytes;
        // The relative name resolves inside the test's own package, giving the nested class's
        // compiled bytes.
        try (InputStream in = Recorder.class.getResourceAsStream("DelegatingVisitorTest$Recorder.class")) {
            bytes = in.readAllBytes();
        }
        // The class is defined from the unmodified bytes; only the resource lookup sees the copy
        // whose minor version bytes are patched to 0xFFFF.
        byte[] preview = bytes.clone();
        preview[4] = (byte) 0xFF;
        preview[5] = (byte) 0xFF;
        // The parent is the test loader, so `DelegatingVisitor` resolves to the same class and the
        // cast at 337 succeeds. Passing a null name to `defineClass` takes the name from the
        // bytes.
        Class<?> type = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new ByteArrayInputStream(preview);
            }
        }.define();
        // `Recorder(int)` is package-private, and the class defined here is in another runtime
        // package because its loader differs, so access must be forced.
        Constructor<?> constructor = type.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        assertEquals(17432576, ((DelegatingVisitor) constructor.newInstance(17432576)).api);
    }

    @Test
    void forwardsEveryEventAndHandsBackTheDelegatesVisitors() throws Throwable {
        Recorder direct = new Recorder(589824);
        Recorder delegate = new Recorder(589824);
        // A visitor reached through a wrapper must return the same sub-visitor constants as one
        // called directly.
        assertEquals(sendAll(direct), sendAll(new DelegatingVisitor(589824, delegate) { }));
        assertEquals(15, direct.events.size());
        // Forwarding must keep both the order of events and every argument.
        assertEquals(direct.events, delegate.events);
        // With no delegate, all six returning events yield null.
        assertEquals(Collections.nCopies(6, null), sendAll(new DelegatingVisitor(589824) { }));
    }

    @Test
    void refusesEventsNewerThanItsApi() throws Throwable {
        // Every accepted api is paired with a delegate of that same api, so any refusal must come
        // from the wrapper's own check.
        for (int api : new int[] {262144, 327680, 393216, 458752, 524288, 589824}) {
            Recorder delegate = new Recorder(api);
            DelegatingVisitor visitor = new DelegatingVisitor(api, delegate) { };
            // A minimum of 0 means a plain `visit` is never refused.
            assertRefusedBelow(0, api, delegate, () -> visitor.visit(61, 0x21, "a/B", null, null, null));
            // The same `visit` with the 0x10000 bit added to the access flags is refused below
            // 524288.
            assertRefusedBelow(524288, api, delegate, () -> visitor.visit(61, 0x10021, "a/B", null, null, null));
            assertRefusedBelow(393216, api, delegate, () -> visitor.visitAnnotation("La/A;", 1, "v1"));
            assertRefusedBelow(327680, api, delegate, () -> visitor.visitParameterAnnotation(0, PATH, "La/P;", true));
            assertRefusedBelow(458752, api, delegate, () -> visitor.visitNestHost("a/Host"));
            assertRefusedBelow(458752, api, delegate, () -> visitor.visitNestMember("a/Member"));
            assertRefusedBelow(524288, api, delegate, () -> visitor.visitRecordComponent("x", "I", null));
            assertRefusedBelow(589824, api, delegate, () -> visitor.visitPermittedSubclass("a/Sub"));
        }
    }

    /** Asserts that the event is refused, reaching no delegate, exactly when the api is below the minimum. */
    private static void assertRefusedBelow(int minimum, int api, Recorder delegate, Executable event) throws Throwable {
        // Capturing the size first shows a refused event added nothing to the delegate's log.
        int before = delegate.events.size();
        // The comparison is strict, so an api equal to the minimum is accepted: 458752 with
        // `visitNestHost` must be forwarded and add one entry.
        if (api < minimum) {
            assertThrows(UnsupportedOperationException.class, event);
            assertEquals(before, delegate.events.size());
        } else {
            event.execute();
            assertEquals(before + 1, delegate.events.size());
        }
    }
}
