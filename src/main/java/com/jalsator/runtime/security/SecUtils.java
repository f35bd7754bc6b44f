package com.jalsator.runtime.security;

import com.jalsator.runtime.security.types.SecDate;

import java.util.Map;

public final class SecUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private SecUtils() {
    }

    /**
     * Writes value as an SQL literal. SecDatabase inlines values in its SQL, so this is what keeps
     * them from being read as SQL: a string is quoted with its quotes doubled, bytes become a blob
     * literal, and anything else that is not a number is refused.
     */
    public static void appendObjectToQuery(StringBuilder b, Object value) {
        if (value instanceof String) {
            // Quotes are doubled: it's becomes 'it''s'.
            b.append('\'').append(((String) value).replace("'", "''")).append('\'');
        } else if (value instanceof byte[]) {
            b.append("X'");
            for (byte v : (byte[]) value) {
                // The mask after the shift drops the sign bits. The bytes {0x0A, -1} become
                // X'0AFF'.
                b.append(HEX[(v >> 4) & 0xf]).append(HEX[v & 0xf]);
            }
            b.append('\'');
        } else if (value instanceof Long || value instanceof Integer) {
            b.append(value);
        } else if (value instanceof Boolean) {
            b.append((Boolean) value ? 1 : 0);
        } else if (value instanceof SecDate) {
            // A date goes in as its millisecond count.
            b.append(((SecDate) value).value);
        } else {
            throw new IllegalArgumentException("No SQL literal for " + value);
        }
    }

    /** The key's Boolean value in map, or defaultValue when it has none. */
    public static boolean getOrDefault(SecKeyConstant key, Map<String, Object> map, boolean defaultValue) {
        Object value = map.get(key.name);
        // A value that is present but not a Boolean also yields defaultValue.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static boolean checkValueForKey(Map<String, Object> map, SecKeyConstant key, SecValueConstant value) {
        // False when the key is absent or holds any other value.
        return value.name.equals(map.get(key.name));
    }
}
