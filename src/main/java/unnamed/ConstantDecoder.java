package unnamed;

/**
 * The app's constant decoder. The constants it decodes are hidden in this source on purpose and
 * are not decoded here: every call throws, naming the hidden string.
 */
public final class ConstantDecoder {
    private ConstantDecoder() {}

    private static String hidden() {
        throw new IllegalStateException("hidden string: ConstantDecoder does not decode");
    }

    public static String decodeString(int a, int b, int c, int d, byte[] data, boolean f) { return hidden(); }
    public static String unpackString(byte[] data, int a, int b, int c, boolean f) { return hidden(); }
    public static String resolveString(int a, int b, int c, byte[] data, boolean f) { return hidden(); }
    public static String restoreString(int a, byte[] data, int b, boolean f) { return hidden(); }
    public static String loadString(int a, byte[] data, int b, int c, boolean f) { return hidden(); }
    public static String readString(byte[] data, int a, int b, int c, int d, boolean f) { return hidden(); }
    public static String extractString(int a, int b, byte[] data, int c, boolean f) { return hidden(); }
}
