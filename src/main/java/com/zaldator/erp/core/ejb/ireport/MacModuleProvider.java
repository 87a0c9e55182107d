/*
 * Prepares report data for a JasperReports module provider. create wraps the prepared data set in
 * a MacDataSourceMain, adjustData re-sorts rows by the DTO's chosen sort order, and b_genIdsData
 * enriches the "macvar" report parameter with company and user seal data. The remaining helpers
 * change CawReportSqlTable rows in place: they join client contact data by a composite key, flag
 * rows that have discounts, copy field access rights, convert HTML text fields, and replace
 * descriptions with language-specific values. Several helpers read the language code from the
 * report DTO stored by initReportDto.
 */
package com.zaldator.erp.core.ejb.ireport;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.ireport.MacDataSourceMain;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ireport.provider.ModuleProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

public class MacModuleProvider extends ModuleProvider {

    /**
     * The JasperReport argument is not used; the data source is built only from the provider's
     * current data set and progress key.
     */
    public JRDataSource create(JasperReport jsRep) throws JRException {
        return new MacDataSourceMain(this.reportDataSet, this.getProgressKey());
    }

    /**
     * The only adjustment made here is the sort order chosen in the report DTO.
     */
    public void adjustData(CawReportDataSet reData) {
        handlerSortOrder(reData);
    }

    /**
     * Returns no data set; the work done is the change to the "macvar" parameter made by
     * b_genIdsData.
     */
    public CawReportDataSet genIdsData() {
        b_genIdsData();
        return null;
    }

    public void b_genIdsData() {
        Object ob = this.getParaMap().get("macvar");
        if (ob == null || !(ob instanceof CawJrVar))
            return;
        MacJrVar jrvar = this.getJrVar((CawJrVar) ob);
        // Two statements run in one call; getSqlResults returns one table per statement, so index
        // 0 holds the dept row and index 1 the user's option row.
        String mySql = "select * from dept where id = " + this.getReportDto().getBeId() +
                "; select sealCode from useroption where hId = " + jrvar.getUser().getUid();
        List<SqlTable> tableList = CawDs.getSqlResults(mySql);
        SqlTable beTable = tableList.get(0);
        // The company is initialised from the dept row only while coId is 0, so a company already
        // set on the variable is kept.
        if (beTable != null && beTable.size() > 0 && jrvar.getCompany().getCoId() == 0) {
            jrvar.initCompany(beTable);
        }
        SqlTable userTable = tableList.get(1);
        if (userTable != null && userTable.size() > 0) {
            // Rows are 1-based, so the seal code comes from the first useroption row.
            jrvar.setUserSeal(userTable.getString(1, "sealCode"));
        }
        // The wrapped MacJrVar replaces the original CawJrVar under the same key, so later reads
        // of "macvar" see the enriched object.
        this.addParam("macvar", jrvar);
    }

    public void initReportDto(IreportParam dto) {
        this.setReportDto(dto);
        // When auto language is on and the user has a non-empty language, that language replaces
        // the DTO's langCode; otherwise the DTO keeps its own.
        if (dto!=null && dto instanceof MacModuleReportDto) {
            MacModuleReportDto dto2 = ((MacModuleReportDto)dto);
            if (dto2.isAutoLang() && !StringLib.isEmpty(this.getUser().getLang())) {
                dto2.setLangCode(this.getUser().getLang() );
            }
        }
    }

    /**
     * Builds one "label : value" line with the label padded to a 17-column field. Non-English
     * labels count each character as two columns. Example: English "Date" has length 4, so
     * substring(4) leaves 13 spaces; a 5-character non-English label counts as 10 and gets 7
     * spaces; any label counting 17 or more gets none. display is only tested for emptiness to
     * decide on a leading newline, and is not part of the result.
     */
    protected String gen_displayMessData(String display, String messcode, String data) {
        String filledSpace = "                 ";
        String lang = this.getReportDto().getLangCode();
        String mess = CawGlobal.getMess(lang, messcode);
        int length = lang.equals("en") ? mess.length() : (2 * mess.length());
        length = length <= 17 ? length : 17;
        return (display.isEmpty() ? "" : "\n") + mess + filledSpace.substring(length) + " : " + data;
    }

