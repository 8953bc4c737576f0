/*
 * Checks under Robolectric that PlacesCallback.listen, given a response parsed from JSON, logs the
 * place and each of its geofences as one message under the tag "PlacesCallback".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alnozo.placeengine.PlengiResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The application setting makes Robolectric create a plain Application instead of whatever
 * application class the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacesCallbackTest {

    @Test
    public void logsThePlaceAndItsGeofences() {
        PlengiResponse response = new Gson().fromJson("{\"place\":{\"name\":\"Cafe\",\"lat\":37.5,\"lng\":127.25},"
                + "\"geoFence\":{\"fences\":[{\"name\":\"Gate\"},{\"name\":\"Lobby\"}]}}", PlengiResponse.class);

        new PlacesCallback().listen(response);

        // The expected text traces the JSON: name "Cafe", then lat and lng joined by a comma, then
        // one " fence:" entry per fence in array order; only the first logged message for the tag
        // is compared.
        assertEquals("Cafe 37.5,127.25 fence:Gate fence:Lobby", ShadowLog.getLogsForTag("PlacesCallback").get(0).msg);
    }
}
