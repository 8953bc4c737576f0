package com.bralavio.android.evsis;

import base.BaseApplication;

import android.content.Context;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.startup.InitializationProvider;

import co.ab180.airbridge.AirbridgeConfig;
import co.ab180.airbridge.internal.LifecycleProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.alnozo.placeengine.provider.PlengiInitProvider;
import com.alnozo.placeengine.provider.PlengiProvider;
import com.navercorp.ntracker.ntrackersdk.NTrackerInitProvider;
import com.navercorp.ntracker.ntrackersdk.NTrackerPhase;
import com.stealien.appsuitlibrary.Core;
import com.stealien.appsuitlibrary.SCRAM;
import com.stealien.appsuitlibrary.SCRAMReal;
import com.stealien.simpleauth.SimpleAuth;
import com.stealien.simpleauth.SimpleAuthReal;

import unnamed.AppRegistry;
import unnamed.ConstantDecoder;
import unnamed.ObfuscatedConstants;
import unnamed.PlacesCallback;

public class EvsisApp extends BaseApplication implements LifecycleObserver {
    public static String appTag = null;
    public SimpleAuth simpleAuth;
    public SCRAM scram;
    public com.stealien.simpleauth.Core simpleAuthCore;
    public Core appCore;
    public SimpleAuthReal simpleAuthReal;
    public SCRAMReal scramReal;
    /**
     * Static, so it is shared by every instance. lateInit0 sets it to false, and only onStart and
     * onStop change it after that.
     */
    public static boolean inForeground;
    public PlengiProvider plengiProvider;
    public PlengiInitProvider plengiInitProvider;
    public InitializationProvider initializationProvider;
    public FirebaseInitProvider firebaseInitProvider;
    public NTrackerInitProvider nTrackerInitProvider;
    public LifecycleProvider airbridgeLifecycleProvider;

    static {
        // Runs when the class loads, so appTag and inForeground are set before any instance
        // exists.
        lateInit0();
    }

    public static void lateInit0() {
        appTag = "EvsisApp";
        inForeground = false;
    }

    @Override
    public void lateInit1() {

    }