    protected void gen_discCount(CawReportSqlTable query, CawReportSqlTable disc) {
        // Index key is the disc row's hId, so seek looks up disc rows by the header id they belong
        // to.
        TableStaticIndexAdapter discIndex = new TableStaticIndexAdapter(disc) {
            @Override
            public String getIndexKey() {
                return this.src.getValueStr(srcRow, "hId");
            }
        };
        // The index must be built by action before any seek call.
        discIndex.action();
        query.addField(new SqlTableField("discCount", Integer.class));
        // Each query row gets 1 when some disc row's hId equals the row's id (seek above zero),
        // else 0.
        for (int i = 1; i <= query.size(); i++) {
            int mainRow = discIndex.seek(query.getValueStr(i, "id") );
            if (mainRow > 0) {
                query.setInteger(i, "discCount", 1);
            } else {
                query.setInteger(i, "discCount", 0);
            }
        }
    }

    protected String getI18nLang(String langCode) {
        return MacUtil.getI18nLang(langCode);
    }

    protected void gen_displayTelFax(CawReportSqlTable query, CawReportSqlTable cli, String myLang) {
        final String[] cliKeys = new String[]{"AIType", "AIId"};
        // Client rows are keyed on the pair AIType and AIId, and query rows are matched with the
        // same key so the two sides line up.
        TableStaticIndexAdapter cliIndex = new TableStaticIndexAdapter(cli) {
            @Override
            public String getIndexKey() {
                return MacUtil.getKeyStr(this.src, srcRow, cliKeys);
            }
        };
        cliIndex.action();
        // The raw language code is mapped through getI18nLang before it is used to pick i18n
        // values.
        myLang = getI18nLang(myLang);
        // The columns are added before the loop so setValue has a target; rows with no client
        // match keep them unset.
        query.addField(new SqlTableField("displayTel", String.class));
        query.addField(new SqlTableField("displayFax", String.class));
        for (int i = 1; i <= query.size(); i++) {
            int index = cliIndex.seek(MacUtil.getKeyStr(query, i, cliKeys));
            if (index > 0) {
                // For a matched row, code, contact, phone parts and fax are copied from the client
                // row, overwriting what the query row held.
                query.setValue(i, "AICode", cli.getString(index, "code"));
                query.setValue(i, "man", cli.getString(index, "man"));
                query.setValue(i, "telCountry", cli.getString(index, "telCountry"));
                query.setValue(i, "telArea", cli.getString(index, "telArea"));
                query.setValue(i, "tel", cli.getString(index, "tel"));
                query.setValue(i, "fax", cli.getString(index, "fax"));

                query.setValue(i, "displayTel", MacUtil.genTel(cli.getString(index, "telCountry"), cli.getString(index, "telArea"), cli.getString(index, "tel")));
                query.setValue(i, "displayFax", MacUtil.genTel(cli.getString(index, "faxCountry"), cli.getString(index, "faxArea"), cli.getString(index, "fax")));

                // Customers and vendors ("cus", "ven") carry four address lines under the same
                // i18n names. Other types carry three, read from i18n fields addr, addr2 and addr3
                // but written to ad1 to ad3.
                String AITable = query.getString(i, "AIType").toLowerCase();
                String[] fields = MacUtil.isIn(AITable, "cus", "ven") ? new String[]{"desc", "ad1", "ad2", "ad3", "ad4"} : new String[]{"desc", "ad1", "ad2", "ad3"};
                String[] i18nfields = MacUtil.isIn(AITable, "cus", "ven") ? new String[]{"desc", "ad1", "ad2", "ad3", "ad4"} : new String[]{"desc", "addr", "addr2", "addr3"};
                for (int k = 0; k < fields.length; k++) {
                    String value = MacUtil.getI18nValueStr(cli, AITable, index, "", i18nfields[k], myLang);
                    if (!StringLib.isEmpty(value)) {
                        // The localised values are written into the client table, not into query,
                        // and only for client rows that some query row matched.
                        cli.setValue(index, fields[k], value);
                    }
                }
            }
        }
    }

