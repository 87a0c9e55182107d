/*
 * Builds a grid that fetches one page of a named search at a time, with columns that are only held
 * here for the view. Each call of search builds a fresh StParameter holding the constructor's
 * fixed conditions, passes it through the listeners in the order they were added, runs it through
 * StLookupLib, then passes the found rows through the listeners again. totalRows is overwritten by
 * every search, so getTotalRows reports only the latest call, and 0 before any call.
 */
package com.zaldator.web.config;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid that shows a page of a search's rows, with the columns given to it.
 */
public class SearchGridModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String stSearch;
    private final List<FormatCond> conds = new ArrayList<>();
    private final List<SearchListener> listeners = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    private int totalRows;

    /**
     * A grid of the search, with conditions (FormatCond) that every search of it keeps.
     */
    public SearchGridModel(String stSearch, ArrayList<Object> conds) {
        this.stSearch = stSearch;
        // Each element is cast to FormatCond, so a list holding anything else throws
        // ClassCastException here rather than at search time.
        for (Object cond : conds) {
            this.conds.add((FormatCond) cond);
        }
    }

    public String getStSearch() {
        return stSearch;
    }

    public void addListener(SearchListener listener) {
        listeners.add(listener);
    }

    public Column addColumn(String name) {
        // Gives a column with no label code, width 0 and no pattern.
        return addColumn(name, null, 0, null);
    }

    /** A column of the field, with its label (message code), width in pixels and pattern. */
    public Column addColumn(String name, String messCode, int width, String pattern) {
        Column column = new Column(name, messCode, width, pattern);
        columns.add(column);
        return column;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public int getTotalRows() {
        return totalRows;
    }

    /**
     * The rows from startRow to endRow (1 for the first) of the search, after the listeners
     * changed the parameter and the rows.
     */
    public SqlTable search(int startRow, int endRow) {
        StParameter param = new StParameter();
        param.setStSearch(stSearch);
        param.setStartRow(startRow);
        param.setEndRow(endRow);
        param.setNeedCount(true);
        // The fixed conditions go in before the listeners run, so every listener sees them. Each
        // listener's returned parameter is handed to the next, and the last one is what gets
        // searched.
        param.getAppendConds().addAll(conds);
        for (SearchListener listener : listeners) {
            param = listener.paramDecorator(param);
        }
        SearchResult result = StLookupLib.getStResult(param);
        SqlTable data = result == null ? null : result.getResultTable();
        // A null result gives null rows and a total of 0, and then no dataDecorator is called.
        totalRows = result == null ? 0 : result.getTotalRows();
        for (SearchListener listener : listeners) {
            // The check runs per listener, so if one listener returns null, the later ones are
            // skipped and search returns null.
            if (data != null) {
                data = listener.dataDecorator(data, param);
            }
        }
        return data;
    }

    /**
     * addColumn creates and registers each column with its name, label code, width and pattern
     * fixed; align is the only value that changes afterwards.
     */
    public static class Column implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String messCode;
        private final int width;
        private final String pattern;
        private String align;

        Column(String name, String messCode, int width, String pattern) {
            this.name = name;
            this.messCode = messCode;
            this.width = width;
            this.pattern = pattern;
        }

        public String getName() {
            return name;
        }

        public String getMessCode() {
            return messCode;
        }

        public int getWidth() {
            return width;
        }

        public String getPattern() {
            return pattern;
        }

        public String getAlign() {
            return align;
        }

        public void setAlign(String align) {
            this.align = align;
        }
    }
}
