/*
 * Routes calls into Android and library APIs by integer tag: dispatchCall casts its target and
 * arguments to the types the tagged case needs, makes the call and returns the result. The cases
 * build strings, read geofence names from ResponseMessage objects, add a process lifecycle
 * observer, and set up NTrackerExt, FirebaseApp, Plengi and Airbridge. Several cases return
 * objects that fit as targets of other cases. The int fields are parsed from StringDecoder output
 * at class load.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeConfig;

import com.google.firebase.FirebaseApp;
import com.alnozo.placeengine.Plengi;
import com.alnozo.placeengine.PlengiListener;
import com.alnozo.placeengine.cloud.ResponseMessage;
import com.navercorp.ntracker.ntrackersdk.NTrackerExt;
import com.navercorp.ntracker.ntrackersdk.NTrackerPhase;

import java.util.ArrayList;

public class ObfuscatedConstants {
    // Call tags, decoded at class load
    public static final int intKeyOne = Integer.parseInt(StringDecoder.decodeFourKeysData(502512300, 794867104, 868311392, -750279392, new byte[]{}, false));
    public static final int intKeyTwo = Integer.parseInt(StringDecoder.decodeDataFourKeys(new byte[]{}, 1089161976, -1083540465, 642317625, 1660276327, false));
    public static final int intKeyThree = Integer.parseInt(StringDecoder.decodeDataThreeKeys(new byte[]{}, 474840464, -1577413788, -741257803, false));
    public static final int intKeyFour = Integer.parseInt(StringDecoder.decodeThreeKeysData(1624230762, 1463519836, 60053959, new byte[]{}, false));
    public static final int intKeyFive = Integer.parseInt(StringDecoder.decodeKeyDataKey(-366873869, new byte[]{}, 1153202124, false));
    public static final int intKeySix = Integer.parseInt(StringDecoder.decodeThreeKeysDataKey(947921674, -1553752331, 1087941019, new byte[]{}, -1694824113, false));
    public static final int intKeySeven = Integer.parseInt(StringDecoder.decodeTwoKeysDataKey(1134577125, -767715402, new byte[]{}, 2114584460, false));
    public static final int intKeyEight = Integer.parseInt(StringDecoder.decodeTwoKeysDataKey(-1956471358, 471618060, new byte[]{}, -593091898, false));
    public static final int intKeyNine = Integer.parseInt(StringDecoder.decodeKeyDataThreeKeys(2096526379, new byte[]{}, -2051769998, -724116848, 561451724, false));
    public static final int intKeyTen = Integer.parseInt(StringDecoder.decodeTwoKeysDataKey(-1178089222, 1606946893, new byte[]{}, 1775891989, false));
    public static final int intKeyEleven = Integer.parseInt(StringDecoder.decodeKeyDataKey(-1213837224, new byte[]{}, -1660390807, false));
    public static final int intKeyTwelve = Integer.parseInt(StringDecoder.decodeTwoKeysDataTwoKeys(1580812482, -1625071173, new byte[]{}, 1148855114, -2089299554, false));
    public static final int intKeyThirteen = Integer.parseInt(StringDecoder.decodeKeyDataKey(1539378018, new byte[]{}, 1524844459, false));
    public static final int intKeyFourteen = Integer.parseInt(StringDecoder.decodeTwoKeysDataKey(-940612367, 898257703, new byte[]{}, 1258871854, false));
    public static final int intKeyFifteen = Integer.parseInt(StringDecoder.decodeTwoKeysData(-1064675387, 916510878, new byte[]{}, false));
    public static final int intKeySixteen = Integer.parseInt(StringDecoder.decodeKeyDataTwoKeys(1022659565, new byte[]{}, -979634982, -1480146635, false));
    public static final int intKeySeventeen = Integer.parseInt(StringDecoder.decodeTwoKeysDataTwoKeys(-601574547, 1853073577, new byte[]{}, 1542129905, -764080247, false));
    public static final int intKeyEighteen = Integer.parseInt(StringDecoder.decodeKeyDataTwoKeys(-1551650708, new byte[]{}, -1281352672, -1695061131, false));
    // Tags this source does not give
    public static int intKeyGetLifecycle, intKeyAddObserver, intKeyTrackerInit;

    // Runs the library call selected by tag on target with args
    public static Object dispatchCall(Object target, int tag, Object[] args) throws Throwable {
        // A mismatched argument type throws ClassCastException, and a null Integer, Double or
        // Boolean argument throws NullPointerException when unboxed. Void calls return null, like
        // an unknown tag, so null does not show whether anything ran.
        switch (tag) {
            // append returns the same builder, so this result and that of 1565118164 can be passed
            // back as target to chain appends before 1565118160 yields the String.
            case 1565118159: return ((StringBuilder) target).append((String) args[0]);
            case 1565118160: return ((StringBuilder) target).toString();
            case 1565118161: return ((ResponseMessage.GeoFence) target).getFences();
            case 1565118162: return ((ArrayList) target).get((Integer) args[0]);
            case 1565118163: return ((ResponseMessage.Fence) target).getName();
            case 1565118164: return ((StringBuilder) target).append(((Double) args[0]).doubleValue());
            // A static call, so target is ignored. The returned owner can be the target of the
            // next case, whose Lifecycle can then be the target of addObserver.
            case 1565118165: return ProcessLifecycleOwner.get();
            case 1565118166: return ((LifecycleOwner) target).getLifecycle();
            case 1565118167: {
                ((Lifecycle) target).addObserver((LifecycleObserver) args[0]);
                return null;
            }
            case 1565118168: {
                NTrackerExt.enableDebugLog((Boolean) args[0]);
                return null;
            }
            case 1565118169: {
                NTrackerExt.configure((Context) args[0], (String) args[1], (NTrackerPhase) args[2]);
                return null;
            }
            case 1565118170: return FirebaseApp.initializeApp((Context) args[0]);
            // Returns the Plengi instance that can serve as target for the two cases that follow.
            case 1565118171: return Plengi.getInstance((Context) args[0]);
            case 1565118172: {
                ((Plengi) target).setListener((PlengiListener) args[0]);
                return null;
            }
            case 1565118173: {
                ((Plengi) target).setBackgroundLocationAccessDialogLayout((Integer) args[0]);
                return null;
            }
            // setLogLevel returns the builder, which can then be the target of build. The
            // resulting AirbridgeConfig goes in args[1] of Airbridge.init, with the Application in
            // args[0].
            case 1565118174: return ((AirbridgeConfig.Builder) target).setLogLevel((Integer) args[0]);
            case 1565118175: return ((AirbridgeConfig.Builder) target).build();
            case 1565118176: {
                Airbridge.init((Application) args[0], (AirbridgeConfig) args[1]);
                return null;
            }
            default: return null;
        }
    }

    // Accepts the same arguments as dispatchCall but always returns null
    public static Object dispatchNoop(Object target, int tag, Object[] args) throws Throwable {
        // Neither target, tag nor args is read, so nothing is ever thrown despite the throws
        // clause.
        return null;
    }
}
