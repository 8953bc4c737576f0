/*
 * This content provider answers only through call: for the method name "getPackageName" it returns
 * a Bundle holding the package name of the app that hosts the provider. Other components can ask
 * this provider which package it lives in without touching the query, insert, update or delete
 * paths. onCreate does no setup, and getType gives a fixed MIME type.
 */
package com.alnozo.placeengine.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class PlengiProvider extends ContentProvider {

    @Override
    public final boolean onCreate () {
        return false;
    }

    @Override
    public final Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final String getType (Uri uri) {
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
        // Compares with the constant first, so a null method name falls through to null without an
        // exception.
        if ("getPackageName".equals(method)) {
            String packageName = getContext().getPackageName();
            Bundle bundle = new Bundle();
            // The result key is "return_" plus the method name, so a caller reads
            // "return_getPackageName" from the Bundle.
            bundle.putString("return_" + method, packageName);
            return bundle;
        }
        // Any other method name gets null rather than an empty Bundle.
        return null;
    }
}
