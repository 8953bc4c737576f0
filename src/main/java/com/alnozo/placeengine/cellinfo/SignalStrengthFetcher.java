/*
 * Waits briefly for one SignalStrength report and passes the first NR entry's SS-RSRQ, SS-RSRP and
 * SS-SINR to a SignalStrengthCallback as {6, rsrq, rsrp, sinr}, or null. The constructor does all
 * the work and blocks its caller for up to 500 ms. From API 31 it registers a TelephonyCallback on
 * a single-thread executor; below that it runs a task that starts a Looper on the executor thread
 * and listens with a PhoneStateListener. The first report, or the timeout, calls deliverResult and
 * release. The notified flag lets only the first delivery through, and release shuts the executor
 * so the wait ends.
 */
package com.alnozo.placeengine.cellinfo;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SignalStrengthFetcher {
    public interface SignalStrengthCallback {
        void onSignalStrengths(int[] signalStrength);
    }

    public final String tag;
    public final TelephonyManager telephonyManager;
    public SignalStrengthCallback listener;
    public ExecutorService executor;
    public TelephonyStrengthCallback telephonyCallback;
    public final Context context;
    /**
     * Set once a result has been offered; read and written only inside synchronized deliverResult.
     */
    public boolean notified;
    // The legacy listener and its thread's Looper, kept so release can end both on a timeout.
    public volatile PhoneStateListener phoneStateListener;
    public volatile Looper looper;

    public SignalStrengthFetcher(Context context, SignalStrengthCallback cb) {
        tag = "b";
        telephonyCallback = null;
        notified = false;
        listener = cb;
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no callback nothing is registered and no executor is created.
        if (cb == null) return;

        try {
            executor = Executors.newSingleThreadExecutor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = new TelephonyStrengthCallback(cb);
                // Callbacks run on the executor's thread, which stays idle until a report arrives.
                telephonyManager.registerTelephonyCallback(executor, telephonyCallback);
            } else {
                executor.execute(new LooperListenerTask(this, context));
            }
            // Wait up to 500 ms for a signal strength report.
            boolean terminated = executor.awaitTermination(500, TimeUnit.MILLISECONDS);
            // awaitTermination is true only once release has shut the executor down after a
            // report; otherwise the wait runs out and a null result is delivered.
            if (!terminated) {
                // release on the worker thread may already have set executor to null, hence the
                // check.
                if (executor != null) executor.shutdownNow();
                deliverResult(null);
                release();
            }
        } catch (Exception e) {
            // An exception from registration or the wait is dropped, and the constructor returns
            // without calling deliverResult itself.
            e.toString();
        }
    }

    /**
     * The listener thread and, after a timeout, the constructor's thread can both call this. The
     * lock plus notified lets only the first call reach the callback. notified is set even when
     * listener is null.
     */
    public final synchronized void deliverResult(int[] nrSignal) {
        if (!notified) {
            if (listener != null) {
                listener.onSignalStrengths(nrSignal);
            }
            notified = true;
        }
    }

    public final class TelephonyStrengthCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        public SignalStrengthCallback listener;
        public TelephonyStrengthCallback(SignalStrengthCallback listener) {
            this.listener = listener;
        }
        @Override
        public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int[] nrSignal = null;
            try {
                if (listener != null) {
                    for (CellSignalStrength cell: signalStrength.getCellSignalStrengths()) {
                        if (cell instanceof CellSignalStrengthNr) {
                            CellSignalStrengthNr nr = (CellSignalStrengthNr) cell;
                            // The first NR entry wins. Element 0 is the NR type code 6 that
                            // CellInfoCollector uses, and with no NR entry nrSignal stays null.
                            nrSignal = new int[]{6, nr.getSsRsrq(), nr.getSsRsrp(), nr.getSsSinr()};
                            break;
                        }
                    }
                }
                // Unregistering after the first report keeps this a one-shot reading.
                telephonyManager.unregisterTelephonyCallback(this);
            } catch (Exception e) {
                e.toString();
            } finally {
                // Delivers even if reading or unregistering threw, clears both callback
                // references, and shuts the executor so the constructor's wait returns early.
                deliverResult(nrSignal);
                listener = null;
                SignalStrengthFetcher.this.listener = null;
                release();
            }
        }
    }

    public final class LooperListenerTask implements Runnable {
        public final SignalStrengthFetcher fetcher;
        public final Context context;

        public LooperListenerTask(SignalStrengthFetcher fetcher, Context context) {
            this.fetcher = fetcher;
            this.context = context;
        }

        @Override
        public final void run() {
            // PhoneStateListener sends its callbacks through the Looper of the thread that creates
            // it, so a Looper is prepared on this executor thread first.
            Looper.prepare();
            fetcher.looper = Looper.myLooper();

            @SuppressWarnings("deprecation")
            PhoneStateListener listener = new LooperSignalListener(this);
            fetcher.phoneStateListener = listener;

            @SuppressWarnings("deprecation")
            int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            fetcher.telephonyManager.listen(listener, events);
            // Blocks the executor thread until the listener quits the loop after its first report,
            // or release quits it.
            Looper.loop();
        }

        @SuppressWarnings("deprecation")
        public final class LooperSignalListener extends PhoneStateListener {
            public final LooperListenerTask outer;
            public LooperSignalListener(LooperListenerTask outer) {
                this.outer = outer;
            }
            @Override
            public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                int[] nrSignal = null;
                try {
                    // getCellSignalStrengths needs API 29; CellInfoCollector creates the fetcher
                    // only behind a Q check.
                    for (CellSignalStrength cell: signalStrength.getCellSignalStrengths()) {
                        if (cell instanceof CellSignalStrengthNr) {
                            CellSignalStrengthNr nr = (CellSignalStrengthNr) cell;
                            nrSignal = new int[]{6, nr.getSsRsrq(), nr.getSsRsrp(), nr.getSsSinr()};
                            break;
                        }
                    }
                    outer.fetcher.telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    // Quitting ends Looper.loop, so run returns and the executor thread finishes,
                    // letting awaitTermination succeed after release's shutdown.
                    Looper.myLooper().quit();
                } catch (Exception e) {
                    e.toString();
                } finally {
                    outer.fetcher.deliverResult(nrSignal);
                    outer.fetcher.release();
                }
            }
        }
    }

    /**
     * Undoes whatever setup ran. It can run more than once, because each resource is nulled after
     * release, and both the listener thread and the constructor's timeout path call it.
     */
    public final void release() {
        try {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            if (telephonyManager != null && telephonyCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                }
                telephonyCallback = null;
            }
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
            if (looper != null) {
                looper.quit();
                looper = null;
            }
            listener = null;
        } catch (Exception e) {
            e.toString();
        }
    }
}
