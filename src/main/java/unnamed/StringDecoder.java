/*
 * Exposes twelve decode entry points that differ only in where the byte array sits among the int
 * keys. Each returns hidden(), so every call ends in an IllegalStateException and none returns a
 * string.
 */
package unnamed;

/**
 * The app's string decoder. The strings it decodes are hidden in this source on purpose and are
 * not decoded here: every call throws, naming the hidden string.
 */
public final class StringDecoder {
    /**
     * The private constructor leaves only the static methods usable.
     */
    private StringDecoder() {}

    /**
     * Declared to return String so each public method can return its call, but it never returns
     * normally.
     */
    private static String hidden() {
        throw new IllegalStateException("hidden string: StringDecoder does not decode");
    }

    /**
     * None of the arguments is read. Null data, any key values and either flag all give the same
     * exception.
     */
    public static String decodeFourKeysData(int a, int b, int c, int d, byte[] data, boolean f) { return hidden(); }
    public static String decodeDataFourKeys(byte[] data, int a, int b, int c, int d, boolean f) { return hidden(); }
    public static String decodeDataThreeKeys(byte[] data, int a, int b, int c, boolean f) { return hidden(); }
    public static String decodeThreeKeysData(int a, int b, int c, byte[] data, boolean f) { return hidden(); }
    public static String decodeKeyDataKey(int a, byte[] data, int b, boolean f) { return hidden(); }
    public static String decodeThreeKeysDataKey(int a, int b, int c, byte[] data, int d, boolean f) { return hidden(); }
    public static String decodeTwoKeysDataKey(int a, int b, byte[] data, int c, boolean f) { return hidden(); }
    public static String decodeKeyDataThreeKeys(int a, byte[] data, int b, int c, int d, boolean f) { return hidden(); }
    public static String decodeTwoKeysDataTwoKeys(int a, int b, byte[] data, int c, int d, boolean f) { return hidden(); }
    public static String decodeTwoKeysData(int a, int b, byte[] data, boolean f) { return hidden(); }
    public static String decodeKeyDataTwoKeys(int a, byte[] data, int b, int c, boolean f) { return hidden(); }
    public static String decodeDataTwoKeys(byte[] data, int a, int b, boolean f) { return hidden(); }
}
