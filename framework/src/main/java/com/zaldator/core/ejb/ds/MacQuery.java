/*
 * prepare builds the prepared text and its values only when one of them is read, and caches both.
 * setQuery and addParam clear the cache, so the next read rebuilds it. CawDs reads
 * getPreparedQuery, getParamCount and getParam in turn to bind its JDBC statement. prepare scans
 * the text once, left to right.
 */
package com.zaldator.core.ejb.ds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An SQL statement with named parameters (":name"). getPreparedQuery gives the statement with a
 * "?" in place of each parameter, and getParam(i) the value for the i-th "?" (0-based), so a name
 * used twice is bound twice. Only names given to addParam are replaced; text inside quotes,
 * backticks and comments, and MySQL's ":=" stay as written.
 */
public class MacQuery {

    private String query;
    private final Map<String, Object> params = new LinkedHashMap<>();
    /**
     * On by default, so CawDs logs each prepared statement unless a caller turns it off.
     */
    private boolean printSql = true;

    /**
     * A null preparedQuery marks the cache as stale; preparedParams is read only after prepare has
     * rebuilt both.
     */
    private String preparedQuery;
    private List<Object> preparedParams;

    public MacQuery(String query) {
        this.query = query;
    }

    public MacQuery() {
    }

    public String getQuery() {
        return query;
    }

    /**
     * Parameters already added stay for the new text.
     */
    public void setQuery(String query) {
        this.query = query;
        preparedQuery = null;
    }

    public boolean isPrintSql() {
        return printSql;
    }

    public void setPrintSql(boolean printSql) {
        this.printSql = printSql;
    }

    /**
     * Adding a name again replaces its value for every use of that name.
     */
    public void addParam(String name, Object value) {
        params.put(name, value);
        preparedQuery = null;
    }

    public String getPreparedQuery() {
        prepare();
        return preparedQuery;
    }

    /**
     * Counts the "?" marks, not the names: "a = :x or b = :x" gives 2, and a name added but never
     * used in the text gives none.
     */
    public int getParamCount() {
        prepare();
        return preparedParams.size();
    }

    public Object getParam(int index) {
        prepare();
        return preparedParams.get(index);
    }

    private void prepare() {
        if (preparedQuery != null) {
            return;
        }
        List<Object> values = new ArrayList<>();
        String sql = query == null ? "" : query;
        // With no parameters the text is passed on as it is, any ":name" in it included.
        if (params.isEmpty()) {
            preparedQuery = sql;
            preparedParams = values;
            return;
        }
        StringBuilder sb = new StringBuilder(sql.length());
        int len = sql.length();
        int i = 0;
        while (i < len) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // quoted text is copied up to its closing quote; a backslash escapes one character
                int end = i + 1;
                while (end < len && sql.charAt(end) != c) {
                    // A backslash skips the next character inside ' and " but not inside
                    // backticks. An unclosed quote runs to the end of the text, and Math.min below
                    // keeps that end within bounds.
                    if (sql.charAt(end) == '\\' && c != '`') {
                        end++;
                    }
                    end++;
                }
                end = Math.min(end + 1, len);
                sb.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-'
                    || c == '#') {
                // Comments starting with "--" or "#" run to the end of the line; the newline
                // itself is copied on the next pass.
                int end = sql.indexOf('\n', i);
                end = end < 0 ? len : end;
                sb.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                sb.append(sql, i, end);
                i = end;
            } else if (c == ':' && i + 1 < len && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                // The name is the longest run of Java identifier characters after ":", so ":t0)"
                // gives t0; a ":" right after another ":" starts no name.
                int end = i + 1;
                while (end < len && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                String name = sql.substring(i + 1, end);
                if (params.containsKey(name)) {
                    sb.append('?');
                    values.add(params.get(name));
                } else {
                    // A name never given to addParam stays in the text as written; ":beId" with no
                    // beId added stays ":beId".
                    sb.append(sql, i, end);
                }
                i = end;
            } else {
                sb.append(c);
                i++;
            }
        }
        // The values are listed in the order their "?" marks appear.
        preparedQuery = sb.toString();
        preparedParams = values;
    }

    @Override
    public String toString() {
        // Shows the raw text and the named values, not the prepared form.
        return query + (params.isEmpty() ? "" : " " + params);
    }
}
