package com.zaldator.core.share.data.ireport;

import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.pattern.CawPattern;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CawReportDataSet {

    public void setRelTables(CawReportTable arg0, Set<String> arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public void setTableName(Serializable arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public void assignSubReport(String arg0, String arg1, String[] arg2, Serializable arg3) {
        throw new UnsupportedOperationException();
    }

    public void assignSubReport(String arg0, String arg1, String[] arg2, Serializable arg3, Serializable arg4) {
        throw new UnsupportedOperationException();
    }

    public CawReportSqlTable getSqlResult(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public DdColumn getDdCol(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setAlias(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public CheckMsg getMessage() {
        throw new UnsupportedOperationException();
    }

    public void setAlias(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public String getColumnDesc(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public void setMessage(CheckMsg arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,FieldRight> getFieldRightMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String,SubReportStru> getSubReports() {
        throw new UnsupportedOperationException();
    }

    public int addResultSet(CawReportSqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void subAddAlias(String arg0) {
        throw new UnsupportedOperationException();
    }

    public int addResultSet(CawReportSqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMainQueryAlias() {
        throw new UnsupportedOperationException();
    }

    public CawPattern getColumPattern(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public Hashtable<String,String> getTableNames() {
        throw new UnsupportedOperationException();
    }

    public String getTableAlias(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColumnDesc(Object arg0, Serializable arg1, Serializable arg2) {
        throw new UnsupportedOperationException();
    }

    public int reccount(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColumnPattern(String arg0, String arg1, CawPattern arg2, boolean arg3) {
        throw new UnsupportedOperationException();
    }

    public void setColumnPattern(String arg0, String arg1, CawPattern arg2) {
        throw new UnsupportedOperationException();
    }

    public boolean resetToFirst() {
        throw new UnsupportedOperationException();
    }

    public void subAddColDesc(String arg0, Hashtable<String,String> arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean setQuery(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public Hashtable<String,CawReportTable> getAllData() {
        throw new UnsupportedOperationException();
    }

    public void subAddReportData(String arg0, CawReportTable arg1) {
        throw new UnsupportedOperationException();
    }

    public Vector<String> getQueryAlias() {
        throw new UnsupportedOperationException();
    }

    public CawReportTable getMainData() {
        throw new UnsupportedOperationException();
    }

    public void setRelationTo(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public void setRelationTo(String arg0, Serializable arg1, Serializable arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public CawReportTable getMacReportTable(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public int addTable(String arg0, CawReportSqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public void removeTable(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
