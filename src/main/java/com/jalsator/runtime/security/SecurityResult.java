package com.jalsator.runtime.security;

/**
 * Status of a keychain call, after Apple's errSec* codes. An enum is Serializable, so a result
 * crosses the binder as a Parcel value as it is.
 */
public enum SecurityResult {
    /**
     * Serialized by name. Renaming a constant breaks values in transit; reordering does not.
     */
    SUCCESS,
    PARAM,
    AUTH_FAILED,
    INTERNAL_COMPONENT,
    ITEM_NOT_FOUND,
    DUPLICATE_ITEM
}
