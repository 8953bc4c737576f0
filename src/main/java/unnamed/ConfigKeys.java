/*
 * Holds application-wide constants: two primitive settings and thirteen strings that StringDecoder
 * methods compute once, when the class is initialized.
 */
package unnamed;

public final class ConfigKeys {
    /**
     * A compile-time constant, so Java copies false into each class that reads it; changing it
     * means recompiling those classes, not only this one.
     */
    public static final boolean debugEnabled = false;
    /**
     * Also inlined at compile time, so callers keep seeing 27 until they are rebuilt.
     */
    public static final int retryLimit = 27;

    /**
     * A method call is not a compile-time constant, so these strings are computed in declaration
     * order during class initialization. An exception from any decoder call fails the whole class
     * with ExceptionInInitializerError.
     */
    public static final String settingKeyOne = StringDecoder.decodeTwoKeysData(61817133, 1653883044, new byte[]{}, false);
    public static final String settingKeyTwo = StringDecoder.decodeKeyDataKey(2121580034, new byte[]{}, -1784780388, false);
    public static final String settingKeyThree = StringDecoder.decodeKeyDataKey(-970664765, new byte[]{}, -1834914993, false);
    public static final String settingKeyFour = StringDecoder.decodeTwoKeysData(-1258868055, -1273022012, new byte[]{}, false);
    public static final String settingKeyFive = StringDecoder.decodeDataFourKeys(new byte[]{}, -102810979, 1170835459, -1966960923, 937113257, false);
    public static final String settingKeySix = StringDecoder.decodeTwoKeysDataTwoKeys(1167453162, -356009836, new byte[]{}, 362849501, 458602059, false);
    public static final String settingKeySeven = StringDecoder.decodeDataTwoKeys(new byte[]{}, -1212585204, 1702439592, false);
    /**
     * Passes exactly the arguments used for settingKeyFour.
     */
    public static final String settingKeyEight = StringDecoder.decodeTwoKeysData(-1258868055, -1273022012, new byte[]{}, false);
    public static final String settingKeyNine = StringDecoder.decodeTwoKeysDataKey(1670029342, -1386776942, new byte[]{}, -771661664, false);
    public static final String settingKeyTen = StringDecoder.decodeTwoKeysDataTwoKeys(1458183380, -601091078, new byte[]{}, -1234108858, -470275179, false);
    public static final String settingKeyEleven = StringDecoder.decodeKeyDataTwoKeys(-645204624, new byte[]{}, 603264379, 892605795, false);
    public static final String settingKeyTwelve = StringDecoder.decodeThreeKeysData(-1804984460, -592572110, -1144557855, new byte[]{}, false);
    public static final String settingKeyThirteen = StringDecoder.decodeThreeKeysDataKey(419483174, -1291687066, -170094815, new byte[]{}, 1144858476, false);
}
