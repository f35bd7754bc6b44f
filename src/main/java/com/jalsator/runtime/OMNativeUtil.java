/*
 * Gathers device and platform services for the runtime: package data paths and assets, checks for
 * and launching of view intents and settings screens, the usable display size, keep-screen-on and
 * vibration. The constructor caches the application context plus the vibrator and window manager
 * services, and later calls reuse them. Calls that start activities or touch views go through the
 * activity that OMActivityLifecycleHandler reports as current. View work must happen on the main
 * thread: getCustomView checks for it and setKeepScreenOn posts itself there. setupCustomView
 * finds or attaches one tagged OMCustomView, so repeated calls share a single view.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

public class OMNativeUtil {
    private static final boolean DEBUG_PRINTOUT = false;

    /**
     * Vibration length in milliseconds, used by each vibrate() call: 400 ms.
     */
    private static long VIBRATION_MS = 400;

    private Context mContext;
    private Vibrator mVibrator;
    private WindowManager mWindowManager;

    /**
     * Looks up the system services once so later calls reuse them instead of fetching them again.
     */
    OMNativeUtil() {
        mContext = OMApplication.getApplicationContext();
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Searches the decor view for the tag first, so repeated calls reuse the same OMCustomView
     * instead of stacking new ones. A new view is added to the content frame only when none
     * carries the tag. It changes the view hierarchy, so it must run on the UI thread.
     */
    private OMCustomView setupCustomView(Activity activity) {
        OMCustomView view = (OMCustomView) activity.getWindow().getDecorView().findViewWithTag("com.jalsator.osmetaview");
        if (view == null) {
            view = new OMCustomView(activity);
            view.setTag("com.jalsator.osmetaview");
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            contentView.addView(view);
        }

        return view;
    }

    /**
     * Returns true only when at least one activity resolves ACTION_VIEW for the parsed URI under
     * MATCH_DEFAULT_ONLY. A null url gives false without querying the package manager.
     */
    public boolean canOpenURL(String url) {
        if (url != null) {
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            return resolveInfo.size() > 0;
        } else {
            return false;
        }
    }

    /**
     * Returns the package's dataDir, or null when the package manager does not know the name.
     */
    public String dataPathForPackageKey(String packageName) {
        String dataPath = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai = pm.getPackageInfo(packageName, 0).applicationInfo;
            dataPath = ai.dataDir;
        } catch (NameNotFoundException ex) {
            // Unknown package: report no data path
        }

        return dataPath;
    }

    /**
     * Returns the asset manager from the named package's resources, so another installed package's
     * assets can be read. Unknown names give null.
     */
    public AssetManager getAssetManager(String packageName) {
        AssetManager assetManager = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            Resources resources = pm.getResourcesForApplication(packageName);
            assetManager = resources.getAssets();
        } catch (NameNotFoundException ex) {
            // Unknown package: report no asset manager
        }
        return assetManager;
    }

    public OMCustomView getCustomView() {
        // Compares the main-thread handler's looper with the caller's looper, so any other thread
        // gets an exception instead of touching views.
        if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("getCustomView must be called on the main thread");
        }
        Activity activity = OMActivityLifecycleHandler.getActivity();
        return setupCustomView(activity);
    }

    /**
     * Starts from the full physical resolution, then takes the space used by system decorations
     * off the longer side.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mWindowManager.getDefaultDisplay();

        // Use the full screen resolution rather than the metrics from
        // getMetrics(), which depend on whether system navigation elements
        // are currently shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);

            // Before API 17 there is no getRealMetrics, so the raw size is read through
            // reflection. If either lookup or invoke fails, the values from getMetrics stay in
            // place, as the log reports.
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                metrics.widthPixels = (Integer) getRawWidth.invoke(display);
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                metrics.heightPixels = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                Log.e("jalsator", "Unable to determine raw display size, assuming " +
                        metrics.widthPixels + "x" + metrics.heightPixels, e);
            }
        }


        // Subtract any navigation/chrome/status elements.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Point currentSizeRangeMin = new Point();
            Point currentSizeRangeMax = new Point();
            // Fills min and max with the smallest and largest app sizes the display currently
            // allows across orientations.
            display.getCurrentSizeRange(currentSizeRangeMin, currentSizeRangeMax);

            int largestDimension = Math.max(metrics.heightPixels, metrics.widthPixels);
            int smallestDimension = Math.min(metrics.heightPixels, metrics.widthPixels);

            // Example: a portrait 1080x1920 display with max.x 1794, max.y 1776 and min.y 1080
            // gives an excess of 1920−1794=126. That is raised to (1920−1776)−(1080−1080)=144, and
            // the height drops to 1776. When the excess is 0 or less, nothing is subtracted.
            int excessHeight = largestDimension - currentSizeRangeMax.x;
            if (excessHeight > 0) {
                excessHeight = Math.max(excessHeight, (largestDimension - currentSizeRangeMax.y) - (smallestDimension - currentSizeRangeMin.y));
                if (metrics.heightPixels > metrics.widthPixels) {
                    metrics.heightPixels -= excessHeight;
                } else {
                    metrics.widthPixels -= excessHeight;
                }
            }
        }

        Log.d("jalsator", "final metrics = " + metrics);
        return metrics;
    }

    /**
     * Returns the default display's Surface rotation constant.
     */
    int getRotation() {
        Display display = mWindowManager.getDefaultDisplay();
        return display.getRotation();
    }

    public boolean hasBundledRuntime() {
        String runtimePkgName = OMApplication.getRuntimePackageName();
        String appPkgName = OMApplication.getApplicationPackageName();
        // True when the runtime and the app share one package name, meaning the runtime ships
        // inside this app.
        return runtimePkgName.equals(appPkgName);
    }

    /**
     * Opens the details screen for this app's own package through a "package:" URI. It returns
     * false only when no activity handles the intent; other exceptions propagate.
     */
    public boolean openAppSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + OMApplication.getApplicationPackageName()));

        boolean result = false;
        try {
            OMActivityLifecycleHandler.getActivity().startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Same pattern for the general settings screen: true when the activity starts, false when
     * nothing handles the intent.
     */
    public boolean openSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        boolean result = false;
        try {
            OMActivityLifecycleHandler.getActivity().startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Unlike canOpenURL, this tries the launch directly and treats ActivityNotFoundException as
     * failure. A null url returns false without starting anything.
     */
    public boolean openURL(String url) {
        boolean result = false;
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                OMActivityLifecycleHandler.getActivity().startActivity(intent);
                result = true;
            } catch (ActivityNotFoundException e) {
                result = false;
            }
        }

        return result;
    }

    public void setKeepScreenOn(final boolean value) {
        // The activity is captured on the calling thread, while the view change is posted to the
        // UI thread. The method can therefore return before the flag takes effect, unless it is
        // already on the UI thread, where runOnUiThread runs at once.
        final Activity activity = OMActivityLifecycleHandler.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OMCustomView customView = setupCustomView(activity);
                customView.setKeepScreenOn(value);
            }
        });
    }

    /**
     * Divides by zero and wraps the ArithmeticException, so the caller receives an
     * IllegalStateException with the message "Test exception" and the arithmetic error as its
     * cause.
     */
    public void throwTestException() {
        try {
            @SuppressWarnings("unused")
            int n = 0;
            int i = 10 / n;
        } catch (ArithmeticException e) {
            throw new IllegalStateException("Test exception", e);
        }
    }

    // Make a device vibrate
    void vibrate() {
        // Does nothing when no vibrator service was returned.
        if(mVibrator != null) {
            mVibrator.vibrate(VIBRATION_MS);
        }
    }
}
