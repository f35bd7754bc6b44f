/*
 * Maps each keychain item class to the attributes it accepts and routes add, copyMatching, delete
 * and update to SecDatabase. The table is filled once at class load and only read afterwards.
 * Every call looks up its attribute array by the request map's kSecClass value; an unknown class
 * fails with PARAM. It then passes that array, with the caller's service and entitlements, to the
 * database on a connection from openConnection. add inserts the item and, only when kSecReturn*
 * flags ask for it, runs a follow-up query limited to the new row so the caller gets what
 * copyMatching would return.
 */
package com.jalsator.runtime.security;

import static com.jalsator.runtime.security.SecKeyConstant.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalsator.runtime.security.types.SecException;
import com.jalsator.runtime.security.types.SecRefHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The keychain calls on SecDatabase: each passes the attributes that the item's class allows, as
 * Apple's Keychain Services lists them, those of the class's primary key required.
 */
public class SecItem {
    /**
     * Keyed by the class constant's name string, which matches the kSecClass value carried in
     * request maps.
     */
    private static final Map<String, SecClassAttribute[]> CLASS_ATTRIBUTES =
            new HashMap<String, SecClassAttribute[]>();

    static {
        // The password attributes shared by generic and internet passwords, twelve in all.
        SecKeyConstant[] password = {kSecAttrAccessible, kSecAttrAccessControl,
                kSecAttrCreationDate, kSecAttrModificationDate, kSecAttrDescription, kSecAttrComment,
                kSecAttrCreator, kSecAttrType, kSecAttrLabel, kSecAttrIsInvisible, kSecAttrIsNegative,
                kSecAttrSynchronizable};
        // The attributes shared by certificates, keys and identities.
        SecKeyConstant[] common = {kSecAttrAccessible, kSecAttrAccessControl, kSecAttrLabel,
                kSecAttrSynchronizable};
        SecKeyConstant[] certificate = {kSecAttrCertificateEncoding, kSecAttrSubject,
                kSecAttrSubjectKeyID, kSecAttrPublicKeyHash};
        SecKeyConstant[] certificateKey = {kSecAttrCertificateType, kSecAttrIssuer,
                kSecAttrSerialNumber};
        SecKeyConstant[] key = {kSecAttrIsPermanent, kSecAttrCanEncrypt, kSecAttrCanDecrypt,
                kSecAttrCanDerive, kSecAttrCanSign, kSecAttrCanVerify, kSecAttrCanWrap,
                kSecAttrCanUnwrap};
        SecKeyConstant[] keyKey = {kSecAttrKeyClass, kSecAttrKeyType, kSecAttrApplicationLabel,
                kSecAttrApplicationTag, kSecAttrKeySizeInBits, kSecAttrEffectiveKeySize};

        // A generic password has the twelve password attributes plus kSecAttrGeneric as optional
        // ones, and account and service as its primary key.
        put(SecValueConstant.kSecClassGenericPassword, cat(password, new SecKeyConstant[] {kSecAttrGeneric}),
                new SecKeyConstant[] {kSecAttrAccount, kSecAttrService});
        put(SecValueConstant.kSecClassInternetPassword, password,
                new SecKeyConstant[] {kSecAttrAccount, kSecAttrSecurityDomain, kSecAttrServer,
                        kSecAttrProtocol, kSecAttrAuthenticationType, kSecAttrPort, kSecAttrPath});
        put(SecValueConstant.kSecClassCertificate, cat(common, certificate), certificateKey);
        put(SecValueConstant.kSecClassKey, cat(common, key), keyKey);
        // An identity is a certificate with its private key: the attributes of both.
        put(SecValueConstant.kSecClassIdentity, cat(common, certificate, key), cat(certificateKey, keyKey));
    }

    /**
     * Joins the arrays in argument order and keeps duplicates. For example, cat(common,
     * certificate, key) gives 4 + 4 + 8 = 16 entries, with common first.
     */
    private static SecKeyConstant[] cat(SecKeyConstant[]... arrays) {
        List<SecKeyConstant> all = new ArrayList<SecKeyConstant>();
        for (SecKeyConstant[] a : arrays) {
            all.addAll(Arrays.asList(a));
        }
        return all.toArray(new SecKeyConstant[0]);
    }

