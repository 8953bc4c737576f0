/*
 * Android builds this content provider when it starts the app, and its onCreate initializes the
 * Plengi singleton. That makes the engine ready without any call from the app's own code. The
 * provider serves no data: it gives a fixed MIME type and answers no call method.
 */
package com.alnozo.placeengine.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.alnozo.placeengine.Plengi;

public class PlengiInitProvider extends ContentProvider {

    @Override
    public final boolean onCreate () {
        // Passes the application context so that the engine keeps a context tied to the app rather
        // than to this provider.
        Plengi.getInstance(getContext().getApplicationContext()).init();
        // Returning true reports to Android that the provider loaded.
        return true;
    }

    @Override
    public final Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final String getType (Uri uri) {
        // Gives the same MIME type for every URI, because the URI is never inspected.
        return "text/plain";
    }

    @Override
    public final Uri insert (Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int delete (Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final Bundle call (String method, String arg, Bundle extras) {
        // Answers no method, so callers get null whatever they ask.
        return null;
    }
}
