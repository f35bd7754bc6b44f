/*
 * Maps keychain constants to SecItems column names and back, building both maps once in a static
 * initializer from SecKeyConstant. Each column name is derived from the constant's name, so adding
 * an attribute to SecKeyConstant gives it a column without any edit here. kSecValueData is the
 * only constant given a literal column, "data". Keys that are neither kSecClass nor attributes,
 * such as the match and return keys, get no column.
 */
package com.jalsator.runtime.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Tables of the keychain database. */
public final class SecurityTables {
    private SecurityTables() {
    }

    /** The SecItems table. */
    public static final class Items {
        private Items() {
        }

        public static final class Columns {
            private Columns() {
            }

            /**
             * Both maps are filled together in the static block and only read afterwards.
             */
            private static final Map<SecKeyConstant, String> COLUMN_FOR_CONSTANT =
                    new HashMap<SecKeyConstant, String>();
            private static final Map<String, SecKeyConstant> CONSTANT_FOR_COLUMN =
                    new HashMap<String, SecKeyConstant>();

            /** The columns that hold a constant's value: kSecClass, every attribute and the data. */
            public static final String[] ALL_COLUMNS;

            static {
                List<String> columns = new ArrayList<String>();
                // ALL_COLUMNS follows SecKeyConstant declaration order, with kSecClass first.
                for (SecKeyConstant c : SecKeyConstant.values()) {
                    String column;
                    if (c == SecKeyConstant.kSecValueData) {
                        column = "data";
                    } else if (c == SecKeyConstant.kSecClass || c.isAttribute) {
                        // kSecClass is attr_class, kSecAttrAccessGroup attr_accessgroup, ...
                        String suffix = c.name.substring(c.isAttribute ? "kSecAttr".length() : "kSec".length());
                        // Locale.ROOT keeps the lowercase column name the same under any default
                        // locale.
                        column = "attr_" + suffix.toLowerCase(Locale.ROOT);
                    } else {
                        // Match and return keys have no column and are left out of both maps.
                        continue;
                    }
                    COLUMN_FOR_CONSTANT.put(c, column);
                    CONSTANT_FOR_COLUMN.put(column, c);
                    columns.add(column);
                }
                ALL_COLUMNS = columns.toArray(new String[0]);
            }

            /**
             * Returns null for a constant without a column, such as kSecMatchLimit.
             */
            public static String getColumnNameForConstant(SecKeyConstant constant) {
                return COLUMN_FOR_CONSTANT.get(constant);
            }

            /** Null for a column that holds no constant's value, such as attr_owner. */
            public static SecKeyConstant getConstantForColumnName(String column) {
                return CONSTANT_FOR_COLUMN.get(column);
            }
        }
    }
}