    /**
     * Unlike gen_displayTelFax, the query row's own phone and fax take precedence, and only AICode
     * is copied from the client. Localised descriptions are applied to every client row, matched
     * or not.
     */
    public void gen_displayTelFax2(CawReportSqlTable query, CawReportSqlTable cli, String myLang) {
        final String[] cliKeys = new String[]{"AIType", "AIId"};
        TableStaticIndexAdapter cliIndex = new TableStaticIndexAdapter(cli) {
            @Override
            public String getIndexKey() {
                return MacUtil.getKeyStr(this.src, srcRow, cliKeys);
            }
        };
        cliIndex.action();
        myLang = getI18nLang(myLang);
        query.addField(new SqlTableField("displayTel", String.class));
        query.addField(new SqlTableField("displayFax", String.class));
        for (int i = 1; i <= query.size(); i++) {
            int index = cliIndex.seek(MacUtil.getKeyStr(query, i, cliKeys));
            if (index > 0) {
                query.setValue(i, "AICode", cli.getString(index, "code"));
            }

            String displayTel = MacUtil.genTel(query.getString(i, "telCountry"), query.getString(i, "telArea"), query.getString(i, "tel"));
            // The client's number is used only when the query row's formatted phone is empty and a
            // client row matched; otherwise displayTel stays unset.
            if (!displayTel.isEmpty()) {
                query.setValue(i, "displayTel", displayTel);
            } else if (index > 0) {
                query.setValue(i, "displayTel", MacUtil.genTel(cli.getString(index, "telCountry"), cli.getString(index, "telArea"), cli.getString(index, "tel")));
            }

            String displayFax = MacUtil.genTel(query.getString(i, "faxCountry"), query.getString(i, "faxArea"), query.getString(i, "fax"));
            if (!displayFax.isEmpty()) {
                query.setValue(i, "displayFax", displayFax);
            } else if (index > 0) {
                query.setValue(i, "displayFax", MacUtil.genTel(cli.getString(index, "faxCountry"), cli.getString(index, "faxArea"), cli.getString(index, "fax")));
            }
        }

        for (int i = 1; i <= cli.size(); i++) {
            String AITable = cli.getString(i, "AIType").toLowerCase();
            String[] fields = MacUtil.isIn(AITable, "cus", "ven") ? new String[]{"desc", "ad1", "ad2", "ad3", "ad4"} : new String[]{"desc", "ad1", "ad2", "ad3"};
            String[] i18nfields = MacUtil.isIn(AITable, "cus", "ven") ? new String[]{"desc", "ad1", "ad2", "ad3", "ad4"} : new String[]{"desc", "addr", "addr2", "addr3"};
            for (int k = 0; k < fields.length; k++) {
                String value = MacUtil.getI18nValueStr(cli, AITable, i, "", i18nfields[k], myLang);
                if (!StringLib.isEmpty(value)) {
                    cli.setValue(i, fields[k], value);
                }
            }
        }
    }

    /**
     * Pairs the arrays by position: tarkeys[i] takes the right of srcKeys[i], so srcKeys must be
     * at least as long as tarkeys.
     */
    protected void setFieldRight(CawReportDataSet reData, String[] tarkeys, String[] srcKeys) {
        for (int i = 0; i < tarkeys.length; i++) {
            this.setFieldRight(reData, tarkeys[i], new String[] {srcKeys[i]}, new boolean[] {true});
        }
    }

    /**
     * Every field of the named table inherits srcKey's right under the key "table.field"; a table
     * absent from the data set is skipped.
     */
    protected void setFieldRight(CawReportDataSet reData, String tarTableName, String srcKey) {
        CawReportSqlTable query = reData.getSqlResult(tarTableName);
        if (query == null) {
            return;
        }
        for(String fieldName : query.getFieldsName()) {
            this.setFieldRight(reData, tarTableName+"."+fieldName, new String[] {srcKey} ,new boolean[] {true});
        }
    }

