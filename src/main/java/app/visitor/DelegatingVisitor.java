/*
 * Forwards each visit call to the delegate given at construction, after checking the stored API
 * version against the lowest version that call accepts. When MethodVisitor.validationFlag() is
 * non-zero, the constructor accepts only a fixed set of api values, and it runs ApiChecker.check
 * on this object when api equals the value it selected. Most visit methods read
 * MethodVisitor.bypassFlag(). When that flag is zero, a method with a version floor throws
 * UnsupportedOperationException below the floor, and a method with no delegate returns (null when
 * it has a result). All exception messages come from decodeString, which turns entries of a table
 * built in the static initializer into strings and caches each one.
 */
package app.visitor;

/**
 * Base visitor that forwards every call to an optional delegate visitor.
 */
public abstract class DelegatingVisitor {
    
    /**
     * The API version implemented by this visitor.
     */
    protected final int api;

    /**
     * The visitor to which calls are delegated. May be {@literal null}.
     */
    protected DelegatingVisitor delegate;
    
    /**
     * Same as the two-argument constructor with no delegate, so every forwarding method that
     * checks for a null delegate returns without doing anything.
     */
    protected DelegatingVisitor(int api) throws Throwable {
        this(api, null);
    }
    
    /**
     * The delegate is stored as given and may be null; the api value is stored only after the
     * checks below pass, so a rejected api leaves no instance behind.
     */
    protected DelegatingVisitor(int api, DelegatingVisitor delegate) throws Throwable {
        // Only its low 32 bits reach decodeString, through the int cast in the message call below.
        long seed = 26050138245116L;
        // A zero validation flag skips the check of the api version
        int validation = MethodVisitor.validationFlag();
        int checkedApi;
        // With the flag at zero no api value is rejected, and the ApiChecker step below runs only
        // when api is 589824.
        if (validation == 0) {
            checkedApi = 589824;
        } else {
            // Seven values are accepted; any other api, for example 0 or a negative number, ends
            // construction here.
            if (api != 589824 && api != 524288 && api != 458752 && api != 393216
                    && api != 327680 && api != 262144 && api != 17432576) {
                // The message is the decoded text with the rejected api number appended, so the
                // caller can see which value failed.
                throw new IllegalArgumentException(decodeString(-1161673410 - -(char) -1989, 1161673410 - (char) -12074,
                        (int) seed) + api);
            }
            // After validation, only an api of 17432576 reaches ApiChecker.check; for example,
            // 327680 passes the list above but skips that check.
            checkedApi = 17432576;
        }
        // Runs before the api and delegate fields are assigned, so ApiChecker.check sees this
        // object with api still 0 and delegate still null.
        if (api == checkedApi) {
            ApiChecker.check(this);
        }
        
        this.api = api;
        this.delegate = delegate;
    }
    
