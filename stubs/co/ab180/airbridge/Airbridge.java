// Stand-in for the Airbridge attribution and ad SDK, which no registry here serves: starting it
// sends nothing.
package co.ab180.airbridge;

import android.app.Application;

public final class Airbridge {
    private Airbridge() {}

    public static void init(Application application, AirbridgeConfig config) {}
}
