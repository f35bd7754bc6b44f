package com.jalsator.runtime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jalsator.runtime.security.ISecService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class for accessing information about an jalsator Application
 * that might happen across several Activities.
 */
public class OMApplication {
  private static final boolean DEBUG = false;
  private static final String META_DATA_LIBRARY_KEY =
      "com.jalsator.app.library";
  private static final String META_DATA_EXTRA_LIBRARIES_KEY =
       "com.jalsator.app.library.extra";
  private static final String sSecServiceClassName =
      "com.jalsator.runtime.security.SecService";
  private static final String MINIMUM_LIBRARY_WITHOUT_RUNTIME =
     "System_jalsator";

  /**
   * Chooses how much loadApplication loads. ENABLE_RUNTIME loads the full runtime list plus the
   * app's extra libraries. DISABLE_RUNTIME stops right after MINIMUM_LIBRARY_WITHOUT_RUNTIME has
   * been loaded.
   */
  public enum ApplicationLoadingOption {
    ENABLE_RUNTIME,
    DISABLE_RUNTIME,
  }
  private static Context sAppContext;  // application context
  private static Intent sLaunchIntent; // launch intent
  private static String sAppPackageName; // application package name
  private static String sRuntimePackageName;  // jalsator Runtime package name
  private static String sRuntimePath;  // jalsator Runtime path
  private static String sApplicationLibraryName; // the name of the APK .so
  private static Object sClassLoader; // the OMClassLoader
  private static ClassLoader sDexClassLoader;  // The Dex class loader
  private static Method sClassLoaderPathForPackageKeyMethod;
  private static Method sClassLoaderForNameMethod;
  private static PackageManager sPackageManager;
  private static boolean sInitialized = false;
  private static Handler sMainThreadHandler;
  private static AssetFileDescriptor sObjCSelectorFileDescriptor;
  private static boolean sLoaded = false;
  private static boolean sUseFaultyLib;

