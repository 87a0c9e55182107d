package com.zaldator.ireport.provider;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.bean.right.RightLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.data.ireport.DataSourceMain;
import com.zaldator.core.share.dto.FieldRightDto;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

/**
 * The provider of a module's documents: genIdsData runs the module's print query for the records
 * of reportDto, and fillAndAdjustData makes the report data of its result sets, in steps a
 * module's provider fills in (initReportStru names the result sets, adjustData relates them).
 */
public abstract class ModuleProvider extends CawJrProvider {

    public CawReportDataSet reportDataSet;

    /** Generates the data of the records to print; null when there is none. */
    public abstract CawReportDataSet genIdsData();

    @Override
    public CawReportDataSet genData() {
        return genIdsData();
    }

    /** Takes the print options; a module's provider may adjust them to the user first. */
    public void initReportDto(IreportParam dto) {
        setReportDto(dto);
    }

    public JRDataSource create(JasperReport jsRep) throws JRException {
        return new DataSourceMain(reportDataSet, getProgressKey());
    }

    public String getProgressKey() {
        return getReportDto() instanceof ReportBaseDto ? ((ReportBaseDto) getReportDto()).getProgressKey() : null;
    }

    public void setReportDataSet(CawReportDataSet reportDataSet) {
        this.reportDataSet = reportDataSet;
    }

    /**
     * Runs the print query and makes its result sets, in order, the report data; null when the
     * query fails or returns nothing.
     */
    public CawReportDataSet fillAndAdjustData(MacQuery query) {
        CawReportDataSet reData = new CawReportDataSet();
        try (Connection conn = CawDs.getConnection();
             PreparedStatement pmt = CawDs.prepareStatement_Conn(conn, query.getPreparedQuery())) {
            for (int i = 1; i <= query.getParamCount(); i++) {
                Object param = query.getParam(i - 1);
                if (param instanceof Date) {
                    pmt.setTimestamp(i, new Timestamp(((Date) param).getTime()));
                } else {
                    pmt.setObject(i, param);
                }
            }
            List<CawReportSqlTable> res = CawDs.getReportSqlTable(pmt);
            if (res == null || res.isEmpty()) {
                return null;
            }
            for (CawReportSqlTable sqlTable : res) {
                reData.addResultSet(sqlTable);
            }
        } catch (Exception e) {
            CawLog.logException(e);
            return null;
        }
        initReportStru(reData);
        handleI18nField(reData);
        adjustData(reData);
        handleFieldRight(reData);
        handleFieldPattern(reData);
        finReportData(reData);
        setReportDataSet(reData);
        return reData;
    }

    /** Names the result sets: their aliases and tables. */
    public void initReportStru(CawReportDataSet reData) {
    }

    /** Completes and relates the data. */
    public void adjustData(CawReportDataSet reData) {
    }

    /**
     * Puts the texts of the report's language in place: a table's column that the dictionary
     * translates takes the value stored for the language in the row's i18n field, where there is
     * one.
     */
    public void handleI18nField(CawReportDataSet reData) {
        String lang = getReportDto() == null ? null : getReportDto().getLangCode();
        if (lang == null) {
            return;
        }
        for (Map.Entry<String, String> et : reData.getTableNames().entrySet()) {
            CawReportSqlTable table = reData.getSqlResult(et.getKey());
            if (table == null || !table.isFieldExist(MessLib.i18nField)) {
                continue;
            }
            for (String field : table.getFieldsName()) {
                if (field.equals(MessLib.i18nField) || !MessLib.isUseI18n(et.getValue(), field)) {
                    continue;
                }
                for (int i = 1; i <= table.size(); i++) {
                    JSONObject json = JSONObject.parseObject(table.getString(i, MessLib.i18nField));
                    String value = json == null ? null : json.getString(field + "_" + lang);
                    if (value != null && !value.isEmpty()) {
                        table.setValue(i, field, value);
                    }
                }
            }
        }
    }

    /** The user's field rights on the tables of the report, by report field ("alias.field"). */
    public void handleFieldRight(CawReportDataSet reData) {
        UserDto user = getUser();
        Set<String> tables = new HashSet<>(reData.getTableNames().values());
        if (user == null || user.getUid() == null || tables.isEmpty()) {
            return;
        }
        List<FieldRightDto> rights = RightLib.getFieldRight(0, tables, user.getUid());
        if (rights == null) {
            return;
        }
        for (FieldRightDto right : rights) {
            for (Map.Entry<String, String> et : reData.getTableNames().entrySet()) {
                if (et.getValue().equals(right.getTableName())) {
                    reData.getFieldRightMap().put(et.getKey() + "." + right.getColumnName(), right.getFieldRight());
                }
            }
        }
    }

    /** Gives each column of the report data the pattern of its dictionary column, unless one is set. */
    public void handleFieldPattern(CawReportDataSet reData) {
        for (Map.Entry<String, String> et : reData.getTableNames().entrySet()) {
            CawReportSqlTable table = reData.getSqlResult(et.getKey());
            DdTable ddTable = CawGlobal.getDDTable(et.getValue());
            if (table == null || ddTable == null) {
                continue;
            }
            for (DdColumn col : ddTable.getColumn().values()) {
                if (table.isFieldExist(col.getName()) && col.getDefPattern() != null) {
                    reData.setColumnPattern(et.getKey(), col.getName(), CawGlobal.getPattern(col.getDefPattern()), false);
                }
            }
        }
    }

    /** Leaves the data ready to be read from its first rows. */
    public void finReportData(CawReportDataSet reData) {
        reData.resetToFirst();
    }
}
