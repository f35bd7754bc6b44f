/*
 * Receives OMActivity's events through onLifecycleEvent, which looks up the event name in a static
 * map filled by the static initializer and runs the matching handler. Most pre events map to a
 * shared handler that returns null, so OMActivity goes on with default behaviour. preOnCreate,
 * preOnResume and preOnBackPressed are the only pre events with their own logic. All state is
 * static: the current activity, the resumed and reloading flags, a pending launch intent, and a
 * request-code table used by startActivityForResult. Input events are forwarded to OMInputHandler,
 * and marker files in the cache directory are touched on start, resume, pause and stop.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.android.debug.hv.ViewServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OMActivityLifecycleHandler {
    /**
     * The first argument receives the result code of the finished activity, because
     * onActivityResult below passes resultCode in that position.
     */
    public interface ActivityIntentResultHandler {
        public void onActivityResult(int requestCode, Intent data);
    }

    /**
     * args is the varargs array packed by OMActivity, with primitives boxed. Each registered
     * handler casts the elements by position.
     */
    private interface LifecycleEventHandler {
        public Object onLifecycleEvent(Activity activity, Object[] args);
    }

    /**
     * Filled once in the static initializer and only read afterwards. Keys must match the event
     * strings OMActivity sends; an unknown key logs an error and returns null.
     */
    private static Map<String, LifecycleEventHandler> sHandlerMap;
    private static boolean sHierarchyViewerEnabled;
    /**
     * True from onResume until the next onPause.
     */
    private static boolean sResumed = false;
    /**
     * Set in preOnCreate and cleared in onDestroy only when the destroyed activity is still the
     * current one.
     */
    private static Activity sActivity = null;
    private static Object sActivityIntentLock = new Object();
    /**
     * Maps each request code to the handler that receives its result. Reads and writes happen
     * while holding sActivityIntentLock.
     */
    private static HashMap<Integer,ActivityIntentResultHandler> sActivityIntentResultHandlers = new HashMap<Integer,ActivityIntentResultHandler>();
    /**
     * The next request code to hand out; registrations receive 1, 2, 3 and so on in call order.
     */
    private static int sNextActivityIntentRequestCode = 1;
    /**
     * An intent waiting to be delivered. It is set on a relaunch or by onNewIntent and consumed by
     * the next preOnResume.
     */
    private static Intent sNewLaunchIntent;
    private static boolean isReloading;

    /**
     * The superclass's handled flag is ignored here for each of the five dispatch methods. The
     * Boolean from OMInputHandler goes back to OMActivity, which uses it instead of that flag when
     * it is non-null.
     */
    private static Boolean dispatchGenericMotionEvent(Activity activity, MotionEvent event, Boolean handled) {
        return OMInputHandler.dispatchMotionEvent(event, OMInputHandler.MOTION_TYPE_GENERIC_MOTION);
    }

    private static Boolean dispatchKeyEvent(Activity activity, KeyEvent event, Boolean handled) {
        return OMInputHandler.dispatchKeyEvent(event, OMInputHandler.KEY_TYPE_KEY);
    }

    private static Boolean dispatchKeyShortcutEvent(Activity activity, KeyEvent event, Boolean handled) {
        return OMInputHandler.dispatchKeyEvent(event, OMInputHandler.KEY_TYPE_SHORTCUT);
    }

    private static Boolean dispatchTouchEvent(Activity activity, MotionEvent event, Boolean handled) {
        return OMInputHandler.dispatchMotionEvent(event, OMInputHandler.MOTION_TYPE_TOUCH);
    }

    private static Boolean dispatchTrackballEvent(Activity activity, MotionEvent event, Boolean handled) {
        return OMInputHandler.dispatchMotionEvent(event, OMInputHandler.MOTION_TYPE_TRACKBALL);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static boolean hasActivityResumed() {
        return sResumed;
    }

    /**
     * Declared native, so its body comes from a loaded native library. nativeRequestCode is the
     * code the native caller passed to startActivityForResult.
     */
    public static native void nativeOnActivityResult(int resultCode, Intent data, int nativeRequestCode);

    private static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ActivityIntentResultHandler handler = null;
        synchronized (sActivityIntentLock) {
            // Removing the entry means a request code is delivered at most once, so a second
            // result for the same code reaches the error branch.
            handler = sActivityIntentResultHandlers.remove(requestCode);
        }
        if (handler != null) {
            // Called after leaving the lock, so the lock is not held while the callback runs.
            handler.onActivityResult(resultCode, data);
        }
        else {
            Log.e("jalsator", "Received activity result, but no handler registered for requestCode + " + requestCode + "!");
        }
    }

    private static void onCreate(Activity activity) {
        // The hierarchy viewer is enabled only when the environment variable is exactly "1". An
        // unset variable gives null, which does not equal "1".
        sHierarchyViewerEnabled = "1".equals(System.getenv("JALSATOR_HIERARCHY_VIEWER"));
        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).addWindow(activity);
        }

        // This event arrives after super.onCreate, so passing null here replaces the surface and
        // input-queue takers installed earlier and hands the window back to the view system.
        activity.getWindow().takeSurface(null);
        View decorView = activity.getWindow().getDecorView();
        // Returning false from onPreDraw cancels that draw pass, so drawing is held back until
        // OMSurfaceView reports a valid surface.
        ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                return OMSurfaceView.getIsValidSurface();
            }
        };
        decorView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    
        OMProcessServiceHelper.testOnNeed();
        activity.getWindow().takeInputQueue(null);       
    }

    private static void onDestroy(Activity activity) {
        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).removeWindow(activity);
        }
        // Once cleared, startActivityForResult throws until the next preOnCreate sets the activity
        // again. An older activity destroyed after a relaunch leaves the new one current.
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    private static void onGlobalLayout(Activity activity) {
        Rect rect = new Rect();
        // Fills rect with the window's visible display frame and passes its four edges on.
        // Example: a frame of (0, 80, 1080, 1500) is sent as left 0, top 80, right 1080, bottom
        // 1500.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        OMLifecycleEvents.onGlobalLayout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The only public entry, called reflectively by OMActivity. A null return tells OMActivity to
     * keep its default behaviour.
     */
    public static Object onLifecycleEvent(Activity activity, String eventType, Object[] args) {
        LifecycleEventHandler handler = sHandlerMap.get(eventType);

        if (handler == null) {
            Log.e("jalsator", "Unknown activity event handler " + eventType);
            return null;
        }

        return handler.onLifecycleEvent(activity, args);
    }

    private static void onNewIntent(Activity activity, Intent intent) {
        // The intent is not handled here; preOnResume delivers it later.
        sNewLaunchIntent = intent;
    }

    private static void onPause(Activity activity) {
        sResumed = false;
        // Writes the inactive marker at pause, and onResume writes the active one, so the marker
        // file with the newest timestamp follows the last of these transitions.
        touchFileInCacheDir("ominactive", activity);
    }
    
    private static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        OMPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static void onRestart(Activity activity) {
    }

    private static void onResume(Activity activity) {
        // Set before the marker is touched and before any reload work, so hasActivityResumed
        // already returns true while the surface view is created.
        sResumed = true;
        touchFileInCacheDir("omactive", activity);

        // On a relaunch into an already loaded application, a fresh OMSurfaceView becomes the
        // content of the new window, once: later resumes keep it.
        if(isReloading) {
            isReloading = false;
            OMSurfaceView surface = new OMSurfaceView(activity);
            activity.getWindow().setContentView(surface);
        }
    }

    private static void onStart(Activity activity) {
        touchFileInCacheDir("omactive", activity);
    }
    
    private static void onStop(Activity activity) {
        touchFileInCacheDir("ominactive", activity);
    }

    private static void onTrimMemory(Activity activity, Integer level) {
        OMLifecycleEvents.onTrimMemory(level);
    }

    private static boolean preOnBackPressed(Activity activity) {
        // Always consume the back press so Android performs no default handling.
        return true;
    }

    /**
     * The activity is stored first, so startActivityForResult works while the application loads.
     * On first launch, loading receives the activity's class loader and the launch intent
     * directly. On a relaunch, the intent is stored and only delivered in preOnResume. For
     * example, reopening the activity while the application stays loaded sets isReloading, queues
     * the intent, and leads onResume to install a new surface view.
     */
    private static void preOnCreate(Activity activity, Intent intent) {
        sActivity = activity;

        if (!OMApplication.isApplicationLoaded()) {
            OMApplication.loadApplication(activity, activity.getClass().getClassLoader(), intent);
            isReloading = false;
        }
        else {
            isReloading = true;
            sNewLaunchIntent = intent;
        }
    }

    private static void preOnResume(Activity activity) {
        // Runs before super.onResume. The pending intent is cleared after handling, so it is
        // delivered once even across repeated resumes.
        if (sNewLaunchIntent != null) {
            OMApplication.handleIntent(sNewLaunchIntent, true);
            sNewLaunchIntent = null;
        }

        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).setFocusedWindow(activity);
        }
    }

    /**
     * The read, the increment and the insert happen under one lock, so concurrent callers get
     * distinct codes, each with its own handler.
     */
    private static int registerForActivityResult(ActivityIntentResultHandler handler) {
        int requestCode;
        synchronized(sActivityIntentLock) {
            requestCode = sNextActivityIntentRequestCode;
            ++sNextActivityIntentRequestCode;
            sActivityIntentResultHandlers.put(requestCode, handler);
        }
        return requestCode;
    }

    /**
     * Translates between the two code spaces. For example, native code 7 may be registered as Java
     * code 3, and when the result for 3 arrives, nativeOnActivityResult receives 7 along with the
     * result code and data.
     */
    public static void startActivityForResult(final Intent intent, final int nativeRequestCode) {
        ActivityIntentResultHandler handler = new ActivityIntentResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                nativeOnActivityResult(resultCode, data, nativeRequestCode);
            }
        };

        startActivityForResult(handler, intent);
    }

    public static void startActivityForResult(ActivityIntentResultHandler handler, Intent intent) {
        // Requests need a live activity: there is none before the first preOnCreate or after the
        // current activity is destroyed.
        if(sActivity == null) {
            throw new IllegalStateException("Can not start activity-intent, as we are not launched with an activity");
        }

        // The handler is registered before the activity starts, so the result callback always
        // finds it in the table.
        int requestCode = registerForActivityResult(handler);
        sActivity.startActivityForResult(intent, requestCode);
    }

    private static void touchFileInCacheDir(String fileName, Activity activity) {
        // Creates the marker file in the cache dir if missing and updates its timestamp.
        try {
            File file = new File(activity.getCacheDir(), fileName);
            file.createNewFile();
            file.setLastModified(System.currentTimeMillis());
        }
        catch (IOException exc) {
            // The error is logged and swallowed, so the lifecycle callback that asked for the
            // marker still completes.
            Log.e("jalsator", "IOException", exc);
        }
    }

    /**
     * A private constructor, because every member is static and the class is never instantiated.
     */
    private OMActivityLifecycleHandler() {
    }

    static {
        // Runs before the first static call into this class, so the map is complete when
        // onLifecycleEvent is first reached.
        sHandlerMap = new HashMap<String, LifecycleEventHandler>();
        isReloading = false;
        // Shared by every event that needs no work. Its null return makes OMActivity continue
        // normally, including calling the superclass.
        LifecycleEventHandler doNothingHandler = new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                return null;
            }
        };

        sHandlerMap.put("preOnCreate", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // args[0] is the activity's getIntent() result, which OMActivity sends with
                // preOnCreate.
                preOnCreate(activity, (Intent)args[0]);
                return null;
            }
        });

        sHandlerMap.put("onCreate", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onCreate(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnPostCreate", doNothingHandler);
        sHandlerMap.put("onPostCreate", doNothingHandler);

        sHandlerMap.put("preOnDestroy", doNothingHandler);
        sHandlerMap.put("onDestroy", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onDestroy(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnResume", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                preOnResume(activity);
                return null;
            }
        });

        sHandlerMap.put("onResume", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onResume(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnPostResume", doNothingHandler);
        sHandlerMap.put("onPostResume", doNothingHandler);

        sHandlerMap.put("preOnPause", doNothingHandler);
        sHandlerMap.put("onPause", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onPause(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnGlobalLayout", doNothingHandler);
        sHandlerMap.put("onGlobalLayout", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onGlobalLayout(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnBackPressed", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // The true result is autoboxed to Boolean.TRUE, the only value that makes
                // OMActivity skip super.onBackPressed.
                return preOnBackPressed(activity);
            }
        });
        sHandlerMap.put("onBackPressed", doNothingHandler);

        sHandlerMap.put("preOnLowMemory", doNothingHandler);
        sHandlerMap.put("onLowMemory", doNothingHandler);

        sHandlerMap.put("preOnTrimMemory", doNothingHandler);
        sHandlerMap.put("onTrimMemory", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // args[0] is the boxed trim level; the pre event carries no arguments and needs
                // none.
                OMActivityLifecycleHandler.onTrimMemory(activity, (Integer)args[0]);
                return null;
            }
        });

        sHandlerMap.put("preOnRestart", doNothingHandler);
        sHandlerMap.put("onRestart", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onRestart(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnStart", doNothingHandler);
        sHandlerMap.put("onStart", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onStart(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnStop", doNothingHandler);
        sHandlerMap.put("onStop", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onStop(activity);
                return null;
            }
        });

        sHandlerMap.put("preOnActivityResult", doNothingHandler);
        sHandlerMap.put("onActivityResult", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // The arguments arrive in the order OMActivity packs them: request code, result
                // code, intent. The request code selects the registered handler.
                onActivityResult(activity, (Integer)args[0], (Integer)args[1], (Intent)args[2]);
                return null;
            }
        });
        
        sHandlerMap.put("onRequestPermissionsResult", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // OMActivity passes the permissions and grant arrays unchanged inside the argument
                // array, so the casts recover the same arrays.
                onRequestPermissionsResult(activity, (Integer)args[0], (String[])args[1], (int[])args[2]);
                return null;
            }
        });
        
        sHandlerMap.put("preOnNewIntent", doNothingHandler);
        sHandlerMap.put("onNewIntent", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                OMActivityLifecycleHandler.onNewIntent(activity, (Intent)args[0]);
                return null;
            }
        });

        sHandlerMap.put("preOnRestoreInstanceState", doNothingHandler);
        sHandlerMap.put("onRestoreInstanceState", doNothingHandler);

        sHandlerMap.put("preOnSaveInstanceState", doNothingHandler);
        sHandlerMap.put("onSaveInstanceState", doNothingHandler);

        sHandlerMap.put("preDispatchTouchEvent", doNothingHandler);
        sHandlerMap.put("dispatchTouchEvent", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // The result is returned rather than dropped so that OMActivity can use it instead
                // of the superclass's handled flag. The same holds for the other four dispatch
                // entries below.
                return dispatchTouchEvent(activity, (MotionEvent)args[0], (Boolean)args[1]);
            }
        });

        sHandlerMap.put("preDispatchGenericMotionEvent", doNothingHandler);
        sHandlerMap.put("dispatchGenericMotionEvent", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                return dispatchGenericMotionEvent(activity, (MotionEvent)args[0], (Boolean)args[1]);
            }
        });

        sHandlerMap.put("preDispatchTrackballEvent", doNothingHandler);
        sHandlerMap.put("dispatchTrackballEvent", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                return dispatchTrackballEvent(activity, (MotionEvent)args[0], (Boolean)args[1]);
            }
        });

        sHandlerMap.put("preDispatchKeyEvent", doNothingHandler);
        sHandlerMap.put("dispatchKeyEvent", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                return dispatchKeyEvent(activity, (KeyEvent)args[0], (Boolean)args[1]);
            }
        });

        sHandlerMap.put("preDispatchKeyShortcutEvent", doNothingHandler);
        sHandlerMap.put("dispatchKeyShortcutEvent", new LifecycleEventHandler() {
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                return dispatchKeyShortcutEvent(activity, (KeyEvent)args[0], (Boolean)args[1]);
            }
        });
    }
}
