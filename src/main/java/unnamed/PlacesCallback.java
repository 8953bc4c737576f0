/*
 * Turns each place engine response into one info log line under the tag PlacesCallback. The line
 * holds the place's name and coordinates when there is a place, then one fence entry per geofence.
 */
package unnamed;

import android.util.Log;

import com.alnozo.placeengine.PlengiListener;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.cloud.ResponseMessage;

import java.util.ArrayList;

/** The app's listener for the place engine: logs each response's place and the geofences it is in. */
public class PlacesCallback implements PlengiListener {

    @Override
    public void listen(PlengiResponse response) {
        // With neither place nor geoFence, the logged line is empty. A place named A at 37.5,127.0
        // inside fences F and G logs "A 37.5,127.0 fence:F fence:G".
        StringBuilder message = new StringBuilder();
        if (response.place != null) {
            message.append(response.place.name).append(" ").append(response.place.lat).append(",").append(response.place.lng);
        }
        if (response.geoFence != null) {
            ArrayList<ResponseMessage.Fence> fences = response.geoFence.getFences();
            for (int i = 0; i < fences.size(); i++) {
                message.append(" fence:").append(fences.get(i).getName());
            }
        }
        Log.i("PlacesCallback", message.toString());
    }
}
