package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.group.CalcField;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public class SqlTableLib {

    public static SqlTable subSelect(SqlTable arg0, List<String> arg1) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,List<Integer>> genSeekIndex(SqlTable arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void copyRow(int arg0, SqlTable arg1, List<String> arg2, int arg3, SqlTable arg4, List<String> arg5) {
        throw new UnsupportedOperationException();
    }

    public static String sqlTable2jsonStr(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmptyRow(SqlTable arg0, int arg1, List<String> arg2) {
        throw new UnsupportedOperationException();
    }

    public static int copyRow(int arg0, SqlTable arg1, SqlTable arg2) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable copyRow(int arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable genSqlTable(ResultSet arg0) {
        throw new UnsupportedOperationException();
    }

    public static void sort(List<? extends Object> arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable jsonStr2sqlTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void copyRow(int arg0, SqlTable arg1, int arg2, SqlTable arg3) {
        throw new UnsupportedOperationException();
    }

    public static void append(SqlTable arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static <T> List<T> toObjectList(SqlTable arg0, Class<T> arg1) {
        throw new UnsupportedOperationException();
    }

    public static JSONArray genDataJson(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public static void printSqlTable(SqlTable arg0, List<String> arg1) {
        throw new UnsupportedOperationException();
    }

    public static String createSeekKey(SqlTable arg0, int arg1, String[] arg2) {
        throw new UnsupportedOperationException();
    }

    public static JSONArray genDataJson(SqlTable arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable group(SqlTable arg0, List<String> arg1, List<CalcField> arg2) {
        throw new UnsupportedOperationException();
    }

    public static boolean isTableDiff(SqlTable arg0, SqlTable arg1, Object arg2, List<String> arg3) {
        throw new UnsupportedOperationException();
    }
}