    @Override
    public void onCreate() {
        // The whole body is wrapped so that any Throwable, checked ones included, reaches the
        // caller through rethrow without being wrapped.
        try {
            // BaseApplication's own onCreate runs before any of the dispatched calls below.
            super.onCreate();

            // The inner call's result is the receiver for the outer one, and that result is cast
            // to Lifecycle. Each argument array's length is computed from a decoded string
            // compared with a threshold, so the ternary gives a length of 0 or 1.
            Lifecycle lifecycleRegistry = (Lifecycle) ObfuscatedConstants.dispatchCall(ObfuscatedConstants.dispatchCall(null,
                    ObfuscatedConstants.intKeyOne,
                    new Object[Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{},
                    false)) > 1 ? 1 : 0]), ObfuscatedConstants.intKeyGetLifecycle,
                    new Object[Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{},
                    false)) > 1 ? 1 : 0]);

            Object[] observerArgs = new Object[Integer.parseInt(ConstantDecoder.unpackString(new byte[]{123}, 1645599134, -2109105475, -572143805, false))
                    > 0 ? 1 : 0];
            observerArgs[Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false)) > 1 ? 1 : 0] = this;
            // This object is passed under the key named for adding an observer. The
            // @OnLifecycleEvent methods below run only if it is registered with a Lifecycle this
            // way.
            ObfuscatedConstants.dispatchCall(lifecycleRegistry, ObfuscatedConstants.intKeyAddObserver, observerArgs);

            // The same decoded comparison that picks array indices also gives the single boolean
            // argument for key eight.
            boolean modeFlag = Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false)) > 1;
            Object[] modeArgs = new Object[Integer.parseInt(ConstantDecoder.unpackString(new byte[]{123}, 1645599134, -2109105475, -572143805, false))
                    > 0 ? 1 : 0];
            modeArgs[Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false)) > 1 ? 1 : 0] = modeFlag;
            ObfuscatedConstants.dispatchCall(null, ObfuscatedConstants.intKeyEight, modeArgs);

            Context applicationContext = getApplicationContext();
            String trackerId = ConstantDecoder.resolveString(1286543798, -747282037, -1934302694,
                    new byte[]{}, false);
            // The slots get the application context, the resolved tracker id and
            // NTrackerPhase.RELEASE, and the last of these is always written to index 2.
            Object[] trackerArgs = new Object[Integer.parseInt(ConstantDecoder.restoreString(864432491, new byte[]{-12}, -574077665, false)) > 2 ? 3 : 2];
            trackerArgs[Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false)) > 1 ? 1 : 0] = applicationContext;
            trackerArgs[Integer.parseInt(ConstantDecoder.unpackString(new byte[]{123}, 1645599134, -2109105475, -572143805, false)) > 0 ? 1 : 0] = trackerId;
            trackerArgs[2] = NTrackerPhase.RELEASE;
            ObfuscatedConstants.dispatchCall(null, ObfuscatedConstants.intKeyTrackerInit, trackerArgs);

            ObfuscatedConstants.dispatchCall(null, ObfuscatedConstants.intKeyFive, new Object[]{this});
            // Key thirteen, called with this object, returns the receiver that gets a new
            // PlacesCallback under key fourteen.
            ObfuscatedConstants.dispatchCall(ObfuscatedConstants.dispatchCall(null, ObfuscatedConstants.intKeyThirteen, new Object[]{this}),
                    ObfuscatedConstants.intKeyFourteen, new Object[]{new PlacesCallback()});

            // Only on Android 10 (API 29, Q) or later, the same receiver gets the
            // location-explanation layout id under key sixteen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ObfuscatedConstants.dispatchCall(ObfuscatedConstants.dispatchCall(null, ObfuscatedConstants.intKeyThirteen, new Object[]{this}), ObfuscatedConstants.intKeySixteen, new Object[]{R.layout.alnozo_location_explain});
            }
            // The builder gets two decoded strings. Key two with argument 3 is applied first, then
            // key seven with no arguments, and that last result is cast to AirbridgeConfig.
            AirbridgeConfig config = (AirbridgeConfig) ObfuscatedConstants.dispatchCall(ObfuscatedConstants.dispatchCall(new AirbridgeConfig.Builder(ConstantDecoder.loadString(-1872318297,
                    new byte[]{}, 571699724, 563524426, false),
                    ConstantDecoder.decodeString(-1625200248, 180983, -949584202, 1088898190,
                    new byte[]{}, false)), ObfuscatedConstants.intKeyTwo, new Object[]{3}), ObfuscatedConstants.intKeySeven, new Object[0]);

            ObfuscatedConstants.dispatchCall(null, ObfuscatedConstants.intKeyNine, new Object[]{this, config});
        } catch (Throwable thrown) {
            // rethrow never returns normally, and the throw keeps the language's flow rules
            // satisfied.
            throw rethrow(thrown);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // This result and the next parse are discarded. Only the two assignments below change
        // state.
        ConstantDecoder.readString(new byte[]{}, 148138354, 308046891, 290396820,
                1654423797, false);
        Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false));
        inForeground = Integer.parseInt(ConstantDecoder.unpackString(new byte[]{123}, 1645599134, -2109105475, -572143805, false)) > 0;
        // Writes to the AppRegistry singleton, so any code reading startFlag sees the value set at
        // the last start event.
        AppRegistry.getInstance().startFlag = Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false))
                > 1;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        ConstantDecoder.extractString(-2069966835, -61319202,
                new byte[]{}, -544148817,
                false);
        Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false));
        // The same comparison that gives startFlag in onStart is used here, so onStop stores that
        // boolean in inForeground.
        inForeground = Integer.parseInt(ConstantDecoder.decodeString(-28004170, 1251279698, -728439113, 702742529, new byte[]{}, false)) > 1;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, even a checked one,
        // propagates unwrapped.
        throw (T) thrown;
    }
}
