/*
 * Stores keychain-style items as rows of one SQLite table and runs insert, query, update and
 * delete over them, each driven by a map of named parameters and an array of attributes allowed
 * for the item's class. Each operation reads the class from the map, validates the given values
 * against the allowed attributes, and builds a condition with appendAttributeMatchers that limits
 * rows to that class and to the caller's access groups, optionally narrowed to a list of row ids.
 * Callers get a connection from openConnection and pass it into each operation. Results come back
 * as SecurityResult codes, while query can also return one entry or a list of entries built by
 * buildEntryFromCursor.
 */
package com.jalsator.runtime.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalsator.runtime.security.types.SecDate;
import com.jalsator.runtime.security.types.SecException;
import com.jalsator.runtime.security.types.SecRefHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecDatabase {
    private static final String TAG = "jalsator/OMSecDB";

    private MySqliteDBHelper mHelper;

    private static final class MySqliteDBHelper extends SQLiteOpenHelper {
        private static final String NAME = "android_sec_keychain.db";
        private static final int VERSION = 1;

        public MySqliteDBHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        private static void createItemsTable(SQLiteDatabase db) {
            // Besides _ID, five columns are NOT NULL; insert sets class, owner and both dates
            // itself, while the access group reaches cv only through the bound attributes, and
            // db.insert returns -1 if it is absent.
            db.execSQL("CREATE TABLE SecItems(_ID INTEGER PRIMARY KEY AUTOINCREMENT, attr_class TEXT NOT NULL, attr_owner TEXT NOT NULL, attr_accessgroup TEXT NOT NULL, attr_accessible TEXT, attr_creationdate INTEGER NOT NULL, attr_modificationdate INTEGER NOT NULL, attr_description TEXT, attr_comment TEXT, attr_creator INTEGER, attr_type INTEGER, attr_label TEXT, attr_isinvisible INTEGER, attr_isnegative INTEGER, attr_account TEXT, attr_service TEXT, attr_generic BLOB, attr_securitydomain TEXT, attr_server TEXT, attr_protocol TEXT, attr_authenticationtype INTEGER, attr_port INTEGER, attr_path TEXT, attr_subject BLOB, attr_issuer BLOB, attr_serialnumber BLOB, attr_subjectkeyid BLOB, attr_publickeyhash BLOB, attr_certificatetype INTEGER, attr_certificateencoding INTEGER, attr_keyclass TEXT, attr_applicationlabel TEXT, attr_ispermanent INTEGER, attr_applicationtag BLOB, attr_keytype INTEGER, attr_keysizeinbits INTEGER, attr_effectivekeysize INTEGER, attr_canencrypt INTEGER, attr_candecrypt INTEGER, attr_canderive INTEGER, attr_cansign INTEGER, attr_canverify INTEGER, attr_canwrap INTEGER, attr_canunwrap INTEGER, attr_synchronizable TEXT, attr_synchronizableany TEXT, attr_accesscontrol TEXT, data TEXT)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Table creation runs in a transaction so a failure rolls back, and the exception
                // is logged and rethrown so opening the database fails.
                db.beginTransaction();
                createItemsTable(db);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                Log.e(TAG, "Something went horribly wrong", e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Appends a condition without the WHERE keyword: attr_class equal to the class, then an
     * equality for each allowed attribute flagged isAttribute that has a non-null value in dict,
     * then attr_accessgroup IN the given groups. Values are written inline by
     * SecUtils.appendObjectToQuery, so the query needs no bind arguments. Example: class X, one
     * matching attribute and groups a and b give attr_class=X AND col=v AND attr_accessgroup IN
     * (a,b).
     */
    private void appendAttributeMatchers(final StringBuilder b,
                                         final String className,
                                         final List<SecClassAttribute> allowedAttributes,
                                         final String[] accessGroups,
                                         final Map<String, Object> dict) {

        b.append("attr_class");
        b.append('=');

        SecUtils.appendObjectToQuery(b, className);

        // Attributes without the isAttribute flag or without a value add no condition, so a search
        // giving only a class matches every row of that class in the caller's groups.
        for (SecClassAttribute attribute : allowedAttributes) {
            if (attribute.constant.isAttribute) {

                final Object value = dict.get(attribute.constant.name);
                if (value != null) {
                    b.append(" AND ");
                    b.append(SecurityTables.Items.Columns.getColumnNameForConstant(attribute.constant));
                    b.append('=');
                    SecUtils.appendObjectToQuery(b, value);
                }
            }
        }

        b.append(" AND ");
        b.append("attr_accessgroup");
        b.append(" IN (");
        // A comma is written after every group except the last, so n groups give n-1 commas; an
        // empty array gives IN ().
        for (int i = 0; i < accessGroups.length; i++) {
            SecUtils.appendObjectToQuery(b, accessGroups[i]);
            if (i != accessGroups.length - 1) {
                b.append(',');
            }
        }
        b.append(')');
    }

    /**
     * Narrows the condition to rows whose _ID is in the list; a value that is not a long[], or an
     * empty array, adds nothing and leaves the search unnarrowed by id. Example: {4, 9} appends
     * AND _ID IN (4,9).
     */
    private void appendItemListSelector(StringBuilder builder, Object matchItemListObject) {
        if (matchItemListObject.getClass() != long[].class) {
            return;
        }

        final long[] longList = (long[]) matchItemListObject;
        if (longList.length <= 0 ) {
            return;
        }
        builder.append(" AND ").append("_ID").append(" IN ").append('(');
        for (int i = 0; i < longList.length; i++) {
            SecUtils.appendObjectToQuery(builder, longList[i]);
            if (i != longList.length - 1) {
                builder.append(",");
            }
        }
        builder.append(')');
    }

    /**
     * Copies one attribute's value into cv under its column name, choosing the ContentValues
     * overload from the attribute's declared class, and stores a SecDate as its value field. A
     * missing value leaves the column out of cv, so update keeps the stored value and insert
     * leaves it NULL. A value of another runtime type would throw ClassCastException, so insert
     * and update validate before binding.
     */
    private void bindAttribute(final ContentValues cv,
                               final SecClassAttribute attr,
                               final Map<String, Object> dictionary) throws SecException {

        final String columnNameForAttr = SecurityTables.Items.Columns.getColumnNameForConstant(attr.constant);
        final Object value = dictionary.get(attr.constant.name);
        if (value == null) {
            return;
        }

        if (attr.constant.clazz == SecKeyConstant.Unimplemented.class) {
            Log.w(TAG, "Attempted to use unimplemented attribute " + columnNameForAttr);
        } else if (attr.constant.clazz == String.class) {
            cv.put(columnNameForAttr, (String) value);
        } else if (attr.constant.clazz == Long.class) {
            cv.put(columnNameForAttr, (Long) value);
        } else if (attr.constant.clazz == byte[].class) {
            cv.put(columnNameForAttr, (byte[]) value);
        } else if (attr.constant.clazz == Boolean.class) {
            cv.put(columnNameForAttr, (Boolean) value);
        } else if (attr.constant.clazz == SecDate.class) {
            final SecDate date = (SecDate) value;
            cv.put(columnNameForAttr, date.value);
        }
    }

    /**
     * Turns the cursor's current row into one result and appends it to results. Every known column
     * that is non-null and maps to a constant is converted back to its declared class and stored
     * under the constant's name.
     */
    private void buildEntryFromCursor(Cursor c, boolean kSecReturnData, boolean kSecReturnAttributes, boolean kSecReturnRef, boolean kSecReturnPersistentRef, List results) throws SecException {
        final Map<String, Object> dict = new HashMap<String, Object>();

        for (String columnName : SecurityTables.Items.Columns.ALL_COLUMNS) {
            final int columnIndex = c.getColumnIndex(columnName);
            // getColumnIndex returns -1 for a name absent from the result set; such a column is
            // logged and skipped rather than failing the row.
            if (columnIndex < 0) {
                Log.w(TAG, "Invalid column name " + columnName);
                continue;
            }

            // We shouldn't set the value of a nullable field if it was null while getting this in the database
            if (c.isNull(columnIndex)) {
                continue;
            }

            final SecKeyConstant secKeyConstant = SecurityTables.Items.Columns.getConstantForColumnName(columnName);
            if (secKeyConstant == null) {
                Log.w(TAG, "No constant found for column " + columnName);
                continue;
            }

            // We shouldn't set attribute fields if we were not asked for them
            if (secKeyConstant.isAttribute && !kSecReturnAttributes) {
                continue;
            }

            if (secKeyConstant.clazz == String.class) {
                final String string = c.getString(columnIndex);
                // A constant with a fixed set of allowed values must hold one of them; a stored
                // value outside that set fails the whole query with INTERNAL_COMPONENT.
                if (secKeyConstant.keyValues != null && !secKeyConstant.checkKeyValue(string)) {
                    throw new SecException("Internal inconsistency, key with constant values has invalid value in database " + secKeyConstant.name + ":" + string, SecurityResult.INTERNAL_COMPONENT);
                }
                dict.put(secKeyConstant.name, string);
            } else if (secKeyConstant.clazz == Long.class) {
                final long l = c.getLong(columnIndex);
                dict.put(secKeyConstant.name, l);
            } else if (secKeyConstant.clazz == byte[].class) {
                final byte[] blob = c.getBlob(columnIndex);
                dict.put(secKeyConstant.name, blob);
            } else if (secKeyConstant.clazz == Boolean.class) {
                // Booleans are stored as integers and any nonzero value reads as true, so both 1
                // and 2 give true.
                final long i = c.getLong(columnIndex);
                dict.put(secKeyConstant.name, i != 0);
            } else if (secKeyConstant.clazz == SecDate.class) {
                dict.put(secKeyConstant.name, new SecDate(c.getLong(columnIndex)));
            } else {
                // A declared class outside the five handled above aborts the row and the query.
                throw new SecException("Invalid class "+secKeyConstant.clazz.getSimpleName()+" for column " + columnName, SecurityResult.INTERNAL_COMPONENT);
            }
        }

        if (!kSecReturnData) {
            // Whatever was read for kSecValueData is dropped unless data was requested.
            dict.remove(SecKeyConstant.kSecValueData.name);
        }

        if (dict.containsKey(SecKeyConstant.kSecAttrAccessGroup.name)) {
            // Remove the -# from the end of the access group.
            final String accessGroup = (String) dict.get(SecKeyConstant.kSecAttrAccessGroup.name);
            // Keeps everything before the last hyphen, so a stored group-3 comes back as group.
            dict.put(SecKeyConstant.kSecAttrAccessGroup.name, accessGroup.substring(0, accessGroup.lastIndexOf("-")));
        }

        // With data requested and attributes not, each result is the raw data value, or null if
        // the row had none; in every other case, data with attributes included, it is the whole
        // map.
        if (kSecReturnData && !kSecReturnAttributes) {
            results.add(dict.get(SecKeyConstant.kSecValueData.name));
        } else {
            results.add(dict);
        }
    }

    /**
     * Fills a missing required attribute with its default before checking it; a required attribute
     * with neither a value nor a default fails. It writes into match, which is why insert works on
     * a copy of the caller's map.
     */
    private boolean validateForInsertion(SecClassAttribute attr, Map<String, Object> match) {
        if (match.get(attr.constant.name) == null && attr.required) {
            if (attr.defaultValue == null) {
                return false;
            } else {
                match.put(attr.constant.name, attr.defaultValue);
            }
        }
        return validateForNonInsertion(attr, match);
    }

    /**
     * Accepts a missing value. Otherwise it accepts only a value in the constant's allowed set, if
     * it has one, or else a value whose runtime class is exactly the declared class; a Long given
     * for a Boolean attribute fails. A byte[] given for a String attribute is replaced in match by
     * a String in the platform charset and checked again, so delete, query and update can change
     * the caller's map.
     */
    private boolean validateForNonInsertion(SecClassAttribute attr, Map<String, Object> match) {
        final Object value = match.get(attr.constant.name);
        // Allow nulls, if providing the attribute matters, it will be caught by the underlying relational database
        if (value == null) {
            return true;
        }

        // Allow implicit conversion of strings from byte[] for convenience
        if (value.getClass() == byte[].class && attr.constant.clazz == String.class) {
            final String s = new String((byte[]) value);
            match.put(attr.constant.name, s);
            return validateForNonInsertion(attr, match);
        }

        if (attr.constant.keyValues != null) {
            return attr.constant.checkKeyValue(value);
        }

        return value.getClass() == attr.constant.clazz;
    }

    /**
     * Deletes every row matching the class, the given attributes, the caller's access groups and,
     * if present, the id list. It returns PARAM before any SQL runs if validation fails, SUCCESS
     * if at least one row was removed, and ITEM_NOT_FOUND otherwise.
     */
    public SecurityResult delete(SQLiteDatabase db, SecClassAttribute[] allowedAttributes, String bundleId, String[] bundleAccessGroups, Map<String, Object> params) throws SecException {
        final String className = (String) params.get(SecKeyConstant.kSecClass.name);
        if (className == null) {
            throw new SecException("No class set", SecurityResult.PARAM);
        }

        for (SecClassAttribute s : allowedAttributes) {
            if (!validateForNonInsertion(s, params)) {
                return SecurityResult.PARAM;
            }
        }

        final StringBuilder query = new StringBuilder();
        appendAttributeMatchers(query, className, Arrays.asList(allowedAttributes), bundleAccessGroups, params);
        Object matchItemList = params.get(SecKeyConstant.kSecMatchItemList.name);
        if (matchItemList != null) {
            appendItemListSelector(query, matchItemList);
        }
        // The condition has no placeholders, so the selection arguments are null.
        final long deleted = db.delete("SecItems", query.toString(), null);
        if (deleted > 0) {
            return SecurityResult.SUCCESS;
        } else {
            return SecurityResult.ITEM_NOT_FOUND;
        }
    }

    public SecurityResult insert(SQLiteDatabase db, SecClassAttribute[] allowedAttributes, String bundleId, String[] bundleAccessGroups, Map<String, Object> params, SecRefHolder resultRef) throws SecException {

        // validateForInsertion adds defaults to this map; copying keeps the caller's map
        // unchanged.
        final Map<String, Object> paramsCopy = new HashMap(params);

        final String className = (String) paramsCopy.get(SecKeyConstant.kSecClass.name);
        if (className == null) {
            throw new SecException("No class set", SecurityResult.PARAM);
        }
        if (!paramsCopy.containsKey(SecKeyConstant.kSecAttrAccessGroup.name)) {
            // The access group must be specified explicitly
            return SecurityResult.PARAM;
        }

        String accessGroup = (String) paramsCopy.get(SecKeyConstant.kSecAttrAccessGroup.name);
        boolean validAccessGroup = false;
        // The requested group must equal one of the caller's groups, ignoring case, or insert
        // returns AUTH_FAILED; a key present with a null value also ends there, because
        // equalsIgnoreCase(null) is false.
        for (String s : bundleAccessGroups) {
            if (s.equalsIgnoreCase(accessGroup)) {
                validAccessGroup = true;
            }
        }
        if (!validAccessGroup) {
            return SecurityResult.AUTH_FAILED;
        }

        for (SecClassAttribute s : allowedAttributes) {
            if (!validateForInsertion(s, paramsCopy)) {
                return SecurityResult.PARAM;
            }
        }

        // Duplicates are judged on required attributes only, so two items differing only in
        // optional attributes count as the same item.
        final List<SecClassAttribute> requiredAttributes = new ArrayList<SecClassAttribute>();
        for (SecClassAttribute s : allowedAttributes) {
            if (s.required) {
                requiredAttributes.add(s);
            }
        }

        // Counts rows with the same class and required attribute values in any of the caller's
        // access groups; a nonzero count rejects the insert with DUPLICATE_ITEM.
        final StringBuilder query = new StringBuilder();
        query.append("SELECT count(*) FROM ").append("SecItems");
        query.append(" WHERE ");
        appendAttributeMatchers(query, className, requiredAttributes, bundleAccessGroups, paramsCopy);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);
            if (cursor.moveToNext()) {
                final long count = cursor.getLong(0);
                if (count != 0) {
                    return SecurityResult.DUPLICATE_ITEM;
                }
            } else {
                // count(*) always yields one row, so an empty cursor is treated as an internal
                // failure.
                return SecurityResult.INTERNAL_COMPONENT;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // One timestamp serves both dates, so a new item's creation and modification dates are
        // equal.
        final long now = System.currentTimeMillis();
        final ContentValues cv = new ContentValues();

        cv.put("attr_class", className);
        cv.put("attr_owner", bundleId);
        cv.put("attr_creationdate", now);
        cv.put("attr_modificationdate", now);

        for (SecClassAttribute s : allowedAttributes) {
            bindAttribute(cv, s, paramsCopy);
        }
        // SQLiteDatabase.insert returns -1 on failure, such as a violated NOT NULL constraint;
        // otherwise the new row id becomes the caller's reference.
        final long rowId = db.insert("SecItems", null, cv);
        if (rowId < 0) {
            return SecurityResult.INTERNAL_COMPONENT;
        }

        resultRef.reference = rowId;

        return SecurityResult.SUCCESS;
    }

    public SecDatabase(Context context) {
        mHelper = new MySqliteDBHelper(context);
    }

    /**
     * Creates the file and table on first use through the helper; callers pass the returned
     * connection into each operation.
     */
    public SQLiteDatabase openConnection() {
        return mHelper.getWritableDatabase();
    }

    /**
     * Returns PARAM or ITEM_NOT_FOUND as a SecurityResult, a single entry when limited to one
     * match, or else a List of entries; each entry is a map or the raw data value, as
     * buildEntryFromCursor chooses.
     */
    public Object query(SQLiteDatabase db, SecClassAttribute[] allowedAttributes, String bundleId, String[] bundleAccessGroups, Map<String, Object> params) throws SecException {
        final String className = (String) params.get(SecKeyConstant.kSecClass.name);
        if (className == null) {
            throw new SecException("No class set", SecurityResult.PARAM);
        }

        for (SecClassAttribute s : allowedAttributes) {
            if (!validateForNonInsertion(s, params)) {
                return SecurityResult.PARAM;
            }
        }

        final boolean kSecReturnData = SecUtils.getOrDefault(SecKeyConstant.kSecReturnData, params, false);
        // Attributes default to the opposite of the data flag: with neither flag set the query
        // returns attribute maps, and with only data set it returns raw data.
        final boolean kSecReturnAttributes = SecUtils.getOrDefault(SecKeyConstant.kSecReturnAttributes, params, !kSecReturnData);
        final boolean kSecReturnRef = SecUtils.getOrDefault(SecKeyConstant.kSecReturnRef, params, false);
        final boolean kSecReturnPersistentRef = SecUtils.getOrDefault(SecKeyConstant.kSecReturnPersistentRef, params, false);

        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append("SecItems").append(" WHERE ");
        appendAttributeMatchers(query, className, Arrays.asList(allowedAttributes), bundleAccessGroups, params);
        Object matchItemList = params.get(SecKeyConstant.kSecMatchItemList.name);
        if (matchItemList != null) {
            appendItemListSelector(query, matchItemList);
        }
        // Without a kSecMatchLimit entry the search returns one entry; only an explicit limit
        // other than kSecMatchLimitOne returns every match.
        final boolean limitOne = !params.containsKey(SecKeyConstant.kSecMatchLimit.name) || SecUtils.checkValueForKey(params, SecKeyConstant.kSecMatchLimit, SecValueConstant.kSecMatchLimitOne);
        if (limitOne) {
            query.append("LIMIT 1 ");
        }

        Cursor c = null;
        final List results;
        try {
            c = db.rawQuery(query.toString(), null);
            if (c.moveToNext()) {
                results = new ArrayList();
                buildEntryFromCursor(c, kSecReturnData, kSecReturnAttributes, kSecReturnRef, kSecReturnPersistentRef, results);
                // With the limit, the entry itself is returned, not a one-element list.
                if (limitOne) {
                    return results.get(0);
                }
                while (c.moveToNext()) {
                    buildEntryFromCursor(c, kSecReturnData, kSecReturnAttributes, kSecReturnRef, kSecReturnPersistentRef, results);
                }
            } else {
                return SecurityResult.ITEM_NOT_FOUND;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results;
    }

    /**
     * Sets the values in attributesDictionary on every row matching searchDictionary's class,
     * attributes, the caller's access groups and optional id list. Both maps are validated first,
     * and a failure returns PARAM before any SQL runs.
     */
    public SecurityResult update(SQLiteDatabase db, SecClassAttribute[] allowedAttributes, String bundleId, String[] bundleAccessGroups, Map<String, Object> searchDictionary, Map<String, Object> attributesDictionary) throws SecException {
        final String className = (String) searchDictionary.get(SecKeyConstant.kSecClass.name);
        if (className == null) {
            throw new SecException("No class set", SecurityResult.PARAM);
        }

        for (SecClassAttribute s : allowedAttributes) {
            if (!validateForNonInsertion(s, searchDictionary)) {
                return SecurityResult.PARAM;
            }
        }

        for (SecClassAttribute s : allowedAttributes) {
            if (!validateForNonInsertion(s, attributesDictionary)) {
                return SecurityResult.PARAM;
            }
        }

        final StringBuilder query = new StringBuilder();
        appendAttributeMatchers(query, className, Arrays.asList(allowedAttributes), bundleAccessGroups, searchDictionary);
        Object matchItemList = searchDictionary.get(SecKeyConstant.kSecMatchItemList.name);
        if (matchItemList != null) {
            appendItemListSelector(query, matchItemList);
        }

        final ContentValues cv = new ContentValues();
        for (SecClassAttribute a : allowedAttributes) {
            // Attributes are validated but not given defaults; the modification date is set below.
            bindAttribute(cv, a, attributesDictionary);
        }
        // Refreshing the modification date on every update also keeps cv non-empty, which
        // SQLiteDatabase.update requires.
        cv.put("attr_modificationdate", System.currentTimeMillis());

        // The result is the number of rows changed, and zero means nothing matched.
        final long updated = db.update("SecItems", cv, query.toString(), null);
        if (updated < 0) {
            return SecurityResult.INTERNAL_COMPONENT;
        } else if (updated == 0) {
            return SecurityResult.ITEM_NOT_FOUND;
        } else {
            return SecurityResult.SUCCESS;
        }
    }
}