    /**
     * Gives tarkey the highest level among sources whose srcIsPrts flag is true. Example: sources
     * at levels 2 and 3 with flags true, true give 3; with true, false they give 2. A result of 0
     * writes nothing, leaving any existing target right unchanged. srcIsPrts must be at least as
     * long as srcKeys.
     */
    protected void setFieldRight(CawReportDataSet reData, String tarkey, String[] srcKeys, boolean[] srcIsPrts) {
        Map<String, FieldRight> fieldRightMap = reData.getFieldRightMap();
        int frLevel = 0;
        for (int i = 0; i < srcKeys.length; i++) {
            FieldRight fr = fieldRightMap.get(srcKeys[i]);
            if (fr != null && srcIsPrts[i] && frLevel < fr.getLevel()) {
                frLevel = fr.getLevel();
            }
        }
        if (frLevel > 0) {
            fieldRightMap.put(tarkey, FieldRight.getFieldRight(frLevel));
        }
    }

    /**
     * Defaults to styled-text conversion.
     */
    public String br2nl(String html) {
        return br2nl(html, true);
    }

    public String br2nl(String html, boolean styledText) {
        if (styledText) {
            return StringLib.htmlToStyledText(html);
        } else {
            return MacReportUtil.br2nl(html);
        }
    }

    public void handleHtmlField(CawReportSqlTable reData, String[] htmlFields) {
        handleHtmlField(reData, htmlFields, true);
    }

    /**
     * Converts the listed fields in every row (1-based); fields the table lacks are skipped, and a
     * null or empty table or field list does nothing.
     */
    public void handleHtmlField(CawReportSqlTable reData, String[] htmlFields, boolean styledText) {
        if (reData == null || reData.size() == 0 || htmlFields == null || htmlFields.length == 0) {
            return;
        }

        for (int i = 1; i <= reData.size(); i ++) {
            for (String field : htmlFields ) {
                if (reData.isFieldExist(field)) {
                    reData.setValue(i, field, br2nl(reData.getValueStr(i, field), styledText));
                }
            }
        }
    }

    public void handleHtmlField(CawReportDataSet reData, MacModuleReportDto jrDto) {
        // Styled text is used only when the print text format is exactly "richText"; any other
        // value, including null, uses plain line-break conversion.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        handleHtmlField(reData, jrDto, styledText);
    }