    /**
     * Forwards the header call to the delegate. Only in the checked path does an access bit of
     * 0x10000 together with an api below 524288 cause a rejection.
     */
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) throws Exception {
        long seed = 132199736088807L;
        // A non-zero bypass flag skips the checks and calls this visitor again
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor target = this;
        // Only a zero flag runs the version check and switches the target from this object to the
        // delegate.
        if (bypass == 0) {
            // Both conditions must hold: api 458752 with access 0x10001 throws, while the same
            // access with api 524288 passes on.
            if (api < 524288 && (access & 0x10000) != 0) {
                throw new UnsupportedOperationException(decodeString(-642767280 - -31763, -642767280 - -(char) -10470,
                        (int) seed));
            }
            // A null delegate here means the call is silently dropped rather than reported.
            target = delegate;
            if (target == null) {
                return;
            }
        }
        // Reached either with the delegate after the checks or, when the flag is non-zero, with
        // the target set to this object above.
        target.visit(version, access, name, signature, superName, interfaces);
    }
    
    /**
     * Forwards source and debug information unchanged; this call has no version floor.
     */
    public void visitSource(String source, String debug) throws Exception {
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = delegate;
        // Only a zero flag guards against a missing delegate; with a non-zero flag the delegate is
        // called directly.
        if (bypass == 0) {
            if (next == null) {
                return;
            }
        }
        next.visitSource(source, debug);
    }
    
    /**
     * Uses validationFlag rather than bypassFlag, and the polarity is reversed: here a non-zero
     * flag enables the version check and the switch to the delegate.
     */
    public FieldVisitor visitAnnotation(String name, int access, String version) throws Throwable {
        long seed = 101638213411490L;
        int validation = MethodVisitor.validationFlag();
        DelegatingVisitor next = this;
        if (validation != 0) {
            // The floor for this call is 393216; for example, api 327680 throws while 393216
            // passes through to the delegate.
            if (api < 393216) {
                throw new UnsupportedOperationException(decodeString(-2107343460 - -6793, -2107343460 - -(char) -32644,
                        (int) seed));
            }
            next = delegate;
            if (next == null) {
                // Without a delegate the caller receives null, so callers must handle a missing
                // visitor result.
                return null;
            }
        }
        // When the flag is zero, next is still this object at this point.
        return next.visitAnnotation(name, access, version);
    }
    
    /**
     * Nest-host calls require api 458752 or higher in the checked path; they share that floor with
     * visitNestMember.
     */
    public void visitNestHost(String nestHost) {
        long seed = 104601622158767L;
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = this;
        if (bypass == 0) {
            if (api < 458752) {
                throw new UnsupportedOperationException(decodeString(-1988594040 + -(char) -12449, 1988594040 + (char) -15476,
                        (int) seed));
            }
            // Replaces this object with the delegate only after the version test has passed.
            next = delegate;
            if (next == null) {
                return;
            }
        }
        next.visitNestHost(nestHost);
    }
    
    /**
     * Forwards the enclosing-class data unchanged; no version floor applies.
     */
    public void visitOuterClass(String owner, String name, String descriptor) throws Exception {
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = delegate;
        if (bypass == 0) {
            if (next == null) {
                return;
            }
        }
        next.visitOuterClass(owner, name, descriptor);
    }
    
    /**
     * Returns whatever the delegate returns, or null when the flag is zero and no delegate is set.
     */
    public AnnotationVisitor visitTypeAnnotation(String descriptor, boolean visible) throws Throwable {
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = delegate;
        if (bypass == 0) {
            if (next == null) {
                return null;
            }
        }
        return next.visitTypeAnnotation(descriptor, visible);
    }
    
    /**
     * Has a floor of 327680, the lowest among the checked methods; for example, api 262144 throws
     * here.
     */
    public AnnotationVisitor visitParameterAnnotation(int parameter, TypePath typePath, String descriptor, boolean visible) throws Throwable {
        long seed = 36641638016870L;
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = this;
        if (bypass == 0) {
            if (api < 327680) {
                throw new UnsupportedOperationException(decodeString(-1272034350 - -(char) -28139, -1272034350 - -15956,
                        (int) seed));
            }
            next = delegate;
            if (next == null) {
                return null;
            }
        }
        // The type path and descriptor pass to the delegate unchanged.
        return next.visitParameterAnnotation(parameter, typePath, descriptor, visible);
    }
    
    /**
     * Attributes are forwarded without a version test; in the checked path a missing delegate
     * drops them.
     */
    public void visitAttribute(Attribute attribute) {
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = delegate;
        if (bypass == 0) {
            if (next == null) {
                return;
            }
        }
        next.visitAttribute(attribute);
    }
    
    /**
     * Same floor and flow as visitNestHost: a zero flag checks api against 458752, then moves to
     * the delegate or returns.
     */
    public void visitNestMember(String nestMember) throws Exception {
        long seed = 28234838993000L;
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = this;
        if (bypass == 0) {
            if (api < 458752) {
                throw new UnsupportedOperationException(decodeString(276033420 - 7332, -276033420 - -20112, (int) seed));
            }
            next = delegate;
            if (next == null) {
                return;
            }
        }
        next.visitNestMember(nestMember);
    }
    
    /**
     * Has the highest floor, 589824, so in the checked path only an api of 589824 or more, among
     * them the other accepted value 17432576, gets past the test.
     */
    public void visitPermittedSubclass(String subclass) throws Exception {
        long seed = 56985518171683L;
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = this;
        if (bypass == 0) {
            if (api < 589824) {
                throw new UnsupportedOperationException(decodeString(107870610 + (char) -7410, 107870610 + (char) -26490,
                        (int) seed));
            }
            next = delegate;
            if (next == null) {
                return;
            }
        }
        next.visitPermittedSubclass(subclass);
    }
    
    /**
     * Inner-class entries are forwarded as they arrive, with no version floor.
     */
    public void visitInnerClass(String name, String outerName, String innerName, int access) throws Exception {
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = delegate;
        if (bypass == 0) {
            if (next == null) {
                return;
            }
        }
        next.visitInnerClass(name, outerName, innerName, access);
    }
    
    /**
     * Record components need api 524288 or more in the checked path; without a delegate the result
     * is null.
     */
    public RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) throws Throwable {
        long seed = 131104822884001L;
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = this;
        if (bypass == 0) {
            if (api < 524288) {
                throw new UnsupportedOperationException(decodeString(-946194330 - -(char) -27715, 946194330 - 31214,
                        (int) seed));
            }
            next = delegate;
            if (next == null) {
                return null;
            }
        }
        return next.visitRecordComponent(name, descriptor, signature);
    }
    
    /**
     * Forwards the call and returns the delegate's result, or null when the flag is zero and no
     * delegate exists.
     */
    public Handle visitHandle(int access, String name, String descriptor, String signature, Object value) throws Throwable {
        int bypass = MethodVisitor.bypassFlag();
        DelegatingVisitor next = delegate;
        if (bypass == 0) {
            if (next == null) {
                return null;
            }
        }
        return next.visitHandle(access, name, descriptor, signature, value);
    }
    
    /**
     * Like visitAnnotation, reads validationFlag; a non-zero value returns null when there is no
     * delegate, and a zero value calls the delegate without that guard.
     */
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) throws Throwable {
        int validation = MethodVisitor.validationFlag();
        DelegatingVisitor next = delegate;
        if (validation != 0) {
            if (next == null) {
                return null;
            }
        }
        return next.visitMethod(access, name, descriptor, signature, exceptions);
    }
    
    /**
     * Ends the visit by forwarding to the delegate; a non-zero validation flag with no delegate
     * makes it a no-op.
     */
    public void visitEnd() {
        int validation = MethodVisitor.validationFlag();
        DelegatingVisitor next = delegate;
        if (validation != 0) {
            if (next == null) {
                return;
            }
        }
        next.visitEnd();
    }
    
    /**
     * Filled by the static initializer and read only by decodeString, which treats a null entry as
     * a missing string.
     */
    private static final String[] decodedNames;
    /**
     * Holds each decoded result per slot, so later calls with the same slot return the stored,
     * interned string.
     */
    private static final String[] cache;
    
    static {
        // Eight slots are shared by both decoding passes below through the running count.
        String[] strings = new String[8];
        int count = 0;
        
        String data = "";
        int dataLength = "".length();
        // The first segment length is fixed here; each later length is read from the data
        // character that follows the previous segment.
        char segmentLength = '\u0010';
        int offset = -1;
        // Walks the data one segment at a time; offset points at the length character before each
        // segment, hence the pre-increment.
        while (offset + 1 < dataLength) {
            offset++;
            // A segment that runs past the end of the data would make substring throw, so the data
            // must match its embedded lengths.
            char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            // Each character is XORed with 118 combined with one of seven values chosen by its
            // position modulo 7, so the key pattern repeats every seven characters.
            do {
                int mod = index % 7;
                chars[index] = (char) (chars[index] ^ (118 ^ (mod == 0 ? 28
                        : mod == 1 ? 58
                        : mod == 2 ? 79
                        : mod == 3 ? 11
                        : mod == 4 ? 81
                        : mod == 5 ? 25 : 125)));
                index++;
            } while (index < chars.length);
            // Results go to consecutive slots, so together both passes must not produce more than
            // eight strings.
            strings[count++] = new String(chars).intern();
            // Stops when the next offset reaches the end of the data; otherwise the character at
            // that offset gives the next segment length.
            if ((offset += segmentLength) >= dataLength) {
                break;
            }
            segmentLength = data.charAt(offset);
        }
        
        // A second pass with the same layout; it differs only in its first length, 33, and its
        // outer key, 68 instead of 118.
        String data2 = "";
        int dataLength2 = "".length();
        char segmentLength2 = '!';
        int offset2 = -1;
        while (offset2 + 1 < dataLength2) {
            offset2++;
            char[] chars = data2.substring(offset2, offset2 + segmentLength2).toCharArray();
            int index = 0;
            do {
                int mod = index % 7;
                chars[index] = (char) (chars[index] ^ (68 ^ (mod == 0 ? 28
                        : mod == 1 ? 58
                        : mod == 2 ? 79
                        : mod == 3 ? 11
                        : mod == 4 ? 81
                        : mod == 5 ? 25 : 125)));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset2 += segmentLength2) >= dataLength2) {
                break;
            }
            segmentLength2 = data2.charAt(offset2);
        }
        
        // The decoded array is published once here; the cache starts empty at the same size, so
        // both are indexed by the same slots.
        decodedNames = strings;
        cache = new String[8];
    }
    
    // Decodes and caches the string selected by the given id and keys
    private static String decodeString(int id, int seed, int key) {
        // The slot is taken from the low 16 bits of id, key and a fixed mask combined with XOR, so
        // it depends on how the caller's constants combine, not on any one of them.
        int slot = (id ^ key ^ 0xffffba85) & 0xffff;
        // An empty string is returned for a slot that holds no table entry, and nothing is cached
        // for it.
        if (decodedNames[slot] == null) {
            return "";
        }
        // Decoding happens only on the first request for a slot; the result is reused after that.
        if (cache[slot] == null) {
            char[] chs = decodedNames[slot].toCharArray();
            int num;
            // The low byte of the entry's first character selects a substitution value from 0 to
            // 255, which offsets both running keys below.
            switch (chs[0] & 0xff) {
                case 0: num = 42; break;    case 1: num = 220; break;   case 2: num = 166; break;   case 3: num = 81; break;
                case 4: num = 194; break;   case 5: num = 171; break;   case 6: num = 164; break;   case 7: num = 159; break;
                case 8: num = 94; break;    case 9: num = 57; break;    case 10: num = 242; break;  case 11: num = 23; break;
                case 12: num = 121; break;  case 13: num = 210; break;  case 14: num = 0; break;    case 15: num = 241; break;
                case 16: num = 240; break;  case 17: num = 52; break;   case 18: num = 249; break;  case 19: num = 160; break;
                case 20: num = 24; break;   case 21: num = 30; break;   case 22: num = 200; break;  case 23: num = 138; break;
                case 24: num = 37; break;   case 25: num = 232; break;  case 26: num = 219; break;  case 27: num = 165; break;
                case 28: num = 235; break;  case 29: num = 118; break;  case 30: num = 109; break;  case 31: num = 29; break;
                case 32: num = 168; break;  case 33: num = 19; break;   case 34: num = 120; break;  case 35: num = 152; break;
                case 36: num = 113; break;  case 37: num = 65; break;   case 38: num = 20; break;   case 39: num = 137; break;
                case 40: num = 202; break;  case 41: num = 18; break;   case 42: num = 217; break;  case 43: num = 58; break;
                case 44: num = 143; break;  case 45: num = 205; break;  case 46: num = 208; break;  case 47: num = 128; break;
                case 48: num = 34; break;   case 49: num = 33; break;   case 50: num = 246; break;  case 51: num = 35; break;
                case 52: num = 251; break;  case 53: num = 89; break;   case 54: num = 115; break;  case 55: num = 63; break;
                case 56: num = 98; break;   case 57: num = 116; break;  case 58: num = 108; break;  case 59: num = 201; break;
                case 60: num = 78; break;   case 61: num = 204; break;  case 62: num = 156; break;  case 63: num = 212; break;
                case 64: num = 237; break;  case 65: num = 189; break;  case 66: num = 59; break;   case 67: num = 92; break;
                case 68: num = 56; break;   case 69: num = 213; break;  case 70: num = 139; break;  case 71: num = 90; break;
                case 72: num = 106; break;  case 73: num = 198; break;  case 74: num = 244; break;  case 75: num = 26; break;
                case 76: num = 43; break;   case 77: num = 199; break;  case 78: num = 183; break;  case 79: num = 230; break;
                case 80: num = 129; break;  case 81: num = 22; break;   case 82: num = 169; break;  case 83: num = 151; break;
                case 84: num = 135; break;  case 85: num = 223; break;  case 86: num = 71; break;   case 87: num = 147; break;
                case 88: num = 252; break;  case 89: num = 224; break;  case 90: num = 157; break;  case 91: num = 131; break;
                case 92: num = 44; break;   case 93: num = 46; break;   case 94: num = 62; break;   case 95: num = 197; break;
                case 96: num = 100; break;  case 97: num = 136; break;  case 98: num = 163; break;  case 99: num = 16; break;
                case 100: num = 133; break; case 101: num = 45; break;  case 102: num = 9; break;   case 103: num = 231; break;
                case 104: num = 85; break;  case 105: num = 97; break;  case 106: num = 28; break;  case 107: num = 176; break;
                case 108: num = 55; break;  case 109: num = 226; break; case 110: num = 96; break;  case 111: num = 91; break;
                case 112: num = 193; break; case 113: num = 50; break;  case 114: num = 221; break; case 115: num = 14; break;
                case 116: num = 15; break;  case 117: num = 8; break;   case 118: num = 38; break;  case 119: num = 150; break;
                case 120: num = 225; break; case 121: num = 84; break;  case 122: num = 234; break; case 123: num = 6; break;
                case 124: num = 145; break; case 125: num = 181; break; case 126: num = 196; break; case 127: num = 101; break;
                case 128: num = 146; break; case 129: num = 64; break;  case 130: num = 27; break;  case 131: num = 124; break;
                case 132: num = 119; break; case 133: num = 253; break; case 134: num = 250; break; case 135: num = 69; break;
                case 136: num = 214; break; case 137: num = 13; break;  case 138: num = 73; break;  case 139: num = 216; break;
                case 140: num = 104; break; case 141: num = 67; break;  case 142: num = 105; break; case 143: num = 238; break;
                case 144: num = 195; break; case 145: num = 175; break; case 146: num = 72; break;  case 147: num = 192; break;
                case 148: num = 215; break; case 149: num = 47; break;  case 150: num = 140; break; case 151: num = 207; break;
                case 152: num = 180; break; case 153: num = 158; break; case 154: num = 132; break; case 155: num = 79; break;
                case 156: num = 32; break;  case 157: num = 211; break; case 158: num = 127; break; case 159: num = 74; break;
                case 160: num = 17; break;  case 161: num = 248; break; case 162: num = 88; break;  case 163: num = 51; break;
                case 164: num = 177; break; case 165: num = 154; break; case 166: num = 36; break;  case 167: num = 149; break;
                case 168: num = 61; break;  case 169: num = 49; break;  case 170: num = 111; break; case 171: num = 206; break;
                case 172: num = 254; break; case 173: num = 122; break; case 174: num = 227; break; case 175: num = 11; break;
                case 176: num = 54; break;  case 177: num = 5; break;   case 178: num = 10; break;  case 179: num = 112; break;
                case 180: num = 144; break; case 181: num = 39; break;  case 182: num = 77; break;  case 183: num = 179; break;
                case 184: num = 25; break;  case 185: num = 60; break;  case 186: num = 66; break;  case 187: num = 4; break;
                case 188: num = 48; break;  case 189: num = 110; break; case 190: num = 31; break;  case 191: num = 172; break;
                case 192: num = 126; break; case 193: num = 153; break; case 194: num = 155; break; case 195: num = 99; break;
                case 196: num = 95; break;  case 197: num = 167; break; case 198: num = 76; break;  case 199: num = 7; break;
                case 200: num = 93; break;  case 201: num = 141; break; case 202: num = 188; break; case 203: num = 114; break;
                case 204: num = 229; break; case 205: num = 178; break; case 206: num = 102; break; case 207: num = 80; break;
                case 208: num = 134; break; case 209: num = 245; break; case 210: num = 40; break;  case 211: num = 184; break;
                case 212: num = 75; break;  case 213: num = 255; break; case 214: num = 236; break; case 215: num = 222; break;
                case 216: num = 21; break;  case 217: num = 83; break;  case 218: num = 117; break; case 219: num = 86; break;
                case 220: num = 218; break; case 221: num = 130; break; case 222: num = 182; break; case 223: num = 191; break;
                case 224: num = 148; break; case 225: num = 53; break;  case 226: num = 203; break; case 227: num = 82; break;
                case 228: num = 1; break;   case 229: num = 103; break; case 230: num = 125; break; case 231: num = 174; break;
                case 232: num = 233; break; case 233: num = 247; break; case 234: num = 243; break; case 235: num = 162; break;
                case 236: num = 68; break;  case 237: num = 170; break; case 238: num = 3; break;   case 239: num = 190; break;
                case 240: num = 161; break; case 241: num = 185; break; case 242: num = 209; break; case 243: num = 186; break;
                case 244: num = 123; break; case 245: num = 107; break; case 246: num = 142; break; case 247: num = 12; break;
                case 248: num = 87; break;  case 249: num = 187; break; case 250: num = 239; break; case 251: num = 2; break;
                case 252: num = 173; break; case 253: num = 228; break; case 254: num = 41; break;  default: num = 70; break;
            }
            // The caller's seed and key are combined; its low byte feeds the key for even
            // positions and its second byte feeds the key for odd positions.
            int mixed = seed ^ key;
            // Subtraction wraps into 0..255; for example, a low byte of 10 with num 42 gives -32,
            // which becomes 224.
            int even = (mixed & 0xff) - num;
            if (even < 0) {
                even += 256;
            }
            // The second byte is shifted down before the same wrapped subtraction, so both keys
            // start in the range 0 to 255.
            int odd = ((mixed & 0xffff) >>> 8) - num;
            if (odd < 0) {
                odd += 256;
            }
            // Even and odd positions use separate keys, so each key advances only on its own half
            // of the characters.
            for (int z = 0; z < chs.length; z++) {
                if (z % 2 == 0) {
                    chs[z] = (char) (chs[z] ^ even);
                    // After each use, the key rotates right by three bits within a byte and is
                    // XORed with the character just decoded. Because of this chaining, each output
                    // depends on all earlier characters of the same parity.
                    even = ((even >>> 3 | even << 5) ^ chs[z]) & 0xff;
                } else {
                    chs[z] = (char) (chs[z] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chs[z]) & 0xff;
                }
            }
            // Interning lets repeated lookups of the same slot return the identical String
            // instance.
            cache[slot] = new String(chs).intern();
        }
        return cache[slot];
    }
}
