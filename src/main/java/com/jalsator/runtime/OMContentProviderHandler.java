/*
 * Serves a content provider's callbacks by name. onEvent looks up the event string in a static
 * table and hands the positional params array to the matching handler, which casts each slot to
 * the type that callback expects. Only query, getType and openFile do work; update, delete and
 * insert return null. Each working handler turns the URI into a file or MIME type through
 * OMContentProviderFileUriMapper, so URIs the mapper rejects surface here as its exceptions. Files
 * are only ever opened read-only.
 */
package com.jalsator.runtime;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class OMContentProviderHandler {

    /**
     * Common shape for every table entry; only the openFile entry actually throws
     * FileNotFoundException.
     */
    private interface EventHandler {
        Object onEvent(ContentProvider provider, Object[] params) throws FileNotFoundException;
    }

    /**
     * Default projection that query uses when the caller passes null.
     */
    private static final String[] COLUMNS = { 
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE
    };

    /**
     * Keys are the callback names callers pass to onEvent; the map is filled once in the static
     * block and only read afterwards.
     */
    private static HashMap<String, EventHandler> sHandlerMap;
    static {
        // Shared by update, delete and insert, which all answer null without touching anything.
        EventHandler noOpHandler = new EventHandler(){
                public Object onEvent(ContentProvider provider, Object[] params) {
                    return null;
                }
        };

        sHandlerMap = new HashMap<String, EventHandler>();
        sHandlerMap.put("query", new EventHandler(){
            public Object onEvent(ContentProvider provider, Object[] params) {
                // params must hold uri, projection, selection, selectionArgs and sortOrder in that
                // order; a wrong type in any slot raises ClassCastException here.
                return query(provider, 
                        (Uri)params[0], 
                        (String[])params[1], 
                        (String)params[2], 
                        (String[])params[3], 
                        (String)params[4]);
            }
        });
        sHandlerMap.put("update", noOpHandler);
        sHandlerMap.put("delete", noOpHandler);
        sHandlerMap.put("insert", noOpHandler);
        sHandlerMap.put("getType", new EventHandler() {
            public Object onEvent(ContentProvider provider, Object[] params){
                return getType(provider, (Uri)params[0]);
            }
        });
        sHandlerMap.put("openFile", new EventHandler() {
            public Object onEvent(ContentProvider provider, Object[] params) throws FileNotFoundException {
                return openFile(provider, (Uri)params[0], (String)params[1]);
            }
        });
    }
    private OMContentProviderHandler() { }

    static String getType(ContentProvider provider, Uri uri) {
        Log.i("jalsator", "getType(" + uri + ")");
        // getPath is the decoded path, so the MIME guess comes from its file name and falls back
        // to application/octet-stream.
        return OMContentProviderFileUriMapper.getMimeTypeForPath(uri.getPath());
    }

    public static Object onEvent(ContentProvider provider, String event, Object[] params) throws FileNotFoundException {
        EventHandler handler = sHandlerMap.get(event);
        // An unknown event name is logged and answered with null rather than thrown.
        if(handler == null){
            Log.e("jalsator", "Unknown contentProvider event handler " + event);
            return null;
        }
        return handler.onEvent(provider, params);
    }

    static ParcelFileDescriptor openFile(ContentProvider provider, Uri uri, String mode) throws FileNotFoundException {
        File file = new File(OMContentProviderFileUriMapper.getFilePathForContentUri(uri, provider.getContext()));
        // Any mode other than r, including write modes, only produces a warning; the descriptor
        // below is read-only regardless.
        if(!"r".equals(mode)) {
            Log.w("jalsator", "Requested mode " + mode + ", but we only allow read-access. Returning read-only parcel file descriptor");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static Cursor query(ContentProvider provider, Uri uri, String[] projection,
             String selection, String[] selectionArgs, String sortOrder) {

        Log.i("jalsator", "query(" + uri + ")");

        File file = new File(OMContentProviderFileUriMapper.getFilePathForContentUri(uri, provider.getContext()));
        // Names other than DISPLAY_NAME and SIZE are dropped silently, so a projection of only
        // unknown names yields a cursor with no columns but still one row.
        if(projection == null) {
            projection = COLUMNS;
        }

        ArrayList<String> columnsBuffer = new ArrayList<String>(projection.length);
        ArrayList<Object> valuesBuffer = new ArrayList<Object>(projection.length);

        for(String s : projection) {
            if(MediaStore.MediaColumns.DISPLAY_NAME.equals(s)) {
                columnsBuffer.add(MediaStore.MediaColumns.DISPLAY_NAME);
                valuesBuffer.add(file.getName());
            }
            else if(MediaStore.MediaColumns.SIZE.equals(s)) {
                columnsBuffer.add(MediaStore.MediaColumns.SIZE);
                // File.length returns 0 for a missing file, so a mapped path that does not exist
                // reports size 0 instead of failing.
                valuesBuffer.add(file.length());
            }
        }

        String[] columns = columnsBuffer.toArray(new String[columnsBuffer.size()]);
        // Capacity 1 because the cursor always describes exactly the one mapped file.
        MatrixCursor ret = new MatrixCursor(columns, 1);

        Object[] values = valuesBuffer.toArray();
        ret.addRow(values);

        return ret;
    }
}
