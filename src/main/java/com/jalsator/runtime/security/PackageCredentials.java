package com.jalsator.runtime.security;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalsator.runtime.security.types.SecException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access groups: a group is a package name, and a package may use the groups of the installed
 * packages signed as it is. Each installed package has credentials, a number that is never given
 * twice, kept with its signatures in a table of their own so that they outlive the service. A signed
 * group is "<package>-<number>": a package removed, or installed again under the same name with
 * other signatures, gets a new number, so the items stored under the old one are out of reach.
 */
public class PackageCredentials {
    private static final String TABLE = "Credentials";

    private static final class MySqliteDBHelper extends SQLiteOpenHelper {
        MySqliteDBHelper(Context context) {
            // Version 1. onUpgrade is empty, so raising the version changes nothing in the schema.
            super(context, "android_sec_credentials.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT: the number of deleted credentials is never given again.
            db.execSQL("CREATE TABLE " + TABLE + "(_ID INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT NOT NULL UNIQUE, signatures TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final PackageManager mPackageManager;
    private final MySqliteDBHelper mHelper;

    public PackageCredentials(Context context) {
        mPackageManager = context.getPackageManager();
        mHelper = new MySqliteDBHelper(context);
    }

    /** The package's signatures as one string, the same for the same set; "" for none. */
    private static String signaturesOf(PackageInfo info) {
        // A package without signatures gives "", which keeps the signatures column, declared NOT
        // NULL, filled.
        if (info.signatures == null) {
            return "";
        }
        String[] signatures = new String[info.signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            // Sorting makes the string independent of the order the signatures are listed in. For
            // example, {B, A} and {A, B} both give "A,B".
            signatures[i] = info.signatures[i].toCharsString();
        }
        Arrays.sort(signatures);
        return TextUtils.join(",", signatures);
    }

    /** Credentials of every known package: package name to {number, signatures}. */
    private Map<String, String[]> readAll() {
        Map<String, String[]> all = new HashMap<String, String[]>();
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] {"package", "_ID", "signatures"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // value[0] is the number as a string; value[1] is the signatures.
                all.put(c.getString(0), new String[] {c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        return all;
    }

    private String[] read(String packageName) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] {"_ID", "signatures"}, "package=?", new String[] {packageName}, null, null, null);
        try {
            // There is at most one row, since package is UNIQUE.
            return c.moveToNext() ? new String[] {c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    /**
     * Gives the package new credentials unless it has them for these signatures; null signatures:
     * the package is gone, and so are its credentials.
     */
    private void store(SQLiteDatabase db, String packageName, String signatures) {
        String[] current = read(packageName);
        // With the same signatures the number is kept, so items stored under "<package>-<number>"
        // stay reachable.
        if (current != null && current[1].equals(signatures)) {
            return;
        }
        // Deleting and inserting again gives a new _ID above every one used before. For example,
        // "p" at 5 with new signatures becomes 6 or more, and the items under "p-5" are out of
        // reach.
        db.delete(TABLE, "package=?", new String[] {packageName});
        if (signatures != null) {
            ContentValues cv = new ContentValues();
            cv.put("package", packageName);
            cv.put("signatures", signatures);
            // insertOrThrow throws instead of returning -1, so inside initialize a failure rolls
            // the whole transaction back.
            db.insertOrThrow(TABLE, null, cv);
        }
    }

    /** Brings the credentials in line with the installed packages. */
    public void initialize() throws SecException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Everything runs in one transaction, so a failure leaves the table as it was.
        db.beginTransaction();
        try {
            Map<String, String[]> known = readAll();
            for (PackageInfo info : mPackageManager.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
                // Installed packages are taken out of known, so what remains afterwards are the
                // packages no longer installed.
                known.remove(info.packageName);
                store(db, info.packageName, signaturesOf(info));
            }
            for (String removed : known.keySet()) {
                store(db, removed, null);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            throw new SecException("Failed to store credentials: " + ex, SecurityResult.INTERNAL_COMPONENT);
        } finally {
            db.endTransaction();
        }
    }

    /** Follows the package's state: installed with its signatures, or gone. */
    private void refresh(String packageName) {
        String signatures;
        try {
            signatures = signaturesOf(mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES));
        } catch (PackageManager.NameNotFoundException ex) {
            signatures = null;
        }
        // A single store, which needs no transaction of its own.
        store(mHelper.getWritableDatabase(), packageName, signatures);
    }

    public void onPackageAdded(String packageName) {
        refresh(packageName);
    }

    public void onPackageReplaced(String packageName) {
        refresh(packageName);
    }

    // Android also sends this while replacing a package, which is then still installed and keeps its
    // credentials.
    public void onPackageRemoved(String packageName) {
        refresh(packageName);
    }

    /** The group signed for service's use, or null when service may not use it. */
    public String signGroupString(String service, String group) {
        String[] own = read(service);
        String[] target = read(group);
        // The service may use the group only if both packages are known and their signatures
        // match.
        if (own == null || target == null || !own[1].equals(target[1])) {
            return null;
        }
        // For example, group "com.a" with number 7 gives "com.a-7".
        return group + "-" + target[0];
    }

    /** The signed groups of the packages signed as the uid's packages. */
    public String[] getEntitlements(int uid) {
        // A shared uid can map to several packages. A null answer counts as no packages.
        String[] packages = mPackageManager.getPackagesForUid(uid);
        List<String> signatures = new ArrayList<String>();
        for (String p : packages != null ? packages : new String[0]) {
            String[] credentials = read(p);
            if (credentials != null) {
                signatures.add(credentials[1]);
            }
        }
        List<String> groups = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : readAll().entrySet()) {
            // The uid's own packages are included, since they match their own signatures.
            if (signatures.contains(e.getValue()[1])) {
                groups.add(e.getKey() + "-" + e.getValue()[0]);
            }
        }
        return groups.toArray(new String[0]);
    }
}
