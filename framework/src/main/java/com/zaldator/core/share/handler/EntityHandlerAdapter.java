package com.zaldator.core.share.handler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.WorkbookMapping;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.sync.ss.FmDataStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityHandlerAdapter {

    public void afterDataImportFinished(String arg0, long arg1, com.zaldator.core.share.dataTran.DataImportConfig arg2, Set<Long> arg3) {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<DdColumn>> getExportExtraColumn(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public List<FormatCond> getExtendCondsForExport(String arg0, long arg1, com.zaldator.core.share.dataTran.DataExportConfig arg2) {
        throw new UnsupportedOperationException();
    }

    public List<String> handleExtraBeforeAllColumn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,Set<String>> getExportSkipColumn(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public Map<String,Long> getIdByCode(String arg0, String arg1, Collection<String> arg2, long arg3, Map<String,Map<String,Long>> arg4, SqlEntity arg5, String arg6, String arg7, int arg8) {
        throw new UnsupportedOperationException();
    }

    public Set<String> appendCoverRange(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getWfTodoWidgetExtendDesc(String arg0, long arg1, long arg2) {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<DdColumn>> getImportExtraColumn(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public Map<String,Long> getIdByCode(String arg0, String arg1, Collection<String> arg2, long arg3, Map<String,Map<String,Long>> arg4, SqlEntity arg5, String arg6, String arg7, int arg8, Map<String,Object> arg9) {
        throw new UnsupportedOperationException();
    }

    public List<String> handleExtraBeforeAllColumn(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void handlerEntityBeforeImport(SqlEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable extendResultRange(String arg0, String arg1, Long arg2, SqlTable arg3, Set<String> arg4) {
        throw new UnsupportedOperationException();
    }

    public Map<String,Set<String>> getImportSkipColumn(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public CheckMsg changeBeShareStatus(String arg0, FmDataStatus arg1) {
        throw new UnsupportedOperationException();
    }

    public Set<String> getImportSkipTable(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public void handlerEntityBeforeImport(SqlEntity arg0, boolean arg1, long arg2, com.zaldator.core.share.dataTran.DataImportConfig arg3) {
        throw new UnsupportedOperationException();
    }

    public Set<String> getExportSkipTable(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public String getCodeById(String arg0, String arg1, String arg2, long arg3, long arg4, SqlEntity arg5, String arg6, String arg7, int arg8) {
        throw new UnsupportedOperationException();
    }

    public Map<Long,CheckMsg> beforeBactchAction(String arg0, String arg1, Set<Long> arg2, long arg3) {
        throw new UnsupportedOperationException();
    }

    public void updateExportExtraColumnValue(SqlEntity arg0, com.zaldator.core.share.dataTran.DataExportConfig arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlTable dealWithFk(String arg0, long arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        throw new UnsupportedOperationException();
    }

    public void updateExtraColumnValue(SqlEntity arg0, int arg1, String arg2, String arg3, DdColumn arg4, Object arg5, long arg6) {
        throw new UnsupportedOperationException();
    }

    public CheckMsg checkInfoBeforeDataImport(String arg0, String arg1, long arg2, WorkbookMapping arg3, com.zaldator.core.share.dataTran.DataImportConfig arg4) {
        throw new UnsupportedOperationException();
    }
}
