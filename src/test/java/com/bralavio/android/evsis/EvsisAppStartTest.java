/*
 * Reproduces the app's start under Robolectric in the order Android uses: each manifest content
 * provider is created before EvsisApp is attached and created. The test then checks that onCreate
 * ends with an IllegalStateException whose root message starts with a fixed text.
 */
package com.bralavio.android.evsis;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app in its host as Android does: the manifest's content providers first, then
 * EvsisApp and its onCreate, printing what the parts report and where the start stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvsisAppStartTest {

    @Test
    public void startsProvidersThenStopsAtHiddenConstant() throws Exception {
        // Routes log output to the console so each part's reports print during the run.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            System.out.println("start provider " + info.name);
            // Each provider is created with its own manifest info, as the framework does before
            // the application's onCreate.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        EvsisApp app = new EvsisApp();
        // attach is not public API, so it is called by reflection to give the app its base context
        // before onCreate, as the framework would.
        ReflectionHelpers.callInstanceMethod(app, "attach", ClassParameter.from(Context.class, context));
        Throwable stop = null;
        try {
            app.onCreate();
        } catch (Throwable thrown) {
            stop = thrown;
        }
        // Wrapped exceptions are unwound to the innermost cause, so the check sees the first
        // failure and not a wrapper.
        while (stop != null && stop.getCause() != null) {
            stop = stop.getCause();
        }
        System.out.println("EvsisApp.onCreate stopped: " + stop);
        assertTrue(stop instanceof IllegalStateException && stop.getMessage().startsWith("hidden string"));
    }
}
