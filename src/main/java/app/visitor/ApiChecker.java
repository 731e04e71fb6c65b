/*
 * Reads the first six bytes of the visitor's own class file through its class, and throws
 * `IllegalStateException` unless bytes four and five, the class file minor version, read 0xFFFF.
 */
package app.visitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the experimental api be used only by visitor classes compiled with preview features.
 */
final class ApiChecker {

    private ApiChecker() {
    }

    /**
     * Refuses the visitor unless its class file carries the preview minor version 0xFFFF.
     */
    static void check(DelegatingVisitor visitor) throws IOException {
        Class<?> type = visitor.getClass();
        try (InputStream in = type.getResourceAsStream('/' + type.getName().replace('.', '/') + ".class")) {
            // A missing resource gives an empty header, which fails the length check and is
            // refused.
            byte[] header = in == null ? new byte[0] : in.readNBytes(6);
            // Masking undoes sign extension: bytes FF FF give 0xFF00 | 0xFF = 0xFFFF, whereas
            // unmasked they would give -1.
            if (header.length < 6 || ((header[4] & 0xFF) << 8 | header[5] & 0xFF) != 0xFFFF) {
                throw new IllegalStateException("the experimental api needs a class compiled with preview features: "
                        + type.getName());
            }
        }
    }
}
