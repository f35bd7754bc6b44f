/*
 * Forwards each content provider operation to a handler class found at runtime through
 * OMClassLoader. The provider calls that class's static onEvent method with itself, the operation
 * name and the operation's arguments. The handler is resolved on the first operation rather than
 * in onCreate, and the handler's return value is cast to the type each operation expects.
 */
package com.jalsator.runtime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public class OMContentProvider extends ContentProvider {
  private static final String sHandlerClassName =
      "com.jalsator.runtime.OMContentProviderHandler";
  private Method mContentProviderHandlerOnEvent;
  private volatile boolean mInitialized = false;
  private Object mLock = new Object();

  /**
   * Double-checked locking on the volatile flag resolves the handler once. mInitialized is set
   * even when the class or onEvent is not found, so lookup is never retried and each later call
   * ends in the catch inside invoke.
   */
  private void ensureInitialized() {
    if (!mInitialized) {
      synchronized(mLock) {
        if (!mInitialized) {
          OMClassLoader loader = new OMClassLoader(getContext());
          Class handlerClass = loader.forName(sHandlerClassName);
          if (handlerClass == null) {
            Log.e("jalsator", "Couldn't find " + sHandlerClassName +
                " in the jalsator runtime");
          } else {
            try
            {
              mContentProviderHandlerOnEvent = handlerClass.getMethod("onEvent",
                  new Class[] {
                      ContentProvider.class, String.class, Object[].class});
            } catch (NoSuchMethodException e) {
              Log.e("jalsator", "Couldn't find onEvent(ContentProvider, " +
                            "String, Object[]) in " + handlerClass);
            }
          }
          mInitialized = true;
        }
      }
    }
  }

  /**
   * The varargs arrive as one Object[] that becomes onEvent's third argument. Any exception,
   * including a call through a null method, is logged and yields null.
   */
  private Object invoke(String name, Object ... params) {
    Object result = null;
    ensureInitialized();
    try {
      result = mContentProviderHandlerOnEvent.invoke(
          null, this, name, params);
    } catch (Exception e) {
      Log.e("jalsator", "Couldn't call " + name, e);
    }
    return result;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // A null result, as when no handler was found, counts as zero rows; unboxing it directly would
    // throw.
    Integer rows = (Integer) invoke("delete", uri, selection, selectionArgs);
    return rows == null ? 0 : rows;
  }

  @Override
  public String getType(Uri uri) {
    return (String) invoke("getType", uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return (Uri) invoke("insert", uri, values);
  }

  @Override
  public boolean onCreate() {
    // Returns true without loading anything; handler setup waits for the first operation.
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    return (ParcelFileDescriptor) invoke("openFile", uri, mode);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    return (Cursor) invoke("query",
        uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    Integer rows =
        (Integer) invoke("update", uri, values, selection, selectionArgs);
    return rows == null ? 0 : rows;
  }
}
