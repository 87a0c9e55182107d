package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;

import java.util.List;

public class EntityLib {

    public static List<EntityDiffDto> getEntityDiff(SqlEntity arg0, SqlEntity arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object getSelectTableSql(String arg0, DdTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void clearPk(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static String getGenCodeField(Module arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getInsertMirSql(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void clearSysInfo(SqlEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public static void i18nFieldToJson(Object arg0, Module arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static String getTableModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isSysTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getCodeField(Module arg0) {
        throw new UnsupportedOperationException();
    }

    public static void clearPKInfo(SqlEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public static void jsonToI18nField(SqlEntity arg0, Module arg1) {
        throw new UnsupportedOperationException();
    }
}
