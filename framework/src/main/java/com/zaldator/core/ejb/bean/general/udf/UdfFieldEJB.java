package com.zaldator.core.ejb.bean.general.udf;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.restful.UdfFieldRestful;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.UdfField;

import java.sql.SQLException;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The user-defined fields: a column that a user adds to a table (an attribute type's udfAT column in the main table
 * of each module it is required in). Each is a row of udffield (its table, code, label and lookup) and a column of
 * the table, which the data dictionary takes in as it reads the schema's columns, labelled and looked up as the
 * row says, at once and again at each start (loadFields).
 */
@Stateless(name = "UdfFieldEJB")
@Local(UdfFieldRestful.class)
public class UdfFieldEJB implements UdfFieldRestful {

    /** Adds the column of the field's type (UdfColType) and its udffield row, unless the table has it. */
    @Override
    public Response wsSaveField(String udfFieldJson) {
        UdfField field = JSON.parseObject(udfFieldJson, UdfField.class);
        DdTable table = CawGlobal.getDDTable(field.getTableSrc());
        if (table == null || field.getCode() == null || !field.getCode().matches("\\w+")) {
            return CheckMsgLib.createErrorResp(CawError.INVALID_PARAM, field.getTableSrc() + "." + field.getCode());
        }
        try {
            if (!table.getColumn().containsKey(field.getCode())) {
                CawDs.runUpdate("alter table `" + table.getName() + "` add column `" + field.getCode() + "` " + columnType(field));
                MacQuery insert = new MacQuery("insert into udffield (code, colType, faceOption, labelMess, stSearchType, tableSrc, createDate)"
                        + " values (:code, :colType, :faceOption, :labelMess, :stSearchType, :tableSrc, now())");
                insert.addParam("code", field.getCode());
                insert.addParam("colType", field.getColType());
                insert.addParam("faceOption", field.getFaceOption());
                insert.addParam("labelMess", field.getLabelMess());
                insert.addParam("stSearchType", field.getStSearchType());
                insert.addParam("tableSrc", table.getName());
                CawDs.runUpdate(insert);
            }
        } catch (SQLException e) {
            return CheckMsgLib.createExcepResp(e, table.getName() + "." + field.getCode());
        }
        loadFields(table.getName(), field.getCode());
        return Response.ok().build();
    }

    /** Drops the column and the udffield row; the menu code names the module that asks. */
    @Override
    public Response wsDeleteField(long fieldId, String menuCode) {
        MacQuery query = new MacQuery("select tableSrc, code from udffield where id = :id");
        query.addParam("id", fieldId);
        SqlTable field = CawDs.getSqlResult(query);
        if (field == null || field.size() == 0) {
            return CheckMsgLib.createErrorResp(CawError.EMPTY_RESULT, "udffield " + fieldId);
        }
        DdTable table = CawGlobal.getDDTable(field.getString(1, "tableSrc"));
        String code = field.getString(1, "code");
        try {
            if (table != null && table.getColumn().containsKey(code)) {
                CawDs.runUpdate("alter table `" + table.getName() + "` drop column `" + code + "`");
                table.getColumn().remove(code);
            }
            MacQuery delete = new MacQuery("delete from udffield where id = :id");
            delete.addParam("id", fieldId);
            CawDs.runUpdate(delete);
        } catch (SQLException e) {
            return CheckMsgLib.createExcepResp(e, "udffield " + fieldId);
        }
        return Response.ok().build();
    }

    /** Puts the columns of the udffield rows (of the table and code; every one for null) into the data dictionary. */
    public static void loadFields(String tableName, String code) {
        MacQuery query = new MacQuery("select a.tableSrc, a.code, a.labelMess, a.stSearchType, b.column_type, b.column_default"
                + " from udffield a join information_schema.columns b on b.table_schema = database() and b.table_name = a.tableSrc"
                + " and b.column_name = a.code" + (tableName == null ? "" : " where a.tableSrc = :tableName and a.code = :code"));
        if (tableName != null) {
            query.addParam("tableName", tableName);
            query.addParam("code", code);
        }
        SqlTable fields = CawDs.getSqlResult(query);
        for (int row = 1; fields != null && row <= fields.size(); row++) {
            DdTable table = CawGlobal.getDDTable(fields.getString(row, "tableSrc"));
            String lookup = fields.getString(row, "stSearchType");
            if (table != null) {
                CawGlobal.addDDColumn(table, "`" + fields.getString(row, "code") + "` " + fields.getString(row, "column_type")
                        + " DEFAULT " + fields.getString(row, "column_default") + " COMMENT 'udf;mess=" + fields.getString(row, "labelMess")
                        + (lookup.isEmpty() ? "" : ";pattern=" + lookup) + "'");
            }
        }
    }

    private static String columnType(UdfField field) {
        switch (field.getColType()) {
        case "string":
            return "varchar(" + Math.max(1, field.getTextLength()) + ") DEFAULT ''";
        case "text":
        case "image":
            return "text DEFAULT ''";
        case "number":
            return "decimal(" + (field.getNumPoint() + field.getNumDecimal()) + "," + field.getNumDecimal() + ") DEFAULT 0";
        case "date":
        case "datetime":
            return field.getColType() + " DEFAULT NULL";
        case "boolean":
            return "tinyint(1) DEFAULT 0";
        case "lookup":
            return "int unsigned DEFAULT 0";
        default:
            return "varchar(255) DEFAULT ''";
        }
    }
}
