/*
 * Builds the sender, subject and HTML body of mass-mail messages from a massmail settings row and
 * a report data set, and collects fixed recipient addresses. setSubjectContent first swaps the
 * dynamic table placeholder for an HTML table, rendering one row per data-set record. It then
 * renders any remaining ${[ ... ]} formulas through TpltLib, using a map from prepareFormulaData.
 * That map flattens one main-table row, plus the first linked row of each non-component detail
 * table, into keys named by column. genGroupListStr renders a grouping key against the same map.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.lib.TpltLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.email.MacEmail;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.root.share.util.RootUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

public class MassMailUtil {

    /**
     * Delegates with no column definitions and no record list, so a dynamic table placeholder in
     * the body is replaced by an empty string.
     */
    public static void setSubjectContent(MacEmail email, SqlTable massmail, CawReport report, CawReportDataSet dataSet, int index) {
        setSubjectContent(email, massmail, report, dataSet, index, null, null);
    }

    /**
     * Reads row 1 of massmail and takes formula values from the main-data row at index.
     */
    public static void setSubjectContent(MacEmail email, SqlTable massmail, CawReport report, CawReportDataSet dataSet, int index, SqlTable dyncTable, List<Integer> dataSetRecList) {
        String sendFrom = ConvertLib.toString(massmail.getValueStr(1, "sendFrom"));
        String subject = ConvertLib.toString(massmail.getValueStr(1, "subject"));
        String content = ConvertLib.toString(massmail.getValueStr(1, "htmlContent"));
        // The dynamic table placeholder also starts with ${[, so it is expanded first and never
        // reaches TpltLib as an ordinary formula.
        content = handleHtmlDyncTable(content, report, dataSet, massmail, dyncTable, dataSetRecList);

        if (mayContainFormula(subject) || mayContainFormula(content)) {
            Map<String, Object> datas = prepareFormulaData(dataSet, report.getModule(), index);
            // Render errors are swallowed. If the subject renders and the body then throws, the
            // mail keeps the rendered subject and the raw body.
            try {
                if (mayContainFormula(subject)) {
                    subject = TpltLib.renderText(subject, datas);
                }

                if (mayContainFormula(content)) {
                    content = TpltLib.renderText(content, datas);
                }
            } catch (Exception ignore) {
            }
        }

        // Image handling and "&amp;" unescaping run only on non-empty content. Note that "&amp;"
        // written on purpose in the template also becomes "&".
        if (!content.isEmpty()) {
            content = StringLib.handleHtmlImage(content);
            content = content.replace("&amp;", "&");
        }
        email.setFrom(sendFrom);
        email.setSubject(subject);
        email.setContent(content);
    }

    public static Set<String> getFixedAddress(String emailAddr, String userList) {
        Set<String> address = new HashSet<>();
        if (StringLib.isNotEmpty(emailAddr)) {
            String[] emailList = emailAddr.split(";");
            for (String item : emailList) {
                if (StringLib.isNotEmpty(item.trim())) {
                    address.add(item.trim());
                }
            }
        }
        if (StringLib.isNotEmpty(userList)) {
            // Only digits and commas may reach the id list of the query
            String userIds = userList.replaceAll("[^0-9,]", "").replaceAll(",{2,}", ",").replaceAll("^,|,$", "");
            StringBuilder sql = new StringBuilder();
            // userIds can end up empty after filtering, for example when userList is "abc", in
            // which case the query is skipped.
            sql.append("select email from user where id in(" + userIds + ")");
            SqlTable userData = userIds.isEmpty() ? null : CawDs.getSqlResult(sql.toString());
            if (userData != null && userData.size() > 0) {
                for (int i : userData) {
                    String email = userData.getString(i, "email");
                    if (StringLib.isEmpty(email)) continue;
                    address.add(email.trim());
                }
            }
        }
        return address;
    }

    public static String getFixedAddressStr(String emailAddrs, String userList) {
        Set<String> address = getFixedAddress(emailAddrs, userList);
        StringBuilder addrs = new StringBuilder();
        for (String addr : address) {
            addrs.append(addr + ";");
        }
        return addrs.toString();
    }

    /**
     * Returns an empty map for an unknown module or a null data set. index is the 1-based main
     * row. A detail row is linked when its hId equals that row's id, and only the first such row
     * of the first matching data-set entry is used. Component tables are skipped. Keys are bare
     * column names, so a name shared by two tables keeps the value written last.
     */
    public static Map<String, Object> prepareFormulaData(CawReportDataSet dataSet, String moduleName, int index) {
        Map<String, Object> datas = new HashMap<>();
        Module module = CawGlobal.getModule(moduleName);
        if (module == null || dataSet == null) {
            return datas;
        }
        SqlTable mainData = dataSet.getMainData().getData();
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            if (entry.getKey().equals(module.getMainTable())) {
                prepareFormulaData(datas, mainData, module.getMainTable(), index);
                continue;
            }

            MdTable mdTable = entry.getValue();
            if (!mdTable.getCpnType().isEmpty()) {
                continue;
            }

            Hashtable<String, String> tableNames = dataSet.getTableNames();
            for (Map.Entry<String, String> et : tableNames.entrySet()) {
                if (et.getValue().equals(entry.getKey())) {
                    SqlTable remData = dataSet.getSqlResult(et.getKey());
                    if (remData != null && remData.size() > 0) {
                        long id = mainData.getLong(index, "id");
                        for (int i = 1; i <= remData.size(); i++) {
                            if (remData.getLong(i, "hId") == id) {
                                prepareFormulaData(datas, remData, entry.getKey(), i);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return datas;
    }

    /**
     * Returns without writing when the table is null or empty, or when index is outside 1..size.
     * Columns flagged skipLookup, sys or buildin never reach the map.
     */
    private static void prepareFormulaData(Map<String, Object> datas, SqlTable dataTable, String pKey, int index) {
        if (dataTable == null || dataTable.size() == 0
                || index <= 0 || index > dataTable.size()) {
            return;
        }

        DdTable ddTable = CawGlobal.getDDTable(pKey);
        for (DdColumn col : ddTable.getColumn().values()) {
            if (col.isSkipLookup() || col.isSys() || col.isBuildin()) {
                continue;
            }

            String fKey = col.getName();
            CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
            //Lookup columns provide their code and description instead of the raw value
            if (pattern != null && pattern instanceof LookupPattern) {
                // The lookup pattern's code names the lookup type, and the stored long is the
                // entry id. When no entry is found, nothing is written for the column, not even
                // the raw id.
                String lookupType = pattern.getCode();
                if (!StringLib.isEmpty(lookupType) && dataTable.isFieldExist(col.getName())) {
                    StLookupDto dto = StLookupLib.getDto(lookupType, dataTable.getLong(index, col.getName()));
                    if (dto != null) {
                        datas.put(fKey + "_code", dto.getCode());
                        datas.put(fKey + "_desc", dto.getDesc());
                    }
                }
            } else if (pattern != null && pattern instanceof DatePattern) {
                // Dates go in as text in the global date format.
                datas.put(fKey, formatDate((Date) dataTable.getValue(index, col.getName())));
            } else if (dataTable.isFieldExist(col.getName())) {
                datas.put(fKey, dataTable.getValue(index, col.getName()));
            }
        }
    }

    /**
     * A cheap pre-check: true only means TpltLib may find a formula.
     */
    public static boolean mayContainFormula(String str) {
        return !StringLib.isEmpty(str) && str.contains("${[");
    }

    public static boolean mayContainDyncTableFormula(String str) {
        return !StringLib.isEmpty(str) && str.contains("${[@D_" + RootUtil.DyncTableIndicator + "]}");
    }

    public static String formatDate(Date date) {
        return DateFormatLib.date2Str(date, getDefaultDateFormat());
    }

    /**
     * Uses yyyy/MM/dd when there is no global option or its date format is empty.
     */
    public static String getDefaultDateFormat() {
        String format = "yyyy/MM/dd";
        GlobalSetting setting = CawGlobal.getGlobalOption();
        if (setting != null && !StringLib.isEmpty(setting.getDateFormat())) {
            format = setting.getDateFormat();
        }
        return format;
    }

    //Remove all spaces from the mail address
    public static String trimEmailAddress(String emailAddress) {
        return emailAddress.replaceAll(" ", "");
    }

    public static String genGroupListStr(SqlTable massmail, CawReport report, CawReportDataSet dataSet, int index) {
        String groupList = massmail.getValueStr(1, "groupList");
        StringBuffer formulaBuffer = new StringBuffer("${[");
        if (!groupList.isEmpty()) {
            String[] groupFields = groupList.split(",");
            for (String groupField : groupFields) {
                String[] tableField = groupField.split("\\.");
                if (tableField == null || tableField.length < 2) continue;
                String columnName = tableField[1];
                if (!formulaBuffer.toString().equals("${[")) {
                    formulaBuffer.append(" + ");
                }
                formulaBuffer.append("@D_" + (columnName.endsWith("Id") ? columnName + "_code" : columnName) + " + '" + "^v^" + "'");
            }
        }
        formulaBuffer.append("]}");
        String formula = formulaBuffer.toString();
        if (mayContainFormula(formula)) {
            Map<String, Object> datas = prepareFormulaData(dataSet, report.getModule(), index);
            try {
                formula = TpltLib.renderText(formula, datas);
            } catch (Exception ignore) {
            }
        }
        return formula;
    }

    /**
     * A table is built only when massmail enables dyncTable and both the column definitions and
     * the record list are non-empty; otherwise the placeholder becomes an empty string. Each
     * definition gives a table.column field and a pixel width. Each record is a 1-based main-data
     * row.
     */
    private static String handleHtmlDyncTable(String html, CawReport report, CawReportDataSet dataSet, SqlTable massmail,
                                              SqlTable dyncTable, List<Integer> dataSetRecList) {

        if (!StringLib.isEmpty(html) && mayContainDyncTableFormula(html)) {
            StringBuffer dyncTableHtml = new StringBuffer();
            //Check whether the dynamic table is enabled or not
            if (massmail.getBoolean(1, "dyncTable")) {
                //Check that there are records and dynamic table columns to show
                if (dataSetRecList != null && dataSetRecList.size() > 0 && dyncTable != null && dyncTable.size() > 0) {
                    //Building the dynamic table head
                    dyncTableHtml.append("<table style=\"border-spacing: 0;border-collapse: collapse;table-layout:fixed;\">");
                    dyncTableHtml.append("<tbody>");
                    dyncTableHtml.append("<tr>");
                    for (int i : dyncTable) {
                        String field = dyncTable.getValueStr(i, "field");
                        int width = dyncTable.getInteger(i, "width");
                        if (!field.isEmpty()) {
                            String[] array = field.replace(".", ";").split(";");
                            dyncTableHtml.append("<td style=\"border: solid black 1px; padding: 5px;border-collapse: collapse;width:"
                                    + width + "px;" + "\">" + RootUtil.getColumnMess(array[0], array[1]) + "</td>");
                        }
                    }
                    dyncTableHtml.append("</tr>");

                    //Building the dynamic table data
                    for (Integer rec : dataSetRecList) {
                        dyncTableHtml.append("<tr>");
                        String rowData = "";

                        for (int i : dyncTable) {
                            //Get the column field
                            String field = dyncTable.getValueStr(i, "field");
                            if (field.isEmpty()) continue;

                            String[] array = field.replace(".", ";").split(";");
                            String fieldName = array[1];
                            // The _code key matches the lookup entries that prepareFormulaData
                            // writes in place of raw ids.
                            fieldName = fieldName.endsWith("Id") ? fieldName + "_code" : fieldName;
                            rowData += "<td style=\"border: solid black 1px; padding: 5px;border-collapse: collapse;\">" + "${[@D_" + fieldName + "]}" + "</td>";
                        }
                        //Render the row
                        Map<String, Object> datas = prepareFormulaData(dataSet, report.getModule(), rec);
                        try {
                            rowData = TpltLib.renderText(rowData, datas);
                        } catch (ScriptException e) {
                            e.printStackTrace();
                            // Stripping the leftover ${[@D_...]} placeholders leaves empty cells
                            // instead of raw formulas in the mail.
                            rowData = rowData.replaceAll("\\$\\{\\[@D_[^\\]]*\\]\\}", "");
                        }
                        dyncTableHtml.append(rowData);
                        dyncTableHtml.append("</tr>");
                    }
                    dyncTableHtml.append("</tbody>");
                    dyncTableHtml.append("</table>");
                }
            }
            html = html.replace("${[@D_" + RootUtil.DyncTableIndicator + "]}", dyncTableHtml.toString());
        }
        return html;
    }
}
