package com.jalsator.runtime.security;

import com.jalsator.runtime.security.types.SecDate;

/**
 * The keys of the keychain maps. Each one's name, the key in the maps, is its own identifier;
 * clazz is the class its value must have, and keyValues the values it may take when they are a
 * fixed set (null otherwise). Every attribute has a column of the SecItems table
 * (SecurityTables.Items.Columns).
 */
public enum SecKeyConstant {
    /**
     * kSecClass is not an attribute, yet it still gets a column (attr_class) and a fixed value
     * set, the kSecClass* values.
     */
    kSecClass(false, String.class, true),

    kSecAttrAccessible(true, String.class, true),
    kSecAttrAccessControl(true, Unimplemented.class),
    kSecAttrAccessGroup(true, String.class),
    kSecAttrCreationDate(true, SecDate.class),
    kSecAttrModificationDate(true, SecDate.class),
    kSecAttrDescription(true, String.class),
    kSecAttrComment(true, String.class),
    kSecAttrCreator(true, Long.class),
    kSecAttrType(true, Long.class),
    kSecAttrLabel(true, String.class),
    kSecAttrIsInvisible(true, Boolean.class),
    kSecAttrIsNegative(true, Boolean.class),
    kSecAttrAccount(true, String.class),
    kSecAttrService(true, String.class),
    kSecAttrGeneric(true, byte[].class),
    kSecAttrSecurityDomain(true, String.class),
    kSecAttrServer(true, String.class),
    kSecAttrProtocol(true, String.class, true),
    kSecAttrAuthenticationType(true, String.class, true),
    kSecAttrPort(true, Long.class),
    kSecAttrPath(true, String.class),
    kSecAttrSubject(true, byte[].class),
    kSecAttrIssuer(true, byte[].class),
    kSecAttrSerialNumber(true, byte[].class),
    kSecAttrSubjectKeyID(true, byte[].class),
    kSecAttrPublicKeyHash(true, byte[].class),
    kSecAttrCertificateType(true, Long.class),
    kSecAttrCertificateEncoding(true, Long.class),
    kSecAttrKeyClass(true, String.class, true),
    kSecAttrApplicationLabel(true, byte[].class),
    kSecAttrIsPermanent(true, Boolean.class),
    kSecAttrApplicationTag(true, byte[].class),
    kSecAttrKeyType(true, String.class, true),
    kSecAttrKeySizeInBits(true, Long.class),
    kSecAttrEffectiveKeySize(true, Long.class),
    kSecAttrCanEncrypt(true, Boolean.class),
    kSecAttrCanDecrypt(true, Boolean.class),
    kSecAttrCanDerive(true, Boolean.class),
    kSecAttrCanSign(true, Boolean.class),
    kSecAttrCanVerify(true, Boolean.class),
    kSecAttrCanWrap(true, Boolean.class),
    kSecAttrCanUnwrap(true, Boolean.class),
    kSecAttrSynchronizable(true, Boolean.class),

    /**
     * The item's secret. It is not an attribute, but SecurityTables still gives it the column
     * "data".
     */
    kSecValueData(false, byte[].class),

    /**
     * Match and return keys have no column. They only steer a query and are never stored.
     */
    kSecMatchItemList(false, long[].class),
    kSecMatchLimit(false, String.class, true),

    kSecReturnData(false, Boolean.class),
    kSecReturnAttributes(false, Boolean.class),
    kSecReturnRef(false, Boolean.class),
    kSecReturnPersistentRef(false, Boolean.class);

    /** The class of a key the keychain does not store (its values cannot cross the binder). */
    public static final class Unimplemented {
        private Unimplemented() {
        }
    }

    public final String name;
    public final boolean isAttribute;
    public final Class<?> clazz;
    public final SecValueConstant[] keyValues;

    SecKeyConstant(boolean isAttribute, Class<?> clazz) {
        this(isAttribute, clazz, false);
    }

    SecKeyConstant(boolean isAttribute, Class<?> clazz, boolean fixedValues) {
        this.name = name();
        this.isAttribute = isAttribute;
        this.clazz = clazz;
        // Only keys built with fixedValues get an array. It holds every value whose name starts
        // with this key's name, in SecValueConstant's declaration order; an empty array means no
        // value matched.
        this.keyValues = fixedValues ? SecValueConstant.valuesOf(name) : null;
    }

    /**
     * Whether value is one of keyValues. An attribute may also be "", the value the keychain
     * gives a primary-key attribute left out.
     */
    public boolean checkKeyValue(Object value) {
        // The "" exemption is for attributes only. kSecClass and kSecMatchLimit must name one of
        // their values.
        if (isAttribute && "".equals(value)) {
            return true;
        }
        // Precondition: call this only for keys built with fixed values. For the others keyValues
        // is null and the loop throws.
        for (SecValueConstant v : keyValues) {
            // A null or non-String value never matches.
            if (v.name.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
