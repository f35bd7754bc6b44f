package com.jalsator.runtime.security.types;

/** Out parameter of SecDatabase.insert: the new item's row id. */
public class SecRefHolder {
    /**
     * Holds 0 until insert sets it.
     */
    public long reference;
}
