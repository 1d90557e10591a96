/*
 * Gives every DAO a static helper for building LIKE patterns from user text.
 */
package com.renravel.database;

/**
 * Base of the data access objects.
 */
public abstract class AbstractDAO {

    /**
     * Escapes the wildcards of a LIKE pattern with a backslash, for SQL that declares
     * <code>escape '\'</code>: "50%_off\" becomes "50\%\_off\\", so the text matches only itself.
     */
    public static String escapeString(String value) {
        // The backslash is doubled first, because doing it later would also double the backslashes
        // just added before % and _.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