  // security service related vars
  private static volatile ISecService sSecService;
  /**
   * A connected service is handed to OMSecServiceHelper. A disconnect clears both the helper and
   * sSecService.
   */
  private static ServiceConnection sServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ISecService secService = ISecService.Stub.asInterface(service);
      if (secService == null) {
        // asInterface yields null for a null binder. That is treated as fatal rather than leaving
        // the helper unset.
        throw new IllegalStateException("can't aquire security service connection");
      }
      OMSecServiceHelper.set(secService);
    }

    public void onServiceDisconnected(ComponentName className) { sSecService = null; OMSecServiceHelper.set(null); }
  };

  /**
   * Internal method for handling background launches.
   */
  private native static void _handleBackgroundLaunch();
 /**
   * Internal method for handling intents.
   */
  private native static void _handleIntent(Intent intent, boolean copyNSUDLaunchData);

  /**
   * Returns the installed APK path, or null when the package is not installed.
   */
  private static String apkPathForPackage(String packageName) {
    String apkPath = null;
    try {
      apkPath = sPackageManager.getApplicationInfo(packageName, 0).sourceDir;
    } catch (NameNotFoundException e) {
    }
    return apkPath;
  }

  /**
   * Splits the metadata value on ';', so "a;b" gives {"a", "b"}. Never returns null: a missing key
   * or package gives an empty array.
   */
  private static String[] extraLibraries() {
    String[] extraLibraries;
    try {
      Bundle metaData = getMetaData();
      String librariesString = metaData != null ? metaData.getString(META_DATA_EXTRA_LIBRARIES_KEY) : null;
      if (librariesString != null) {
        extraLibraries = librariesString.split(";");
      } else {
        extraLibraries = new String[0];
      }
    } catch (NameNotFoundException e) {
      Log.e("jalsator", "Unable to find package.", e);
      extraLibraries = new String[0];
    }
    return extraLibraries;
  }

  private native static void faultyLoad(
      String libraryDir, String apkFilePath, String libraryName, boolean faultyLoadFlag);

  /**
   * Returns the corresponding Java Class object for the given fully-qualified
   * path, or null if not found.
   */
  public static Class forName(String path) {
    Class result = null;
    try {
      // Any failure gives null, including a null method when init could not find it.
      result = (Class) sClassLoaderForNameMethod.invoke(sClassLoader, path);
    } catch (Exception e) {
    }
    return result;
  }

  public static Activity getApplicationActivity() {
    return OMActivityLifecycleHandler.getActivity();
  }

  /**
   * Returns the corresponding Java Class object for the given fully-qualified
   * path, or null if not found.
   */
  public static Class getApplicationClass(String path) {
    Class applicationClass = null;
    try {
      // Resolves through the loader that defined OMClassLoader and initializes the class.
      applicationClass = Class.forName(path, true,
      sClassLoader.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      Log.e("jalsator", path + " not found. Was the app compiled against an old SDK?");
    }
    return applicationClass;
  }

  /**
   * Gets the current application context.
   *
   * @return Context for this jalsator application.
   */
  public static Context getApplicationContext() {
    return sAppContext;
  }

  /**
   * Gets the application info.
   * @return the application info
   */
  public static ApplicationInfo getApplicationInfo() {
    ApplicationInfo appInfo = null;
    try {
      // GET_META_DATA is what makes applicationInfo.metaData filled in for getMetaData.
      int flags = PackageManager.GET_META_DATA;
      appInfo = sPackageManager.getApplicationInfo(sAppPackageName, flags);
    } catch (NameNotFoundException e) {
    }
    return appInfo;
  }

  /**
   * Gets the native library directory that contains the jalsator application
   * library.
   *
   * @return the native library directory that contains the jalsator
   * application library.  Null if the application library directory cannot be
   * found.
   */
  public static String getApplicationLibraryDirectory() {
    // Prefers the installed nativeLibraryDir, then the OBB-extracted folder for CPU_ABI, then
    // CPU_ABI2. Returns null if none has the library.
    String result = null;
    try {
      ApplicationInfo appInfo = sPackageManager.getApplicationInfo(sAppPackageName,
          PackageManager.GET_META_DATA);
      result = appInfo.nativeLibraryDir;
      // If metadata lacks the library name, getApplicationLibraryName throws a RuntimeException,
      // which this catch does not handle.
      if (!testNativeLibraryDir(result)) {
        // The library isn't present in the app; look in the OBB directory.
        File libDir = new File(getObbLibDir(), Build.CPU_ABI);
        if (libDir.exists()) {
          result = libDir.toString();
        } else {
          libDir = new File(getObbLibDir(), Build.CPU_ABI2);
          if (libDir.exists()) {
            result = libDir.toString();
          } else {
            result = null;
          }
        }
      }
    } catch (NameNotFoundException e) {
      Log.e("jalsator", "Unable to find package: " + sAppPackageName);
    }
    return result;
  }

  /**
   * Returns the shared library name for the jalsator application.
   *
   * @return shared library name for the jalsator application
   */
  public static String getApplicationLibraryName() {
    // Only a non-null name is reused, so a missing key repeats the lookup each call.
    if (sApplicationLibraryName != null) {
       return sApplicationLibraryName;
    }
    try {
      // The result is discarded. The call only turns a missing package into the exception below.
      sPackageManager.getApplicationInfo(sAppPackageName, PackageManager.GET_META_DATA);
      Bundle metaData = getMetaData();
      if (metaData != null) {
        sApplicationLibraryName = metaData.getString(META_DATA_LIBRARY_KEY);
        return sApplicationLibraryName;
      } else {
        throw new RuntimeException("Missing metadata.");
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to determine application library.", e);
    }
  }

  /**
   * Returns the full path of the jalsator application library.
   *
   * @return the full path of the jalsator application library
   */
  public static String getApplicationLibraryPath() {
    // There is no null check, so a missing directory yields "null/<name>".
    return getApplicationLibraryDirectory() + "/" + getApplicationLibraryName();
  }

  /**
   * Returns the package name for the jalsator application.
   *
   * @return Package name for the jalsator application.
   */
  public static String getApplicationPackageName() {
    return sAppPackageName;
  }

  /**
   *
   * @return A list of environment variable values used by the application's main.
   */
  public static String[] getBundleEnvironmentVars() {
    Vector<String> environmentVariables = new Vector<String>();
    // Create the JALSATOR_SELECTOR_HASH value
    AssetFileDescriptor objCFd = sObjCSelectorFileDescriptor;
    if (objCFd != null) {
      ParcelFileDescriptor parcelFd = objCFd.getParcelFileDescriptor();
      // JALSATOR_SELECTOR_HASH holds the descriptor, start offset and length of the selector table
      StringBuilder builder = new StringBuilder();
      // With fd 42, offset 1024 and length 4096 this gives "JALSATOR_SELECTOR_HASH=42/1024/4096".
      // The descriptor stays valid because the AssetFileDescriptor is held open in a static.
      builder.append("JALSATOR_SELECTOR_HASH=").
              append(parcelFd.getFd()).
              append("/").
              append(objCFd.getStartOffset()).
              append("/").
              append(objCFd.getLength());
      environmentVariables.add(builder.toString());
      environmentVariables.add(
              "JALSATOR_SELECTOR_CACHE_DIR=" + sAppContext.getCacheDir());
    }
    // Look for env values in the launch intent
    Intent launchIntent = sLaunchIntent;
    if (launchIntent != null) {
      Bundle extras = launchIntent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          // Each such extra must already be a whole "NAME=value" string. The key itself is not
          // used.
          if (key.startsWith("env")) {
            environmentVariables.add(extras.getString(key));
          }
        }
      }
    }
    return environmentVariables.toArray(new String[environmentVariables.size()]);
  }

  /**
   * Retrieves the launch intent used to start the application.
   *
   * @return Launch intent used to start the application.
   */
  public static Intent getLaunchIntent() {
    return sLaunchIntent;
  }

  private static File getMainObbPath() {
    Context context = sAppContext;
    String packageName = context.getPackageName();
    // For version 12 of package pkg this gives <external storage>/Android/obb/pkg/main.12.pkg.obb.
    String filename = "main." + getApkVersion() + "." + packageName + ".obb";
    File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
    return new File(obbDir, filename);
  }

  /**
   * Gets a handler that manages messages for the application's main thread, i.e. the UI thread.
   *
   * @return A handler that manages messages for the application's main thread, i.e. the UI thread.
   */
  public static Handler getMainThreadHandler() {
    return sMainThreadHandler;
  }

  /**
   * Application metadata is read first, then OMActivity's. NameNotFoundException is thrown only
   * when that activity is not declared.
   */
  private static Bundle getMetaData() throws NameNotFoundException {
    ApplicationInfo applicationInfo = getApplicationInfo();
    Bundle metaData = (applicationInfo != null && applicationInfo.metaData != null) ?
        applicationInfo.metaData : null;
    if (metaData == null) {
      ComponentName cn = new ComponentName(sAppPackageName, "com.jalsator.runtime.OMActivity");
      ActivityInfo activityInfo = sPackageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
      metaData = (activityInfo != null && activityInfo.metaData != null) ?
          activityInfo.metaData : null;
    }
    return metaData;
  }

  /**
   * Children are deleted before their parent, since File.delete fails on a non-empty directory. A
   * missing file is a no-op.
   */
  private static void deleteRecursively(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    file.delete();
  }

  /**
   * Extracts the lib/ entries of the main OBB into files/obb/lib-<versionCode> after checking the
   * OBB's SHA-1 against the asset main.sha1. An existing versioned folder is returned without
   * rechecking. A new versionCode gives a new folder name, so extraction runs again.
   */
  private static File getObbLibDir() {
    File result = null;

    File obbDir = new File(sAppContext.getFilesDir(), "obb");
    String versionedDirName = "lib-" + getApkVersion();
    File versionedDir = new File(obbDir, versionedDirName);
    if (!versionedDir.exists()) {
      File obbFile = getMainObbPath();
      if (obbFile.exists()) {
        try {
          // Entries go to a ".tmp" sibling that is renamed only after the digest matches.
          File tmpDir = new File(obbDir, versionedDirName + ".tmp");
          // What an earlier, rejected extraction left there must not reach the verified folder.
          deleteRecursively(tmpDir);
          FileInputStream fis = new FileInputStream(obbFile);
          MessageDigest md = MessageDigest.getInstance("SHA1");
          // The digest covers every byte the zip reader pulls through, so the whole file must pass
          // through it.
          DigestInputStream dis = new DigestInputStream(new BufferedInputStream(fis), md);
          ZipInputStream zis = new ZipInputStream(dis);
          ZipEntry ze;
          byte[] buffer = new byte[4096];
          while ((ze = zis.getNextEntry()) != null) {
            if (ze.isDirectory()) {
              continue;
            }
            String name = ze.getName();
            if (!name.startsWith("lib/")) {
              Log.w("jalsator", "skipping non-library file: " + name);
              continue;
            }
            // Stripping "lib/" puts "lib/armeabi-v7a/libx.so" at <tmp>/armeabi-v7a/libx.so, the
            // per-ABI layout getApplicationLibraryDirectory looks up.
            File f = new File(tmpDir, name.substring(4));
            // Entries must not escape the extraction directory
            if (!f.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
              Log.w("jalsator", "skipping entry outside library directory: " + name);
              continue;
            }

            File parent = f.getParentFile();
            parent.mkdirs();
            FileOutputStream fos = new FileOutputStream(f);

            int count;
            // Here -1 marks the end of the current entry, not of the file.
            while ((count = zis.read(buffer)) != -1) {
              fos.write(buffer, 0, count);
            }
            fos.close();
          }

          // We need to read out the rest of the file into dev/null to ensure the SHA-1 is
          // calculated properly.
          while (dis.read(buffer) > 0);

          dis.close();
          zis.close();

          byte[] digest = md.digest();
          AssetManager assets = sAppContext.getAssets();
          InputStream is = assets.open("main.sha1");
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          // Reads hex text two digits per byte, so "a1f0" gives {0xa1, 0xf0}. Reading stops at the
          // first non-hex character, such as a newline.
          int firstDigit = 0;
          int secondDigit = 0;
          boolean gotSecondDigit = false;
          while ((firstDigit = is.read()) != -1) {
            firstDigit = Character.digit(firstDigit, 16);
            if (firstDigit != -1) {
              secondDigit = (secondDigit << 4) | firstDigit;
              if (gotSecondDigit) {
                bos.write(secondDigit);
                secondDigit = 0;
                gotSecondDigit = false;
              } else {
                gotSecondDigit = true;
              }
            } else {
              break;
            }
          }
          is.close();
          byte[] assetsDigest = bos.toByteArray();
          // Any mismatch, including a different length, throws and leaves result null.
          if (!MessageDigest.isEqual(digest, assetsDigest)) {
            throw new Exception("digests are not equal");
          }
          tmpDir.renameTo(versionedDir);
          result = versionedDir;
        } catch (Exception e) {
          // On any failure the caller sees null, meaning no library directory.
          Log.e("jalsator", "Problem processing " + obbFile, e);
        }
      } else {
        Log.e("jalsator", obbFile.toString() + " does not exist");
      }
    } else {
      result = versionedDir;
    }
    return result;
  }

  /**
   * Gets the class loader for the shared runtime library that is used to load
   * the application's shared library.
   *
   * @return the class loader for the shared runtime library that is used to
   * load the application's shared library.
   */
  public static ClassLoader getRuntimeClassLoader() {
    return sDexClassLoader;
  }

  /**
   * Gets the package name of the library that loads the application.
   *
   * @return the package name of the library that loads the application
   */
  public static String getRuntimePackageName() {
    return sRuntimePackageName;
  }

  /**
   * Returns the path of the library that loads the application.
   *
   * @return the path of the library that loads the application
   */
  public static String getRuntimePath() {
    return sRuntimePath;
  }

  /**
   * Handle a background launch.
   */
  public static void handleBackgroundLaunch() {
    _handleBackgroundLaunch();
  }

  /**
   * Handle an intent.
   */
  public static void handleIntent(Intent intent, boolean copyNSUDLaunchData) {
    // Intent does not override equals, so only the very object stored as the launch intent is
    // skipped. That intent is exposed through getLaunchIntent instead.
    if (!intent.equals(sLaunchIntent)) {
      _handleIntent(intent, copyNSUDLaunchData);
    } else {
      Log.e("jalsator", "Trying to handle launch intent; this shouldn't happen! Intent: " + intent);
    }
  }

  /**
   * Initializes the application context.
   */
  public static void init(Context context, ClassLoader classLoader) {
    // sInitialized is set before any work, so a later call never retries even when a step below
    // fails.
    synchronized (OMApplication.class) {
      if (sInitialized) {
        return;
      }
      sInitialized = true;
      sAppContext = context.getApplicationContext();
      sPackageManager = sAppContext.getPackageManager();
      sAppPackageName = sAppContext.getPackageName();
      // runOnMainThread depends on this handler, so it must be created before any caller uses it.
      sMainThreadHandler = new Handler(Looper.getMainLooper());

      // OMClassLoader must be the class seen by the given loader, hence reflection. On failure
      // these fields stay null, and forName and pathForPackageKey then return null.
      try {
        // Load the OMClassLoader as class loaded by the application's classloader.
        Class<?> omClassLoaderClass =
            Class.forName("com.jalsator.runtime.OMClassLoader", true, classLoader);
        // Create an OMClassLoader for handling class loading for an application.
        sClassLoader =
            omClassLoaderClass.getConstructor(Context.class).newInstance(sAppContext);
        sClassLoaderForNameMethod =
            omClassLoaderClass.getMethod("forName", new Class[]{String.class});
        sClassLoaderPathForPackageKeyMethod =
            omClassLoaderClass.getMethod(
                "pathForPackageKey", new Class[]{String.class});

        // Some interesting runtime information we want to keep track
        // of.
        sRuntimePath =
            (String) omClassLoaderClass.getMethod("getRuntimePath").invoke(sClassLoader);
        sRuntimePackageName =
            (String) omClassLoaderClass.getMethod("getRuntimePackageName").invoke(sClassLoader);
        Field classLoaderField = omClassLoaderClass.getField("sClassLoader");
        // sClassLoader is a static field, read with a null receiver.
        sDexClassLoader = (ClassLoader) classLoaderField.get(null);
      } catch (Exception e) {
        Log.e("jalsator", "Could not get required class loader methods / values", e);
      }
      try {
        // Kept open for the life of the process, because its descriptor number is passed to native
        // code by getBundleEnvironmentVars.
        sObjCSelectorFileDescriptor = sAppContext.getAssets().openFd("objc_selector_table");
      } catch (Exception e) {
        Log.e("jalsator", "Couldn't open objc_selector_table: " + e);
      }

      // attempt to bind to security service from this uid first
      Intent serviceIntent = new Intent();
      serviceIntent.setComponent(new ComponentName(sAppPackageName, sSecServiceClassName));
      // bindService returns false when the component cannot be found or bound. If both attempts
      // fail, this throws, and init is already marked done.
      if (!sAppContext.bindService(serviceIntent, sServiceConnection, Context.BIND_AUTO_CREATE)) {
        // falling back to system apk sec service if aliased one is not available
        serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.jalsator.runtime", sSecServiceClassName));
        Log.d("jalsator", "falling back to runtime sec service");
        if (!sAppContext.bindService(serviceIntent, sServiceConnection, Context.BIND_AUTO_CREATE)) {
          throw new IllegalStateException("failed to bind to jalsator security service");
        }
      }
    }
  }

  /**
   * Returns true if the application is loaded into memory
   */
  public static boolean isApplicationLoaded() {
    return sLoaded;
  }

  /**
   * Returns the path of the library for the specified runtime package.
   */
  public static String libraryPathForPackage(String packageName, String pkgPath) {
    // With pkgPath, looks in pkgPath/lib/<CPU_ABI>, then CPU_ABI2, else null. Without it, uses the
    // installed library directory, which for this app includes the OBB fallback.
    String result = null;
    if (pkgPath != null) {
      // Load up the runtime file if it exists
      result = pkgPath + "/lib/" + Build.CPU_ABI;
      if (!(new File(result).exists())) {
        // Try CPU_ABI2
        result = pkgPath + "/lib/" + Build.CPU_ABI2;
        if (!(new File(result).exists())) {
          result = null;
        }
      }
    } else {
      if (packageName.equals(sAppPackageName)) {
        result = getApplicationLibraryDirectory();
      } else {
        try {
          ApplicationInfo appInfo = sPackageManager.getApplicationInfo(packageName, 0);
          result = appInfo.nativeLibraryDir;
        } catch (NameNotFoundException e) {
          Log.e("jalsator", "Unable to find package: " + packageName);
        }
      }
    }
    return result;
  }

  /**
   * Loads the application into memory.
   */
  public static void loadApplication(Context context, ClassLoader classLoader, Intent launchIntent) {
    synchronized (OMApplication.class) {
        // Java monitors are reentrant, so the inner method taking the same lock does not deadlock.
        loadApplication(context,
                        classLoader,
                        launchIntent,
                        ApplicationLoadingOption.ENABLE_RUNTIME);
    }
  }

  /**
   * Loads the application into memory.
   * @param applicationLoadingOption - Control whether loading application with jalsator runtime or not.
   */
  public static void loadApplication(Context context,
                                     ClassLoader classLoader,
                                     Intent launchIntent,
                                     ApplicationLoadingOption applicationLoadingOption) {
    synchronized (OMApplication.class) {
      // sLoaded is set first, so a failed native load is never retried.
      if (sLoaded) {
        return;
      }
      sLoaded = true;
      sLaunchIntent = launchIntent;

      // init must come first: the runtime path and package name come from OMClassLoader.
      init(context, classLoader);

      if (applicationLoadingOption == ApplicationLoadingOption.ENABLE_RUNTIME) {
        loadRuntimeLibraryWithDependencies(getApplicationContext(), getRuntimePath(), null);
      } else {
        loadRuntimeLibraryWithDependencies(getApplicationContext(),
                                           getRuntimePath(),
                                           MINIMUM_LIBRARY_WITHOUT_RUNTIME);
      }
    }
  }

  private static void loadLibrary(
      String libraryDir, String apkFilePath, String libraryName, long packageAccessTime) {
    // On Android, "foo" maps to "libfoo.so".
    String filename = System.mapLibraryName(libraryName);
    faultyLoad(libraryDir, apkFilePath, filename, sUseFaultyLib);
  }

  private static void loadRuntimeLibraryWithDependencies(Context context, String runtimeAppPath, String lastLibrary) {
    // Load order is FaultyLib if present, unwind, bootstrap, the runtime list, then the app's
    // extras. Loading stops once lastLibrary has loaded; a null lastLibrary loads everything.
    long packageAccessTime = System.currentTimeMillis();
    String runtimeLibDir = libraryPathForPackage(sRuntimePackageName, runtimeAppPath);
    String runtimeApkFilePath = apkPathForPackage(sRuntimePackageName);
    String[] runtimeLibraries = runtimeLibraries(runtimeAppPath);
    String[] extraLibraries = extraLibraries();
    String appPath = pathForPackageKey(sAppPackageName);
    String appApkPath = apkPathForPackage(sAppPackageName);
    String appLibDir = libraryPathForPackage(sAppPackageName, appPath);

    File faultyLibraryPath =
        new File(new File(runtimeLibDir), System.mapLibraryName("FaultyLib"));
    // Whether the file exists decides the flag passed to every faultyLoad.
    if (!faultyLibraryPath.exists()) {
      Log.d("jalsator", "Disabling faulty.lib because " + faultyLibraryPath.getPath() + " is missing");
      sUseFaultyLib = false;
    } else {
      System.load(faultyLibraryPath.getPath());
      sUseFaultyLib = true;
    }

    // Before we load any of the application libraries, we need to preload the unwind library.
    System.load(runtimeLibDir + "/" + System.mapLibraryName("unwind_jalsator"));
    // and the bootstrap library
    System.load(runtimeLibDir + "/" + System.mapLibraryName("bootstrap"));
    // The runtime might not declare a manifest for us
    if (runtimeLibraries != null) {
      for (String libraryName : runtimeLibraries) {
        loadLibrary(runtimeLibDir, runtimeApkFilePath, libraryName, packageAccessTime);
        if (libraryName.equals(lastLibrary)) {
          return;
        }
      }
      // The app's extras are loaded only when the runtime list was found.
      for (String libraryName : extraLibraries) {
        loadLibrary(appLibDir, appApkPath, libraryName, packageAccessTime);
        if (libraryName.equals(lastLibrary)) {
          return;
        }
      }
    } else {
      Log.e("jalsator", "Unable to get the 'libraries' resource.");
    }
  }

  /**
   * Returns the data path for the specified package key.
   */
  public static String pathForPackageKey(String packageKey) {
    String result = null;
    try {
      result = (String) sClassLoaderPathForPackageKeyMethod.invoke(sClassLoader, packageKey);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Runs the specific Runnable on the application's main thread, i.e. the UI thread.
   */
  public static void runOnMainThread(Runnable runnable) {
    // On the main thread the runnable runs inline and is finished before this returns. Otherwise
    // it is queued. Requires init to have run.
    if (sMainThreadHandler.getLooper() == Looper.myLooper()) {
      runnable.run();
    } else {
      sMainThreadHandler.post(runnable);
    }
  }

  private static String[] runtimeLibraries(String runtimeAppPath) {
    String[] runtimeLibraries = null;
    if (runtimeAppPath != null) {
      try {
        BufferedReader br = new BufferedReader(new FileReader(runtimeAppPath + "/assets/libraries.txt"));
        try {
          String line = br.readLine();
          // Only the first line is used, split on runs of whitespace: "a b  c" gives {a, b, c}.
          runtimeLibraries = line.split("\\s+");
        } finally {
          br.close();
        }
      } catch (IOException e) {
        Log.e("jalsator", "IOException", e);
      }

    } else {
      try {
        String libraryId = "libraries";
        String packageName = sRuntimePackageName;
        // Without a path, the list is the string-array resource "libraries" of the runtime
        // package.
        Resources resources = sPackageManager.getResourcesForApplication(packageName);
        int identifier = resources.getIdentifier(libraryId, "array", packageName);
        runtimeLibraries = resources.getStringArray(identifier);
      } catch (NameNotFoundException e) {
        Log.e("jalsator", "Unable to find package: " + sRuntimePackageName);
      }
    }
    return runtimeLibraries;
  }

  /**
   * Sets Activity's contentView to a new instance of the OMSurfaceView subclass.
   */
  public static void takeSurface() {
    final Activity activity = getApplicationActivity();
    if (activity == null) {
      Log.e("jalsator", "takeSurface() called without an activity. Ignoring");
      return;
    }

    // setContentView must run on the UI thread. Clearing the window background stops it being
    // drawn beneath the surface.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        OMSurfaceView surfaceView = new OMSurfaceView(activity);
        activity.setContentView(surfaceView);
        activity.getWindow().setBackgroundDrawable(null);
      }
    });
  }

  private static boolean testNativeLibraryDir(String path) {
    return (new File(path, getApplicationLibraryName())).exists();
  }

  private static int getApkVersion() {
    // -1 when the own package cannot be found, giving names like "lib--1" and
    // "main.-1.<package>.obb".
    int result = -1;
    try {
      result = sAppContext.getPackageManager().getPackageInfo(sAppContext.getPackageName(), 0)
          .versionCode;
    } catch (NameNotFoundException e) {
    }
    return result;
  }

  /**
   * Returns the address of the main uithread requests queue.
   */
  public native static long uiMain();

  private OMApplication() {
  }
}
