/*
 * Lists every value that a fixed-set keychain key may take, and groups them by key through their
 * names. SecKeyConstant's three-argument constructor calls valuesOf with its own name, so a key's
 * keyValues holds exactly the constants whose names begin with that key's name. checkKeyValue then
 * compares a map value against those names. Because the prefix alone decides which key a constant
 * belongs to, a new value must start with its key's exact name, and no key's name may be a prefix
 * of another key's values unless they should be shared.
 */
package com.jalsator.runtime.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Values of the keys that take one of a fixed set (SecKeyConstant.keyValues). Each one's name, the
 * value in the maps, is its own identifier, and starts with the name of the key it belongs to.
 */
public enum SecValueConstant {
    /**
     * The values of kSecClass, which is the one non-attribute key with a fixed set.
     */
    kSecClassGenericPassword,
    kSecClassInternetPassword,
    kSecClassCertificate,
    kSecClassKey,
    kSecClassIdentity,

    /**
     * Each of these starts with "kSecAttrAccessible", so all seven land in
     * kSecAttrAccessible.keyValues.
     */
    kSecAttrAccessibleWhenUnlocked,
    kSecAttrAccessibleAfterFirstUnlock,
    kSecAttrAccessibleAlways,
    kSecAttrAccessibleWhenPasscodeSetThisDeviceOnly,
    kSecAttrAccessibleWhenUnlockedThisDeviceOnly,
    kSecAttrAccessibleAfterFirstUnlockThisDeviceOnly,
    kSecAttrAccessibleAlwaysThisDeviceOnly,

    kSecAttrProtocolFTP,
    kSecAttrProtocolFTPAccount,
    kSecAttrProtocolHTTP,
    kSecAttrProtocolIRC,
    kSecAttrProtocolNNTP,
    kSecAttrProtocolPOP3,
    kSecAttrProtocolSMTP,
    kSecAttrProtocolSOCKS,
    kSecAttrProtocolIMAP,
    kSecAttrProtocolLDAP,
    kSecAttrProtocolAppleTalk,
    kSecAttrProtocolAFP,
    kSecAttrProtocolTelnet,
    kSecAttrProtocolSSH,
    kSecAttrProtocolFTPS,
    kSecAttrProtocolHTTPS,
    kSecAttrProtocolHTTPProxy,
    kSecAttrProtocolHTTPSProxy,
    kSecAttrProtocolFTPProxy,
    kSecAttrProtocolSMB,
    kSecAttrProtocolRTSP,
    kSecAttrProtocolRTSPProxy,
    kSecAttrProtocolDAAP,
    kSecAttrProtocolEPPC,
    kSecAttrProtocolIPP,
    kSecAttrProtocolNNTPS,
    kSecAttrProtocolLDAPS,
    kSecAttrProtocolTelnetS,
    kSecAttrProtocolIMAPS,
    kSecAttrProtocolIRCS,
    kSecAttrProtocolPOP3S,

    kSecAttrAuthenticationTypeNTLM,
    kSecAttrAuthenticationTypeMSN,
    kSecAttrAuthenticationTypeDPA,
    kSecAttrAuthenticationTypeRPA,
    kSecAttrAuthenticationTypeHTTPBasic,
    kSecAttrAuthenticationTypeHTTPDigest,
    kSecAttrAuthenticationTypeHTMLForm,
    kSecAttrAuthenticationTypeDefault,

    kSecAttrKeyClassPublic,
    kSecAttrKeyClassPrivate,
    kSecAttrKeyClassSymmetric,

    /**
     * kSecAttrKeyType has eleven values; kSecAttrKeyClass values do not start with
     * "kSecAttrKeyType", so the two sets stay apart.
     */
    kSecAttrKeyTypeRSA,
    kSecAttrKeyTypeDSA,
    kSecAttrKeyTypeAES,
    kSecAttrKeyTypeDES,
    kSecAttrKeyType3DES,
    kSecAttrKeyTypeRC4,
    kSecAttrKeyTypeRC2,
    kSecAttrKeyTypeCAST,
    kSecAttrKeyTypeECDSA,
    kSecAttrKeyTypeEC,
    kSecAttrKeyTypeECSECPrimeRandom,

    /**
     * Values of kSecMatchLimit.
     */
    kSecMatchLimitOne,
    kSecMatchLimitAll;

    /**
     * Copied from name() so that values are read the same way as SecKeyConstant.name, as the
     * string stored in the maps.
     */
    public final String name;

    SecValueConstant() {
        name = name();
    }

    /** The values of the key named keyName: those whose name starts with it. */
    static SecValueConstant[] valuesOf(String keyName) {
        // values() returns constants in declaration order, so the array keeps that order.
        List<SecValueConstant> values = new ArrayList<SecValueConstant>();
        for (SecValueConstant v : values()) {
            // Example: valuesOf("kSecAttrKeyClass") keeps kSecAttrKeyClassPublic,
            // kSecAttrKeyClassPrivate and kSecAttrKeyClassSymmetric.
            if (v.name.startsWith(keyName)) {
                values.add(v);
            }
        }
        // When nothing matches, the result is an empty array rather than null.
        return values.toArray(new SecValueConstant[0]);
    }
}