    /** The access group belongs to every primary key, as in Apple's keychain; the data to none. */
    private static void put(SecValueConstant clazz, SecKeyConstant[] optional, SecKeyConstant[] primaryKey) {
        // The resulting order is access group, primary key, optional attributes, then data. For a
        // generic password that is 1 + 2 + 13 + 1 = 17 entries.
        List<SecClassAttribute> attributes = new ArrayList<SecClassAttribute>();
        // The access group gets no default, so it is required with a null default.
        attributes.add(new SecClassAttribute(kSecAttrAccessGroup, true, null));
        for (SecKeyConstant c : primaryKey) {
            // Apart from the access group, each primary-key attribute gets a default, so an item
            // can be added without it.
            attributes.add(new SecClassAttribute(c, true, defaultValue(c)));
        }
        for (SecKeyConstant c : optional) {
            attributes.add(new SecClassAttribute(c, false, null));
        }
        attributes.add(new SecClassAttribute(kSecValueData, false, null));
        CLASS_ATTRIBUTES.put(clazz.name, attributes.toArray(new SecClassAttribute[0]));
    }

    /** What the keychain gives a primary-key attribute left out. */
    private static Object defaultValue(SecKeyConstant c) {
        // Checked before the type tests, so the authentication type gets its named default rather
        // than the type-based one.
        if (c == kSecAttrAuthenticationType) {
            return SecValueConstant.kSecAttrAuthenticationTypeDefault.name;
        } else if (c.clazz == Long.class) {
            return 0L;
        } else if (c.clazz == byte[].class) {
            return new byte[0];
        }
        // Any other type falls back to an empty string.
        return "";
    }

    private final SecDatabase mDatabase;

    public SecItem(Context context) {
        mDatabase = new SecDatabase(context);
    }

    /**
     * A map without kSecClass gives a null key. No null key is stored in the table, so that case
     * also fails with PARAM.
     */
    private static SecClassAttribute[] allowedAttributes(Map<String, Object> map) throws SecException {
        Object clazz = map.get(kSecClass.name);
        SecClassAttribute[] attributes = CLASS_ATTRIBUTES.get(clazz);
        if (attributes == null) {
            throw new SecException("Unknown class " + clazz, SecurityResult.PARAM);
        }
        return attributes;
    }

    /** The status, or the new item as copyMatching gives it when attributes ask for kSecReturn* values. */
    public Object add(String service, String[] entitlements, Map<String, Object> attributes) throws SecException {
        // Resolving the class first means an unknown class fails before a connection is opened.
        SecClassAttribute[] allowed = allowedAttributes(attributes);
        SQLiteDatabase db = mDatabase.openConnection();
        SecRefHolder ref = new SecRefHolder();
        // The new row's reference is written into ref; it is read only once the insert has
        // succeeded.
        SecurityResult status = mDatabase.insert(db, allowed, service, entitlements, attributes, ref);
        if (status != SecurityResult.SUCCESS) {
            return status;
        }
        Map<String, Object> query = new HashMap<String, Object>();
        for (SecKeyConstant r : new SecKeyConstant[] {kSecReturnData, kSecReturnAttributes, kSecReturnRef, kSecReturnPersistentRef}) {
            // A flag left out of the attributes counts as false.
            if (SecUtils.getOrDefault(r, attributes, false)) {
                query.put(r.name, true);
            }
        }
        // Without any return flag the caller gets the SUCCESS status alone.
        if (query.isEmpty()) {
            return status;
        }
        query.put(kSecClass.name, attributes.get(kSecClass.name));
        // Matching only the new reference, on the same connection, limits the follow-up query to
        // the row just inserted.
        query.put(kSecMatchItemList.name, new long[] {ref.reference});
        return mDatabase.query(db, allowed, service, entitlements, query);
    }

    public Object copyMatching(String service, String[] entitlements, Map<String, Object> query) throws SecException {
        // Arguments are evaluated left to right, so here the connection is opened before the class
        // is checked.
        return mDatabase.query(mDatabase.openConnection(), allowedAttributes(query), service, entitlements, query);
    }

    public SecurityResult delete(String service, String[] entitlements, Map<String, Object> query) throws SecException {
        return mDatabase.delete(mDatabase.openConnection(), allowedAttributes(query), service, entitlements, query);
    }

    public SecurityResult update(String service, String[] entitlements, Map<String, Object> query,
                                 Map<String, Object> attributes) throws SecException {
        // The allowed attributes come from the query's class; the new attributes are passed on
        // unchanged.
        return mDatabase.update(mDatabase.openConnection(), allowedAttributes(query), service, entitlements, query, attributes);
    }
}