    /**
     * Nothing is converted when the DTO asks for HTML text to be printed as is.
     */
    public void handleHtmlField(CawReportDataSet reData, MacModuleReportDto jrDto, boolean styledText) {
        if (!jrDto.isPrtTextHtml()) {
            // Keys name result sets in the data set; values name data dictionary tables whose
            // columns decide which fields hold HTML.
            Hashtable<String, String> tableNames = reData.getTableNames();
            for (Map.Entry<String, String> et : tableNames.entrySet()) {
                CawReportSqlTable sqlTable = reData.getSqlResult(et.getKey());

                DdTable mdTable = CawGlobal.getDDTable(et.getValue());
                if (mdTable == null)
                    continue;
                for (DdColumn col : mdTable.getColumn().values()) {
                    CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                    if (pattern != null) {
                        // Only columns whose default pattern has code "html" and type "text" are
                        // converted, and only when the result set actually has that column.
                        if ( pattern.getCode().equals("html") && pattern.getType().equals("text") ) {
                            if (sqlTable.isFieldExist(col.getName())) {
                                handleHtmlField(sqlTable, new String[] { col.getName() }, styledText);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        // Base i18n handling runs first; staff positions are then localised from their own JSON
        // column.
        super.handleI18nField(reData);
        CawReportSqlTable staff = reData.getSqlResult("staff");
        if (staff != null && staff.isFieldExist("position") && staff.isFieldExist("positioni18nField")) {
            // When a duplicate position column exists, the first is renamed positionId and the
            // duplicate takes the name position, so the localised description lands in the
            // duplicate.
            if (staff.isFieldExist("position@Duplicate_No@-1")){
                staff.replaceDataSetFieldName("position", "positionId");
                staff.replaceDataSetFieldName("position@Duplicate_No@-1", "position");
            }
            handleI18nField(this.getReportDto().getLangCode(), staff, "position", "positioni18nField", "position", "desc");
            // The JSON helper column is dropped after use so it does not reach the report.
            staff.deleteField("positioni18nField");
        }
    }

    public void handleCurI18nField(CawReportSqlTable curTable, String myLang) {
        // Defaults to the currency table "cur" and its curDesc field.
        this.handleCurI18nField(curTable, "cur", myLang, "curDesc");
    }

    /**
     * Copies, per row, the value of myField plus "_" plus myLang into myField when non-empty.
     * Example: myLang "en" reads curDesc_en into curDesc. myLang is used as given, without
     * getI18nLang mapping, and nothing changes when i18n is off for the table and field or the
     * column is missing.
     */
    public void handleCurI18nField(CawReportSqlTable curTable, String tableName, String myLang, String myField) {
        if (MessLib.isUseI18n(tableName, myField)) {
            String tarField = myField + "_" + myLang;
            if (curTable.isFieldExist(tarField)) {
                for (int rec=1; rec<=curTable.size(); rec++) {
                    if (!StringLib.isEmpty(curTable.getValueStr(rec, tarField))) {
                        curTable.setValue(rec, myField, curTable.getValueStr(rec, tarField));
                    }
                }
            }
        }
    }

    /**
     * entityTables and prefixs are parallel arrays. For prefix "cus" the "cusDesc" column is
     * localised from the "cus" plus MessLib.i18nField JSON column, which is then deleted even when
     * i18n is off.
     */
    public void handleI18nField(String lang, CawReportSqlTable table, String[] entityTables, String[]prefixs) {
        for (int j = 0; j < entityTables.length; j++) {
            this.handleI18nField(lang, table, prefixs[j] + "Desc", prefixs[j] + MessLib.i18nField, entityTables[j], "desc");
            table.deleteField(prefixs[j] + MessLib.i18nField);
        }
    }

    /**
     * Each row's i18n column is parsed as JSON and the key entityField plus "_" plus the mapped
     * language is read, e.g. "desc_" plus the language. A row keeps its column value when the JSON
     * is null or that key is empty.
     */
    public void handleI18nField(String lang, CawReportSqlTable table, String colField, String col18nField, String entityTable, String entityField) {
        if (MessLib.isUseI18n(entityTable, entityField)) {
            lang = getI18nLang(lang);
            for (int i=1; i<=table.size(); i++) {
                JSONObject json = JSONObject.parseObject(table.getString(i, col18nField));
                if (json != null && !StringLib.isEmpty(json.getString(entityField + "_" + lang))) {
                    table.setString(i, colField, json.getString(entityField + "_" + lang));
                }
            }
        }
    }

    /**
     * Builds the sort columns: hId always comes first with flag true, followed by one entry per
     * chosen sort order.
     */
    public void handlerSortOrder(CawReportDataSet reData) {
        MacModuleReportDto jrDto = (MacModuleReportDto)this.getReportDto();
        ArrayList<String[]> sortOrderFields = jrDto.getSortOrderFields();
        ArrayList<Integer[]> sortOrderValues = jrDto.getSortOrderValues();
        if (sortOrderValues != null && sortOrderValues.size() > 0) {
            SqlTable myTable = null;
            String[] fieldList = new String[sortOrderValues.size()+1];
            Boolean[] orderList = new Boolean[sortOrderValues.size()+1];
            fieldList[0] = "hId";
            orderList[0] = true;
            for (int i=0; i<sortOrderValues.size(); i++) {
                Integer[] values = sortOrderValues.get(i);
                // values[0] indexes the available sort fields and values[1] gives the direction;
                // the field name has the form "table.column".
                String[] fields = sortOrderFields.get(values[0]);
                String[] splits = fields[0].split("\\.");
                // The table comes from the first sort entry only, so all entries are read as
                // columns of that one table.
                if (myTable == null) {
                    myTable = reData.getSqlResult(splits[0]);
                }
                fieldList[i+1] = splits[1];
                // Example: sortOrderFields[2] = {"main.date"} with values {2, 1} gives fields
                // ["hId", "date"] and flags [true, false].
                orderList[i+1] = values[1] == 0;
            }
            MacSqlTableLib.changeOrder(myTable, fieldList, orderList);
        }
    }

    /**
     * b_genIdsData obtains its MacJrVar through this method, wrapping the incoming CawJrVar.
     */
    public MacJrVar getJrVar(CawJrVar jrVar) {
        return new MacJrVar(jrVar);
    }
}
