package com.jalsator.runtime.security;

/**
 * An attribute that an item class allows. A required one is part of the class's primary key, and
 * defaultValue is what an item added without it gets (null: it must be given).
 */
public class SecClassAttribute {
    /**
     * defaultValue matters only for required attributes; SecItem gives optional ones null.
     */
    public final SecKeyConstant constant;
    public final boolean required;
    public final Object defaultValue;

    public SecClassAttribute(SecKeyConstant constant, boolean required, Object defaultValue) {
        this.constant = constant;
        this.required = required;
        this.defaultValue = defaultValue;
    }
}
