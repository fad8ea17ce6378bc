/*
 * Classifies an SQL string by its first word so the executor can choose how to run it. Words that
 * are not constants of this enum map to other.
 */
package com.zalrevio.plugin.sqlite.bean;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum QueryType {
    update, insert, delete, select, begin, commit, rollback, other;
    /**
     * Skips leading whitespace and semicolons, then captures everything up to the next whitespace
     * or semicolon.
     */
    private static final Pattern FIRST_WORD = Pattern.compile(
            "^[\\s;]*([^\\s;]+)",
            Pattern.CASE_INSENSITIVE);

    public static QueryType getType(String sql) {
        final Matcher matcher = FIRST_WORD.matcher(sql);
        if (!matcher.find()) {
            throw new RuntimeException("query not found");
        }
        try {
            String firstWord = matcher.group(1);
            if (firstWord.length() == 0) {
                throw new RuntimeException("query not found");
            }
            // Example: " ;INSERT into t" yields insert, while "WITH x" throws
            // IllegalArgumentException in valueOf and returns other. Locale.ENGLISH keeps the
            // lowercase result from depending on the device locale.
            return valueOf(firstWord.toLowerCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return other;
        }
    }
}
