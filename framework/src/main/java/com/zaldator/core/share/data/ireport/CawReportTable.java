package com.zaldator.core.share.data.ireport;

import com.zaldator.core.share.meta.pattern.CawPattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * One result set of a report: its data, the alias the report reads it under, the column
 * descriptions and patterns set for it and its relations to the other tables of the data set.
 */
public class CawReportTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;
    private final CawReportSqlTable data;
    final Hashtable<String, String> colDesc = new Hashtable<>();
    final Map<String, CawPattern> colPattern = new HashMap<>();
    final List<Relation> relations = new ArrayList<>();

    public CawReportTable(String alias, CawReportSqlTable data) {
        this.alias = alias;
        this.data = data;
    }

    public CawReportSqlTable getData() {
        return data;
    }

    public int reccount() {
        return data == null ? 0 : data.size();
    }

    public String getAlias() {
        return alias;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Links each row of this table to the first row of the table toAlias whose toFields hold the
     * values of this row's fromFields.
     */
    static class Relation implements Serializable {
        private static final long serialVersionUID = 1L;
        final String[] fromFields;
        final String[] toFields;
        final String toAlias;
        transient Map<String, Integer> index;

        Relation(String[] fromFields, String[] toFields, String toAlias) {
            this.fromFields = fromFields;
            this.toFields = toFields;
            this.toAlias = toAlias;
        }
    }
}
