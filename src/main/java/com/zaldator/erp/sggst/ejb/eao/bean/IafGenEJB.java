/*
 * Builds the data for a tax report run and records which of its source documents already had files
 * generated. getGstLoadData picks, for a business entity and date range, the records of each
 * module named in the report setting's data map and marks whether each has a voucher and which
 * file types were made from it. That load-data table then feeds getGstReturnData, which sums
 * amounts per return box by loading each document as an entity, and getBodyDataSrc, which turns
 * the same documents into one body row per header or footer row. Setting data arrives from stored
 * procedures as an ordered list of tables, and mergeDataMapAndSubfooter must run on a data map
 * before its per-linkKey columns are read. Saved files go through the file EAO and are logged in
 * the iafgenresult header and iafgenresultt line tables, which the revert and delete methods
 * change and whose history is read back when flags are set.
 */
package com.zaldator.erp.sggst.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StDeleteParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.eao.file.FileCurdEao;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.RestFulLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacCalculator;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.interfaces.local.IafGenLocal;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.ws.rs.core.Response;

/**
 * @see IafGenLocal
 */
@Stateless(name = "ce01_sggst/IafGenEJB")
@Local(IafGenLocal.class)
public class IafGenEJB implements IafGenLocal {
  /**
   * Used only by getIafGenFile to fetch a stored file by its id as a REST response.
   */
  @EJB
  private FileLocal fileEJB;
  /**
   * Stores the generated file's bytes in updateIafGenResult and hands back the new file id, with 0
   * meaning nothing was stored.
   */
  @EJB
  private com.zaldator.core.ejb.eao.file.FileCurdEao fileEao;
  /**
   * Supplies empty iafgenresult and iafgenresultt tables and performs the saves and deletes on
   * them.
   */
  @EJB
  private SqlTableCurdEAO sqlTableCurdEao;

    /**
     * Returns one row per record that is found by both the module's search (with the caller's
     * filter for that module) and the raw query on the module's main table limited by entity,
     * approval status and tDate range. Each row also carries voucher and file-history flags.
     */
    public SqlTable getGstLoadData(Long beId, Long taxRepTypeId, Map<String, FilterGroupDto> condMap, Date sDate, Date eDate, boolean incNonApv) {
        // The procedure's result list is positional: index 0 is the main setting, 1 the setting
        // lines, 2 the data map and 3 the data subfooter. Only the main setting and the data map
        // are read here.
        List<SqlTable> settingData = this.getTaxRepGenSetting(beId, taxRepTypeId, "");
        SqlTable mainSetting = settingData.get(0);
        SqlTable settingt = settingData.get(1);
        SqlTable datamap = settingData.get(2);
        SqlTable datasubfooter = settingData.get(3);

        // The result keeps the fixed column layout even when no module yields rows, so callers can
        // always read the same columns.
        SqlTable loadDataTable = this.createLoadDataRetTable();

        // An empty or missing main setting returns the empty table without querying any module.
        if(mainSetting != null && mainSetting.size() > 0) {
            // Each distinct module in the data map is handled once, even when several data map
            // rows name it.
            SqlTable distModule = MacSqlTableLib.selectDistinctTable(datamap, "module");
            for(int row : distModule) {
                String curModule = distModule.getString(row, "module");
                Module cawModule = CawGlobal.getModule(curModule);
                // Modules that CawGlobal does not know are skipped without error.
                if (cawModule != null) {
                    SqlTable v_datamap = datamap.genEmptyTable();
                    ITableAppend append =  new TableAppendAuto(v_datamap, datamap) {
                        public boolean condition() {
                            return datamap.getValueStr(incRow, "module").equals(curModule);
                        }
                    };
                    append.action();

                    String mainTableName = cawModule.getMainTable();
                    DdTable ddTable = CawGlobal.getDDTable(mainTableName);
                    // The date filter and the tDate column are applied only when the module's main
                    // table has a tDate column in the data dictionary.
                    boolean tDateExist = false;
                    if(ddTable != null && ddTable.getColumn().containsKey("tDate")) {
                        tDateExist = true;
                    }

                    // search to get the current record passed the filter setting
                    Set<Long> mainTableIds = new HashSet<>();
                    // The module's search is run with the caller's filter conditions for this
                    // module appended. With no entry in condMap the unfiltered search result is
                    // used, and its ids form mainTableIds.
                    StParameter stParam = new StParameter();
                    stParam.setStSearch(curModule);
                    if(condMap.containsKey(curModule)) {
                        List<FormatCond> beanConds = StLookupLib.filter2Cond(condMap.get(curModule));
                        stParam.getAppendConds().addAll(beanConds);
                    }
                    SqlTable passedRec = StLookupLib.getStResult(stParam).getResultTable();
                    for(int passedRow : passedRec) {
                        mainTableIds.add(passedRec.getLong(passedRow, "id"));
                    }
                    // query raw data from mainTable
                    StringBuilder sqlBd = new StringBuilder();
                    sqlBd.append("select id");
                    if(tDateExist)
                        sqlBd.append(", tDate");
                    sqlBd.append(", lastModifyDate, lastModifyUid");
                    sqlBd.append(" from " + mainTableName);
                    sqlBd.append(" where 1 = 1");
                    // The dept module is matched by its own id equal to beId, while every other
                    // module is matched by its beId column.
                    if(curModule.equals("dept")) {
                        sqlBd.append(" and id = " + beId);
                    }
                    else
                        sqlBd.append(" and beId = " + beId);
                    // When non-approved records are excluded, only rows with status 'Y' are read.
                    if(!incNonApv) {
                        sqlBd.append(" and status = 'Y'");
                    }
                    // Both ends of the range are inclusive, and the dates are written as text by
                    // DateLib.
                    if(tDateExist) {
                        sqlBd.append(" and tDate >= '" + DateLib.dateToString(sDate) + "'");
                        sqlBd.append(" and tDate <= '" + DateLib.dateToString(eDate) + "'");
                    }
                    SqlTable filterRec = CawDs.getResult(sqlBd.toString());
                    filterRec.addField(new SqlTableField("genVoucher", Boolean.class));
                    // build the id IN string for following query
                    StringBuilder idStr = new StringBuilder();
                    for(int filterRow : filterRec) {
                        if(idStr.length() > 0)
                            idStr.append(",");
                        idStr.append(filterRec.getLong(filterRow, "id"));
                    }
                    // With no candidate rows the module is skipped, so no query is built with an
                    // empty IN list.
                    if(idStr.length() == 0)
                        continue;
                    // check the voucher is generated or not
                    TableStaticIndexAdapter vIndex = null;
                    // No voucher check is made for jl, viewJl, extjl or dept, so genVoucher stays
                    // unset on their rows.
                    if(!MacUtil.isIn(curModule, new String[]{"jl", "viewJl", "extjl", "dept"})) {
                        sqlBd = new StringBuilder();
                        // The first part finds non-reversed vouchers whose header names the
                        // document in sTranId. The second part finds batch vouchers (header
                        // sTranId 0) through their t lines.
                        sqlBd.append("select id, sTranId");
                        sqlBd.append(" from maint");
                        sqlBd.append(" where id != 0");
                        sqlBd.append(" and sTranId in (" + idStr.toString() + ")");
                        sqlBd.append(" and ce01Module = '" + escapeSqlText(curModule) + "'");
                        sqlBd.append(" and reverse = 0");
                        // a batch voucher of several documents names each on its lines
                        sqlBd.append(" union select b.id, a.sTranId from t a, maint b where a.hId = b.id and b.sTranId = 0");
                        sqlBd.append(" and a.sTranId in (" + idStr.toString() + ")");
                        sqlBd.append(" and b.ce01Module = '" + escapeSqlText(curModule) + "' and b.reverse = 0");
                        SqlTable voucherTable = CawDs.getResult(sqlBd.toString());
                        // The index is keyed by the document id held in sTranId, and seek returns
                        // a row number above 0 when a voucher exists.
                        vIndex = new TableStaticIndexAdapter(voucherTable) {
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "sTranId");
                            }
                        };
                        vIndex.action();
                    }
                    // check the gst is generated or not
                    sqlBd = new StringBuilder();
                    sqlBd.append("select b.module, b.tranId, a.fileType");
                    sqlBd.append(" from iafgenresultt b, iafgenresult a");
                    sqlBd.append(" where a.id != 0");
                    sqlBd.append(" and a.id = b.hId");
                    sqlBd.append(" and b.tranId in (" + idStr.toString() + ")");
                    sqlBd.append(" and b.module = '" + escapeSqlText(curModule) + "'");
                    sqlBd.append(" and a.revert = 0");
                    SqlTable genHistTable = CawDs.getResult(sqlBd.toString());
                    // The key joins module, tranId and fileType with "^.^", for example module pi,
                    // tranId 12 and file type xml give "pi^.^12^.^xml".
                    TableStaticIndexAdapter genHistIndex = new TableStaticIndexAdapter(genHistTable) {
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "module") + "^.^" + src.getValueStr(srcRow, "tranId") + "^.^" + src.getValueStr(srcRow, "fileType");
                        }
                    };
                    genHistIndex.action();

                    // fill in the loadData table
                    for(int filterRow : filterRec) {
                        if(mainTableIds.contains(filterRec.getLong(filterRow, "id"))) {
                            int rec = loadDataTable.addRow();
                            loadDataTable.setValue(rec, "module", curModule);
                            loadDataTable.setValue(rec, "tranId", filterRec.getValue(filterRow, "id"));
                            // The voucher flag is set only when the index exists and the id is
                            // found in it; otherwise it is left unset rather than false.
                            if(vIndex != null && vIndex.seek(filterRec.getLong(filterRow, "id") + "") > 0)
                                loadDataTable.setValue(rec, "genVoucher", true);
                            if(tDateExist)
                                loadDataTable.setValue(rec, "tDate", filterRec.getValue(filterRow, "tDate"));
                            // Each of the three file-type flags is set to true only when matching
                            // history exists, and is otherwise left unset.
                            if(genHistIndex.seek(curModule + "^.^" + filterRec.getLong(filterRow, "id") + "^.^" + "txt") > 0)
                                loadDataTable.setValue(rec, "genFileTxt", true);
                            if(genHistIndex.seek(curModule + "^.^" + filterRec.getLong(filterRow, "id") + "^.^" + "xml") > 0)
                                loadDataTable.setValue(rec, "genFileXml", true);
                            if(genHistIndex.seek(curModule + "^.^" + filterRec.getLong(filterRow, "id") + "^.^" + "gstReturn") > 0)
                                loadDataTable.setValue(rec, "genGstReturn", true);
                            loadDataTable.setValue(rec, "lastModifyDate", filterRec.getValue(filterRow, "lastModifyDate"));
                            loadDataTable.setValue(rec, "lastModifyUid", filterRec.getValue(filterRow, "lastModifyUid"));
                        }
                    }
                }
            }
        }
        return loadDataTable;
    }

    /**
     * Calls the get_taxrepgensetting procedure with the entity, report type and escaped export
     * type, and returns its result sets in order. getGstLoadData passes an empty export type.
     */
    @Override
    public List<SqlTable> getTaxRepGenSetting(Long beId, Long taxRepTypeId, String expType) {
        StringBuilder sb = new StringBuilder();
        sb.append("call get_taxrepgensetting(");
        sb.append(beId + "," + taxRepTypeId + ",'" + escapeSqlText(expType) + "'");
        sb.append(")");
        return CawDs.getResults(sb.toString());
    }

    /**
     * Defines the row layout shared by the load-data table that getGstLoadData fills,
     * chkRecIafGenStatus updates, and the return, body and result-saving methods read by module
     * and tranId.
     */
    public SqlTable createLoadDataRetTable() {
        SqlTable loadDataTable = new SqlTable();
        loadDataTable.addField(new SqlTableField("module", String.class));
        loadDataTable.addField(new SqlTableField("tranId", Long.class));
        loadDataTable.addField(new SqlTableField("genVoucher", Boolean.class));
        loadDataTable.addField(new SqlTableField("tDate", Date.class));
        loadDataTable.addField(new SqlTableField("lastModifyDate", Date.class));
        loadDataTable.addField(new SqlTableField("lastModifyUid", Long.class));
        loadDataTable.addField(new SqlTableField("genFileTxt", Boolean.class));
        loadDataTable.addField(new SqlTableField("genFileXml", Boolean.class));
        loadDataTable.addField(new SqlTableField("genGstReturn", Boolean.class));
        return loadDataTable;
    }

    /**
     * Sends one or two statements in a single call: result 0 holds the main rows for the
     * comma-separated ids ordered by tDate, and result 1, present only when a footer table is
     * named, holds their footer rows ordered by the header's tDate.
     */
    public List<SqlTable> getIafExpDataSrc(String mainTableName, String footerTableName, String idStr) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from " + mainTableName + " where id in (" + idStr + ") order by tDate;");
        if(!footerTableName.equals(""))
            sql.append(" select a.* from " + footerTableName + " as a, " + mainTableName + " as b where a.hId = b.id and a.hId in (" + idStr + ") order by b.tDate;");

        return CawDs.getResults(sql.toString());
    }

    /**
     * Runs the pi search with the filter's conditions set as user conditions and returns the
     * matching ids as a comma-separated string. An empty criteria list returns an empty string
     * without running a search.
     */
    private String getFilterIdStr(String stSearch, FilterGroupDto filterData) {
        StringBuilder builder = new StringBuilder();
        if(!filterData.getCriterias().isEmpty()) {
            // the search param
            StParameter stParam = new StParameter();
            stParam.setStSearch("pi");
            // add user filter and concat the param into search param
            List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
            stParam.setUserConds(conds);
            // getting the search result
            SqlTable filterPi = StLookupLib.getStResult(stParam).getResultTable();
            for (int row : filterPi) {
                if (builder.length() > 0)
                    builder.append(",");
                builder.append(filterPi.getLong(row, "id"));
            }
        }
        return builder.toString();
    }

    /**
     * Produces one output row per formula line of the GST return setting, in gstOrder and itemNo order.
     * Numeric lines sum source data, formula lines combine earlier box totals, and other data
     * types are shown as checkboxes. Returns null when the setting or its formula lines are
     * missing.
     */
    public SqlTable getGstReturnData(Long beId, Long gstReturnSettingId, Date sDate, Date eDate, SqlTable loadDataTable) {
        // Every column is text, so computed amounts are stored already rounded and formatted by
        // String.valueOf.
        SqlTable retTable = new SqlTable();
        retTable.addField(new SqlTableField("boxNo", String.class));
        retTable.addField(new SqlTableField("desc", String.class));
        retTable.addField(new SqlTableField("checkbox", String.class));
        retTable.addField(new SqlTableField("amt", String.class));

        StringBuilder sb = new StringBuilder();
        // Two statements in one call give result 0, the setting header, and result 1, its formula
        // lines.
        sb.append(" select * from gstreturnsetting where id = " + gstReturnSettingId + ";");
        sb.append(" select * from gstreturnformula where hId = " + gstReturnSettingId);
        // boxes of the same order keep their place in the setting's grid (itemNo)
        sb.append(" order by gstOrder, itemNo;");
        // use Entity EAO to load an entity with data
        SqlEntityEAOLocal entityEAO  = null;
        // A NamingException is only printed and the method carries on to the queries below.
        try {
            entityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }

        List<SqlTable> settingInfo = CawDs.getResults(sb.toString());
        SqlTable mainSetting = settingInfo.get(0);
        SqlTable settingFormula = settingInfo.get(1);
        if(mainSetting == null || mainSetting.size() == 0 || settingFormula == null || settingFormula.size() == 0) {
            CawLog.info("Null settingInfo");
            return null;
        }
        // retrieve taxRepGenSetting data
        Map<Long, List<SqlTable>> taxRepGenMap = new HashMap<>();
        sb = new StringBuilder();
        SqlTable distTaxRepGenSet = MacSqlTableLib.selectDistinctTable(settingFormula, "taxRepGenSettingId");
        for(int row : distTaxRepGenSet) {
            Long taxRepGenSettingId = distTaxRepGenSet.getLong(row, "taxRepGenSettingId");
            // Collects the distinct, non-empty data source fields this setting's lines ask for and
            // joins them with commas. For example, SupplyValueSGD and GSTValueSGD give
            // "SupplyValueSGD,GSTValueSGD", in no fixed order because a HashSet is used.
            Set<String> fieldSet = new HashSet<>();
            for(int formulaRow : settingFormula) {
                if(settingFormula.getLong(formulaRow, "taxRepGenSettingId") == taxRepGenSettingId && !settingFormula.getString(formulaRow, "dataSrcField").equals(""))
                    fieldSet.add(settingFormula.getString(formulaRow, "dataSrcField"));
            }
            StringBuilder fieldStr = new StringBuilder();
            for(String field : fieldSet) {
                if(fieldStr.length() > 0)
                    fieldStr.append(",");
                fieldStr.append(field);
            }

            sb = new StringBuilder();
            sb.append("call get_gstret_taxrepsettingdata(");
            sb.append(beId + "");
            sb.append("," + taxRepGenSettingId);
            sb.append(",'" + escapeSqlText(fieldStr.toString()) + "'");
            sb.append(")");
            // The list is positional: 0 main tax setting, 1 setting lines, 2 data map, 3 data
            // subfooter and 4 special rule. The formula loop reads it back by these indexes.
            List<SqlTable> taxRepGenData = CawDs.getResults(sb.toString());
            SqlTable maintaxsetting = taxRepGenData.get(0);
            SqlTable settingt = taxRepGenData.get(1);
            SqlTable datamap = taxRepGenData.get(2);
            SqlTable datasubfooter = taxRepGenData.get(3);
            SqlTable sprule = taxRepGenData.get(4);
            // The merge adds the linkKey columns to this data map in place, so the list stored
            // next already holds the merged map the formula loop needs.
            this.mergeDataMapAndSubfooter(settingt, datamap, datasubfooter);

            taxRepGenMap.put(taxRepGenSettingId, taxRepGenData);
        }
        // create map to store the calculated amount of each box (keyword: "box" + boxNo)
        Map<Double, Double> boxTtlMap = new HashMap<>();
        // cache the taxRepGenSetting data which link to the tax code of reverse charge
        Map<Long, SqlTable> cacheRcDataSet = new HashMap<>();
        // prepare the list of purchase tax code which need to copy to this setting
        List<String> rcNeedTcList = new ArrayList<>();
        sb = new StringBuilder();
        // Tax codes flagged reverseCharge are collected as codes, not ids, because purchase body
        // rows are later compared on their TaxCode text.
        sb.append("select id, code from taxcode where reverseCharge = 1 and id != 0");
        SqlTable chk = CawDs.getResult(sb.toString());
        if(chk != null) {
            for (int chkRow : chk) {
                rcNeedTcList.add(chk.getString(chkRow, "code"));
            }
        }
        // prepare the list of purchase tax code which need to copy to this setting
        List<String> caNeedTcList = new ArrayList<>();
        sb = new StringBuilder();
        // Tax codes flagged cusAcc are collected the same way for the customer-account rule.
        sb.append("select id, code from taxcode where cusAcc = 1 and id != 0");
        chk = CawDs.getResult(sb.toString());
        if(chk != null) {
            for (int chkRow : chk) {
                caNeedTcList.add(chk.getString(chkRow, "code"));
            }
        }
        // get t that is used for calculate the realise rate diff
        SqlTable rateInfo = this.getRealizeRateDiff(beId, MacUtil.getDomCurId(beId), sDate, eDate);
        // get the number of decimal places displayed for the calculated amount
        int deciPlace = mainSetting.getInteger(1, "decPlaceSetting");
        // Lines are processed in gstOrder and itemNo order, so a formula can only use totals of
        // boxes met earlier in this loop.
        for(int formulaRow : settingFormula) {
            int retRow = retTable.addRow();
            retTable.setValue(retRow, "boxNo", settingFormula.getValue(formulaRow, "boxNo"));
            retTable.setValue(retRow, "desc", settingFormula.getValue(formulaRow, "desc"));

            // The box number is read as a Double to key the running totals, while the raw value is
            // what is shown in the boxNo column.
            Double boxNo = settingFormula.getDouble(formulaRow, "boxNo");
            String gstDataType = settingFormula.getString(formulaRow, "gstDataType");
            Long taxRepGenSettingId = settingFormula.getLong(formulaRow, "taxRepGenSettingId");
            String dataSrcField = settingFormula.getString(formulaRow, "dataSrcField");
            String codeIdList = settingFormula.getString(formulaRow, "codeIdList");
            String formula = settingFormula.getString(formulaRow, "formula");
            boolean absValue = settingFormula.getBoolean(formulaRow, "absValue");
            // A numeric line whose taxRepGenSettingId is above 0 and whose dataSrcField is set is
            // summed from documents. Any other numeric line is evaluated as a formula over earlier
            // boxes.
            if(gstDataType.equals("numeric")) {
                double calcAmt = 0;
                // get the foreignkey information needs to copy to current row
                Set<String> fkTableNames = new HashSet<>();
                // the dataSrcField is provided by resource, link with the taxRepGenSetting
                if(taxRepGenSettingId > 0 && !dataSrcField.equals("")) {
                    List<SqlTable> taxRepGenData = taxRepGenMap.get(taxRepGenSettingId);
                    SqlTable maintaxsetting = taxRepGenData.get(0);
                    SqlTable settingt = taxRepGenData.get(1);
                    SqlTable datamap = taxRepGenData.get(2);
                    SqlTable sprule = taxRepGenData.get(4);
                    // get the linkkey from resource tab
                    String linkKey = "";
                    for(int settingRow : settingt) {
                        if(settingt.getString(settingRow, "fieldName").equals(dataSrcField)) {
                            linkKey = settingt.getString(settingRow, "linkKey");
                            break;
                        }
                    }
                    // get the target field from datamap tab
                    for(int mapRow : datamap) {
                        String curModule = datamap.getString(mapRow, "module");
                        Module cawModule = CawGlobal.getModule(curModule);
                        if (cawModule == null)
                            continue;
                        String condFormula = datamap.getString(mapRow, "condFormula");
                        String mainTableName = cawModule.getMainTable();
                        // When the data map's source table is the module's main table,
                        // footerTableName is empty and each document gives one value from its
                        // header.
                        String footerTableName = datamap.getString(mapRow, "srcTableName").equals(mainTableName)?"":datamap.getString(mapRow, "srcTableName");
                        // initialize the field map
                        String srcTableName = "";
                        String srcFieldName = "";
                        String chkTableName = "";
                        String chkFieldName = "";
                        String chkStr = "";
                        // get the input field option
                        if(datamap.getString(mapRow, "field_linkKey_" + linkKey.trim()).equals("field")) {
                            String mapField = datamap.getString(mapRow, "map_linkKey_" + linkKey.trim());
                            if(!StringLib.isEmpty(mapField)) {
                                String[] split = mapField.split("[.]");
                                String tableName = split[0];
                                if(tableName.contains("#")) {
                                    String[] array = tableName.split("#");
                                    if(array.length == 2) {
                                        String[] sourceArray = array[0].split("_");
                                        if(sourceArray.length == 2) {
                                            srcTableName = sourceArray[0];
                                            srcFieldName = sourceArray[1];
                                            chkTableName = array[1];
                                            chkFieldName = split[1];
                                            // addRefData splits this key by "_"
                                            chkStr = srcTableName + "_" + srcFieldName + "_" + chkTableName;
                                            fkTableNames.add(chkStr);
                                        }
                                    }
                                }else {
                                    srcTableName = split[0];
                                    srcFieldName = split[1];
                                }
                            }
                        }
                        // make a list of records need to process by the given module
                        List<Long> idList = new ArrayList<>();
                        for(int loadRow : loadDataTable) {
                            if(loadDataTable.getString(loadRow, "module").equals(curModule))
                                idList.add(loadDataTable.getLong(loadRow, "tranId"));
                        }
                        if(ListLib.isEmpty(idList))
                            continue;
                        // load each record to get the data
                        for (Long id : idList) {
                            // load each record ignore all check logic
                            SeReadParam readParam = new SeReadParam(curModule);
                            readParam.setEntityId(id);
                            SqlEntity refEntity = entityEAO.loadEntity(readParam);
                            if (refEntity == null)
                                continue;
                            if (footerTableName.equals("")) {
                                SqlTable mainTable = refEntity.getMainData();
                                Map<String, SqlTable> refDatas = new HashMap<String, SqlTable>();
                                if (!StringLib.isEmpty(condFormula)) {
                                    // Reference tables that the condition formula names are
                                    // prepared first, then addRefData adds the tables for the
                                    // mapped field that are not already present.
                                    refDatas = MacCheckerUtil.processRefTableMap(condFormula, refEntity.getMainTableName(), refEntity.getMainData(), "", null);
                                }
                                refDatas = this.addRefData(fkTableNames, refDatas, mainTable, mainTableName);
                                // A document that fails the data map's condition adds nothing to
                                // the box.
                                if (!StringLib.isEmpty(condFormula) && !this.isConditionPass(refEntity, refDatas, condFormula))
                                    continue;
                                // check if the current mapField options link with table or not
                                if (!datamap.getString(mapRow, "field_linkKey_" + linkKey.trim()).equals("field"))
                                    continue;
                                // Both the main table and the reference table are read at row 1
                                // only. The reference table is found under the key
                                // "source_field#reference".
                                if(StringLib.isEmpty(chkTableName)) {
                                    if(mainTable.isFieldExist(srcFieldName))
                                        calcAmt += this.getAbsValue(ConvertLib.toDouble(mainTable.getValue(1, srcFieldName)), absValue);
                                }else {
                                    SqlTable refTable = refDatas.get(srcTableName + "_" + srcFieldName + "#" +  chkTableName);
                                    if (refTable != null && refTable.size() > 0 && refTable.isFieldExist(chkFieldName))
                                        calcAmt += this.getAbsValue(ConvertLib.toDouble(refTable.getValue(1, chkFieldName)), absValue);
                                }
                            } else {
                                // With a footer source, each footer row is filtered and adds its
                                // own value.
                                SqlTable mainTable = refEntity.getMainData();
                                SqlTable footerTable = refEntity.getData(footerTableName);

                                for (int footerRow : footerTable) {
                                    // copyRow gives a one-row table, so the footer row is read as
                                    // row 1 here and in the condition check.
                                    SqlTable srcTable = SqlTableLib.copyRow(footerRow, footerTable);
                                    Map<String, SqlTable> refDatas = new HashMap<String, SqlTable>();
                                    if (!StringLib.isEmpty(condFormula)) {
                                        refDatas = MacCheckerUtil.processRefTableMap(condFormula, refEntity.getMainTableName(), refEntity.getMainData(), footerTableName, srcTable);
                                    }
                                    // A non-empty codeIdList keeps only footer rows whose
                                    // taxCodeId is one of its comma-separated ids, for example
                                    // list "3,7" keeps tax code 7 and skips 5. Without a taxCodeId
                                    // column no filter applies.
                                    if(srcTable.isFieldExist("taxCodeId") && !codeIdList.equals("")) {
                                        String[] idArray = codeIdList.split(",");
                                        boolean match = false;
                                        for(String idS : idArray) {
                                            if(srcTable.getLong(1, "taxCodeId") == ConvertLib.toLong(idS)) {
                                                match = true;
                                                break;
                                            }
                                        }
                                        if(!match)
                                            continue;
                                    }
                                    refDatas = this.addRefData(fkTableNames, refDatas, mainTable, srcTable, mainTableName, footerTableName);
                                    if (!StringLib.isEmpty(condFormula) && !this.isConditionPass(refEntity, refDatas, srcTable, footerTableName, condFormula))
                                        continue;
                                    // check if the current mapField options link with table or not
                                    if (!datamap.getString(mapRow, "field_linkKey_" + linkKey.trim()).equals("field"))
                                        continue;
                                    // A header field is added once for every footer row that
                                    // passes, so a header value of 100 with three passing rows
                                    // adds 300. A footer field adds the row's own value with the
                                    // discount sign applied.
                                    if(StringLib.isEmpty(chkTableName)) {
                                        if(mainTableName.equals(srcTableName) && mainTable.isFieldExist(srcFieldName)) {
                                            calcAmt += this.getAbsValue(ConvertLib.toDouble(mainTable.getValue(1, srcFieldName)), absValue);
                                        }else if(footerTableName.equals(srcTableName) && srcTable.isFieldExist(srcFieldName)) {
                                            // discSign is applied after the absolute value, so a
                                            // discount row of 20 in a box of absolute values adds
                                            // -20.
                                            calcAmt += discSign(srcTable, srcFieldName) * this.getAbsValue(ConvertLib.toDouble(srcTable.getValue(1, srcFieldName)), absValue);
                                        }
                                    }else {
                                        SqlTable refTable = refDatas.get(srcTableName + "_" + srcFieldName + "#" +  chkTableName);
                                        if (refTable != null && refTable.size() > 0 && refTable.isFieldExist(chkFieldName))
                                            calcAmt += this.getAbsValue(ConvertLib.toDouble(refTable.getValue(1, chkFieldName)), absValue);
                                    }
                                }
                            }
                        }
                    }
                    // check whether do the purchase special rule
                    if(sprule != null && sprule.size() > 0) {
                        // check whether do the reverse charge case
                        if(sprule.getBoolean(1, "reverseCharge")) {
                            // The rule's reverse-charge tax code must be in the line's codeIdList,
                            // and an empty codeIdList lets the rule apply to any line.
                            boolean match = false;
                            if(!codeIdList.equals("")) {
                                String[] idArray = codeIdList.split(",");
                                for(String idS : idArray) {
                                    if(sprule.getLong(1, "rcTaxCodeId") == ConvertLib.toLong(idS)) {
                                        match = true;
                                        break;
                                    }
                                }
                            }else {
                                match = true;
                            }
                            if(match)
                                calcAmt += this.gstReturnHandleCopyRec(maintaxsetting, sprule, loadDataTable, dataSrcField, cacheRcDataSet, rcNeedTcList, absValue);
                        }
                        // check whether do the customer account case
                        if(sprule.getBoolean(1, "cusAcc")) {
                            boolean match = false;
                            if(!codeIdList.equals("")) {
                                String[] idArray = codeIdList.split(",");
                                for(String idS : idArray) {
                                    if(sprule.getLong(1, "caTaxCodeId") == ConvertLib.toLong(idS)) {
                                        match = true;
                                        break;
                                    }
                                }
                            }else {
                                match = true;
                            }
                            if(match)
                                calcAmt += this.gstReturnHandleCopyRec(maintaxsetting, sprule, loadDataTable, dataSrcField, cacheRcDataSet, caNeedTcList, absValue);
                        }
                        // check whether have realize rate diff case
                        if(sprule.getBoolean(1, "realizeRateDiff")) {
                            boolean match = false;
                            if(!codeIdList.equals("")) {
                                String[] idArray = codeIdList.split(",");
                                for(String idS : idArray) {
                                    if(sprule.getLong(1, "rrdTaxCodeId") == ConvertLib.toLong(idS)) {
                                        match = true;
                                        break;
                                    }
                                }
                            }else {
                                match = true;
                            }
                            if(match)
                                calcAmt += this.gstReturnHandleRealizeRateDiff(rateInfo, dataSrcField, absValue);
                        }
                    }
                    // The unrounded total is kept for later formulas, and only the displayed
                    // amount is rounded to deciPlace places.
                    boxTtlMap.put(boxNo, calcAmt);
                    retTable.setValue(retRow, "amt", String.valueOf(MathLib.round(calcAmt, deciPlace)));
                }else {
                    String box = "box";
                    for (Double key : boxTtlMap.keySet()) {
                        // Tokens use the Double's text form, so box 1 is written [box1.0]. With
                        // totals 100.0 for box 1.0 and 7.0 for box 2.0, "[box1.0]+[box2.0]"
                        // becomes "100.0+7.0". Tokens for boxes not yet computed stay as written.
                        formula = formula.replaceAll("\\[" + box + key + "\\]", String.valueOf(boxTtlMap.get(key)));
                    }
                    // A formula that cannot be evaluated gives 0, and that 0 is still stored as
                    // this box's total.
                    double boxAmt = this.calcFormula(formula);
                    boxTtlMap.put(boxNo, boxAmt);
                    retTable.setValue(retRow, "amt", String.valueOf(MathLib.round(boxAmt, deciPlace)));
                }
            }else {
                // Non-numeric lines only get the "Checkbox" marker, leave amt empty and add no
                // total for formulas to use.
                retTable.setValue(retRow, "checkbox", "Checkbox");
            }
        }
        return retTable;
    }

    /**
     * Evaluates the formula as a single named cell of a new calculator. Commas in the result text
     * become points before parsing, so "1,5" reads as 1.5. Any exception, NaN or infinite result
     * returns 0.0.
     */
    private double calcFormula(String formula) {
        MacCalculator myCalculator = new MacCalculator();

        myCalculator.addFormula("value", formula);
        double myValue = 0.0;

        try {
            myCalculator.recalculateAllFormulas();
            myValue = new Double(myCalculator.getValue("value").replace(",", "."));
        } catch (Exception e) {
        }

        if (Double.isNaN(myValue) || Double.isInfinite(myValue)) {
            myValue = 0.0;
        }
        return myValue;
    }

    /**
     * Builds one column per linkKey, named by lkFieldMap, and one row per passing document (header
     * source) or per passing footer row. The data map must already hold the merged linkKey
     * columns. loadDataTable is sorted in place, so the caller sees the new row order.
     */
    @Override
    public SqlTable getBodyDataSrc(SqlTable settingt, SqlTable datamap, SqlTable sprule, SqlTable loadDataTable, List<String> linkKeyList, Map<String, String> lkFieldMap) {
        SqlTable bodysrc = new SqlTable();

        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("module");
        sortField.setAscending(true);
        sortFields.add(sortField);
        SortField sortField2 = new SortField();
        sortField2.setFieldName("tDate");
        sortField2.setAscending(false);
        sortFields.add(sortField2);
        // Sorting by module ascending and tDate descending sets the order in which each module's
        // documents become body rows.
        SqlTableLib.sort(sortFields, loadDataTable);
        // use Entity EAO to load an entity with data
        SqlEntityEAOLocal entityEAO  = null;
        try {
            entityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        // use index to get linkKey information
        TableStaticIndexAdapter tIndex = new TableStaticIndexAdapter(settingt) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "linkKey");
            }
        };
        tIndex.action();
        // build bodys fields
        for(String curLk : linkKeyList) {
            bodysrc.addField(new SqlTableField(lkFieldMap.get(curLk), Object.class));
        }

        for(int mapRow : datamap) {
            String curModule = datamap.getString(mapRow, "module");
            Module cawModule = CawGlobal.getModule(curModule);
            if (cawModule == null)
                continue;
            String condFormula = datamap.getString(mapRow, "condFormula");
            String mainTableName = cawModule.getMainTable();
            String footerTableName = datamap.getString(mapRow, "srcTableName").equals(mainTableName)?"":datamap.getString(mapRow, "srcTableName");
            // initialize the field map
            class MapDataDto {
                String srcTableName = "";
                String srcFieldName = "";
                String chkTableName  = "";
                String chkFieldName = "";

                public void setSrcTableName(String srcTableName) {
                    this.srcTableName = srcTableName;
                }
                public void setSrcFieldName(String srcFieldName) {
                    this.srcFieldName = srcFieldName;
                }
                public void setChkTableName(String chkTableName) {
                    this.chkTableName = chkTableName;
                }
                public void setChkFieldName(String chkFieldName) {
                    this.chkFieldName = chkFieldName;
                }
                public String getSrcTableName() {
                    return srcTableName;
                }
                public String getSrcFieldName() {
                    return srcFieldName;
                }
                public String getChkTableName() {
                    return chkTableName;
                }
                public String getChkFieldName() {
                    return chkFieldName;
                }
            };

            Map<String, MapDataDto> mapDataMap = new HashMap<>();
            Set<String> fkTableNames = new HashSet<>();
            // Mappings are parsed once per data map row, in the same "a.b" or "a_b#c.d" forms the
            // return sum uses, before any document is loaded.
            for(String curLk : linkKeyList) {
                if(datamap.getString(mapRow, "field_linkKey_" + curLk.trim()).equals("field")) {
                    String mapField = datamap.getString(mapRow, "map_linkKey_" + curLk.trim());
                    if(!StringLib.isEmpty(mapField)) {
                        String[] split = mapField.split("[.]");
                        String tableName = split[0];
                        if(tableName.contains("#")) {
                            String[] array = tableName.split("#");
                            if(array.length == 2) {
                                String[] sourceArray = array[0].split("_");
                                if(sourceArray.length == 2) {
                                    String sourceTableName = sourceArray[0];
                                    String sourceFieldName = sourceArray[1];
                                    String chkTableName = array[1];
                                    String chkFieldName = split[1];
                                    String myStr = sourceTableName + "_" + sourceFieldName + "_" + chkTableName;
                                    MapDataDto dto = new MapDataDto();
                                    dto.setSrcTableName(sourceTableName);
                                    dto.setSrcFieldName(sourceFieldName);
                                    dto.setChkTableName(chkTableName);
                                    dto.setChkFieldName(chkFieldName);
                                    mapDataMap.put(curLk, dto);
                                    fkTableNames.add(myStr);
                                }
                            }
                        }else {
                            MapDataDto dto = new MapDataDto();
                            dto.setSrcTableName(split[0]);
                            dto.setSrcFieldName(split[1]);
                            mapDataMap.put(curLk, dto);
                        }
                    }
                }
            }

            List<Long> idList = new ArrayList<>();
            for(int loadRow : loadDataTable) {
                if(loadDataTable.getString(loadRow, "module").equals(curModule))
                    idList.add(loadDataTable.getLong(loadRow, "tranId"));
            }
            // A module with no loaded records is logged and skipped.
            if(ListLib.isEmpty(idList)) {
                CawLog.info("No records in the current module: " + curModule);
                continue;
            }
            for(Long id : idList) {
                // use Entity EAO to load an entity with data
                SeReadParam readParam = new SeReadParam(curModule);
                readParam.setEntityId(id);
                SqlEntity refEntity = entityEAO.loadEntity(readParam);
                if (refEntity == null)
                    continue;
                if (footerTableName.equals("")) {
                    SqlTable mainTable = refEntity.getMainData();
                    Map<String, SqlTable> refDatas = new HashMap<String, SqlTable>();
                    if (!StringLib.isEmpty(condFormula)) {
                        refDatas = MacCheckerUtil.processRefTableMap(condFormula, refEntity.getMainTableName(), refEntity.getMainData(), "", null);
                    }
                    refDatas = this.addRefData(fkTableNames, refDatas, mainTable, mainTableName);
                    if(!StringLib.isEmpty(condFormula) && !this.isConditionPass(refEntity, refDatas, condFormula))
                        continue;
                    // build 1 body row
                    int rec = bodysrc.addRow();
                    for(String curLk : linkKeyList) {
                        if(datamap.getString(mapRow, "field_linkKey_" + curLk.trim()).equals("field")) {
                            if(mapDataMap.containsKey(curLk)) {
                                MapDataDto dto = mapDataMap.get(curLk);
                                // A "virtual" reference is read from the source table itself,
                                // since addRefData never queries a table of that name.
                                if(StringLib.isEmpty(dto.getChkTableName()) || dto.getChkTableName().equals("virtual")) {
                                    if(mainTable.isFieldExist(dto.getSrcFieldName())) {
                                        this.assignBodyDataSrcField(bodysrc, rec, lkFieldMap.get(curLk), mainTable, dto.getSrcFieldName());
                                    }
                                }else {
                                    SqlTable refTable = refDatas.get(dto.getSrcTableName() + "_" + dto.getSrcFieldName() + "#" + dto.getChkTableName());
                                    if (refTable != null && refTable.size() > 0 && refTable.isFieldExist(dto.getChkFieldName())) {
                                        this.assignBodyDataSrcField(bodysrc, rec, lkFieldMap.get(curLk), refTable, dto.getChkFieldName());
                                    }
                                }
                            }
                        }else if(datamap.getString(mapRow, "field_linkKey_" + curLk.trim()).equals("string")) {
                            bodysrc.setValue(rec, lkFieldMap.get(curLk), datamap.getValue(mapRow, "udf_linkKey_" + curLk.trim()));
                        }
                    }
                }else {
                    SqlTable mainTable = refEntity.getMainData();
                    SqlTable footerTable = refEntity.getData(footerTableName);
                    // Every footer row that passes the condition becomes its own body row. No
                    // codeIdList filter is applied here.
                    for(int footerRow : footerTable) {
                        SqlTable t_footerTable = SqlTableLib.copyRow(footerRow, footerTable);
                        Map<String, SqlTable> refDatas = new HashMap<String, SqlTable>();
                        if (!StringLib.isEmpty(condFormula)) {
                            refDatas = MacCheckerUtil.processRefTableMap(condFormula, refEntity.getMainTableName(), refEntity.getMainData(), footerTableName, t_footerTable);
                        }
                        refDatas = this.addRefData(fkTableNames, refDatas, mainTable, t_footerTable, mainTableName, footerTableName);
                        if(!StringLib.isEmpty(condFormula) && !this.isConditionPass(refEntity, refDatas, t_footerTable, footerTableName, condFormula))
                            continue;
                        // build 1 body row
                        int rec = bodysrc.addRow();
                        for (String curLk : linkKeyList) {
                            if(datamap.getString(mapRow, "field_linkKey_" + curLk.trim()).equals("field")) {
                                if(mapDataMap.containsKey(curLk)) {
                                    MapDataDto dto = mapDataMap.get(curLk);
                                    if (StringLib.isEmpty(dto.getChkTableName()) || dto.getChkTableName().equals("virtual")) {
                                        // A field mapped to the main table repeats the header
                                        // value on each footer row's body row.
                                        if(mainTableName.equals(dto.getSrcTableName()) && mainTable.isFieldExist(dto.getSrcFieldName())) {
                                            this.assignBodyDataSrcField(bodysrc, rec, lkFieldMap.get(curLk), mainTable, dto.getSrcFieldName());
                                        }else if(footerTableName.equals(dto.getSrcTableName()) && t_footerTable.isFieldExist(dto.getSrcFieldName())) {
                                            this.assignBodyDataSrcField(bodysrc, rec, lkFieldMap.get(curLk), t_footerTable, dto.getSrcFieldName());
                                        }
                                    } else {
                                        SqlTable refTable = refDatas.get(dto.getSrcTableName() + "_" + dto.getSrcFieldName() + "#" + dto.getChkTableName());
                                        if (refTable != null && refTable.size() > 0 && refTable.isFieldExist(dto.getChkFieldName())) {
                                            this.assignBodyDataSrcField(bodysrc, rec, lkFieldMap.get(curLk), refTable, dto.getChkFieldName());
                                        }
                                    }
                                }
                            } else if (datamap.getString(mapRow, "field_linkKey_" + curLk.trim()).equals("string")) {
                                bodysrc.setValue(rec, lkFieldMap.get(curLk), datamap.getValue(mapRow, "udf_linkKey_" + curLk.trim()));
                            }
                        }
                    }
                }
            }
        }
        return bodysrc;
    }

    // get extra reference table data by checking the foreign key of exist table
    private Map<String, SqlTable> addRefData(Set<String> fkTableNames, Map<String, SqlTable> refDatas, SqlTable mainTable, String mainTableName) {
        return this.addRefData(fkTableNames, refDatas, mainTable, null, mainTableName, "");
    }
    // get extra reference table data by checking the foreign key of exist table
    private Map<String, SqlTable> addRefData(Set<String> fkTableNames, Map<String, SqlTable> refDatas, SqlTable mainTable, SqlTable footerTable, String mainTableName, String footerTableName) {
        if (fkTableNames != null && fkTableNames.size() > 0) {
            for (String myStr : fkTableNames) {
                String[] array = myStr.split("_");
                String sourceTableName = array[0];
                String sourceFieldName = array[1];
                String chkTableName = array[2];

                if(!refDatas.containsKey(sourceTableName + "_" + sourceFieldName + "#" + chkTableName)) {
                    SqlTable sourceTable = null;
                    if (sourceTableName.equals(mainTableName)) {
                        sourceTable = mainTable;
                    }else if(sourceTableName.equals(footerTableName)){
                        sourceTable = footerTable;
                    }else {
                        continue;
                    }
                    if(sourceTable == null)
                        continue;
                    // build SQL to get all the check table data
                    String refListStr = "-1";
                    // Debtor and creditor codes are matched on type plus id. From t the type comes
                    // from debtorType or creditorType, and from other tables from AIType, so type
                    // T and id 4 give 'T_4' to compare with concat(AIType, '_', id).
                    if(MacUtil.isIn(chkTableName, new String[]{"debtorcode", "creditorcode"})) {
                        String AITypeCol = "";
                        if(sourceTableName.equals("t")) {
                            if(chkTableName.equals("debtorcode"))
                                AITypeCol = "debtorType";
                            else if(chkTableName.equals("creditorcode"))
                                AITypeCol = "creditorType";
                        }else {
                            AITypeCol = "AIType";
                        }
                        for(int rec = 1; rec <= sourceTable.size(); rec++) {
                            String AIType = sourceTable.getString(rec, AITypeCol);
                            Long refId = ConvertLib.toLong(sourceTable.getValue(rec, sourceFieldName));
                            if(refId != 0)
                                refListStr += ", '" + AIType + "_" + refId + "'";
                        }
                    }else {
                        for(int rec = 1; rec <= sourceTable.size(); rec++) {
                            Long refId = ConvertLib.toLong(sourceTable.getValue(rec, sourceFieldName));
                            if(refId != 0)
                                refListStr += ", " + refId;
                        }
                    }
                    // Virtual references get no query and no entry.
                    if(chkTableName.equals("virtual"))
                        continue;
                    String chkId = "id";
                    // proco rows are matched on hId, debtor and creditor codes on the type and id
                    // pair, and all other tables on id.
                    if("proco".equals(chkTableName)) {
                        chkId = "hId";
                    }else if(MacUtil.isIn(chkTableName, new String[]{"debtorcode", "creditorcode"})) {
                        chkId = "concat(AIType, '_', id)";
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("select * from " + chkTableName);
                    sb.append(" where " + chkId + " in ( " + refListStr + ")");
                    // When the query returns null the key stays absent, so a later call for the
                    // same map tries again.
                    SqlTable refTable = CawDs.getSqlResult(sb.toString());
                    if(refTable != null)
                        refDatas.put(sourceTableName + "_" + sourceFieldName + "#" + chkTableName, refTable);
                }
            }
        }
        return refDatas;
    }

    /**
     * Header-only form: evaluates the condition with no footer row.
     */
    private boolean isConditionPass(SqlEntity refEntity, Map<String, SqlTable> refDatas, String condFormula) {
        return this.isConditionPass(refEntity, refDatas, null, "", condFormula);
    }

    /**
     * Builds a scratch entity holding the document's main data, the footer row under its table
     * name (when named and not the main table) and the reference tables, then evaluates the JSON
     * condition against it. Sub-data is set only when at least one table was added.
     */
    private boolean isConditionPass(SqlEntity refEntity, Map<String, SqlTable> refDatas, SqlTable footerTable, String footerTableName, String condFormula) {
        SqlEntity calcEntity = new SqlEntity();
        calcEntity.setMainData(refEntity.getMainData());
        calcEntity.setMainTableName(refEntity.getMainTableName());
        Map<String, SqlTable> subDatas = new HashMap<>();
        if(!refEntity.getMainTableName().equals(footerTableName) && StringLib.isNotEmpty(footerTableName)) {
            subDatas.put(footerTableName, footerTable);
        }
        // Reference tables are added after the footer row, so an entry under the same name
        // replaces it.
        subDatas.putAll(getRefTableMap(refDatas, refEntity.getMainTableName(), footerTableName, footerTable));
        if (subDatas.keySet().size() > 0) {
            calcEntity.setSubDatas(subDatas);
        }
        FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
        return EntityCalcLib.isConditionPass(calcEntity, dto);
    }

    /**
     * Always reads row 1 of the source, which is the one-row table or the header row callers pass.
     */
    private void assignBodyDataSrcField(SqlTable bodyDataSrc, int rec, String bodyFieldName, SqlTable fromTable, String fromField) {
        // itemNo values are trimmed and written as text; a discount row's amounts are taken off; other fields are
        // copied as they are.
        if(fromField.equals("itemNo")) {
            // Surrounding spaces are dropped, so an item number of "  3 " is stored as "3".
            String itemNo = ConvertLib.toString(fromTable.getValue(1, fromField)).trim();
            bodyDataSrc.setValue(rec, bodyFieldName, itemNo);
        }else if(discSign(fromTable, fromField) < 0) {
            // Unlike the return sum, no absolute value is taken here, so a discount amount of 20
            // becomes -20.
            bodyDataSrc.setValue(rec, bodyFieldName, -ConvertLib.toDouble(fromTable.getValue(1, fromField)));
        }else {
            bodyDataSrc.setValue(rec, bodyFieldName, fromTable.getValue(1, fromField));
        }
    }

    /**
     * -1 for an amount of a discount row (a charge and discount table's row marked c_d "discount"), which keeps its
     * amounts positive as a charge does: the return takes it off (after a box of absolute values makes it positive); 1 for
     * any other value.
     */
    private static int discSign(SqlTable row, String field) {
        // For example amt on a row whose c_d is "discount" gives -1, amt on any other row gives 1,
        // and a field outside the six amount names gives 1 whatever the row.
        return MacUtil.isIn(field, "amt", "domAmt", "preTaxAmt", "preTaxDomAmt", "taxAmt", "taxDomAmt")
                && row.isFieldExist("c_d") && "discount".equals(row.getString(1, "c_d")) ? -1 : 1;
    }

    /**
     * Finds the other settings of the same entity, report type and file format that define a
     * PurchaseValueSGD line, and builds their body data from the same load-data table. It then
     * sums the mapped purchase field over body rows whose TaxCode is in the given code list.
     */
    private double gstReturnHandleCopyRec(SqlTable mainsetting, SqlTable sprule, SqlTable loadDataTable, String dataSrcField, Map<Long, SqlTable> cacheRcDataSet, List<String> rcNeedTcList, boolean absValue) {
        double calcAmt = 0;
        // An empty code list adds nothing and is only logged.
        if(ListLib.isEmpty(rcNeedTcList)) {
            CawLog.info("There is no valid reverse charge tax code");
            return calcAmt;
        }
        // get the tax code need to copy in
        Long m_id = mainsetting.getLong(1, "id");
        Long beId = mainsetting.getLong(1, "beId");
        Long taxRepTypeId = mainsetting.getLong(1, "taxRepTypeId");
        String fileFormat = mainsetting.getString(1, "fileFormat");
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.id");
        sb.append(" from taxrepgensetting a, taxrepgensettingt b");
        sb.append(" where a.id = b.hId");
        sb.append(" and a.id != " + m_id);
        sb.append(" and a.beId = " + beId);
        sb.append(" and a.taxRepTypeId = " + taxRepTypeId);
        sb.append(" and a.fileFormat = '" + escapeSqlText(fileFormat) + "'");
        sb.append(" and b.fieldName = 'PurchaseValueSGD'");
        SqlTable purTable = CawDs.getResult(sb.toString());
        // With no other purchase setting the rule adds nothing.
        if(purTable == null || purTable.size() == 0) {
            CawLog.info("The purchase data does not exist");
            return calcAmt;
        }
        // use Entity EAO to load an entity with data
        SqlEntityEAOLocal entityEAO  = null;
        try {
            entityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        // the source field from copy record
        String pur_srcField = "";
        // Supply fields map to their purchase counterparts and GST fields keep their names. Any
        // other field makes the rule add 0.
        switch (dataSrcField){
            case "SupplyValueSGD":
                pur_srcField = "PurchaseValueSGD";
                break;
            case "GSTValueSGD":
                pur_srcField = "GSTValueSGD";
                break;
            case "SupplyFCY":
                pur_srcField = "PurchaseFCY";
                break;
            case "GSTFCY":
                pur_srcField = "GSTFCY";
                break;
        }
        if(StringLib.isEmpty(pur_srcField))
            return 0;

        for(int purRow : purTable) {
            SqlTable pur_bodydata = null;
            // Cached body data is keyed by purchase setting id and reused whatever code list the
            // current rule uses.
            if(cacheRcDataSet.containsKey(purTable.getLong(purRow, "id"))) {
                pur_bodydata = cacheRcDataSet.get(purTable.getLong(purRow, "id"));
            }else {
                SeReadParam taxRepParam = new SeReadParam("taxRepGenSetting");
                taxRepParam.setEntityId(purTable.getLong(purRow, "id"));
                SqlEntity taxRepEntity = entityEAO.loadEntity(taxRepParam);
                if (taxRepEntity == null)
                    continue;
                SqlTable p_settingt = taxRepEntity.getData("taxrepgensettingt");
                SqlTable p_datamap = taxRepEntity.getData("taxrepgendatamap");
                SqlTable p_datasubfooter = taxRepEntity.getData("taxrepgendatasubfooter");
                SqlTable p_sprule = taxRepEntity.getData("taxrepgensprule");
                // assign the linkKey to a list for reuse
                List<String> purLinkKeyList = new ArrayList<>();
                Map<String, String> purLkFieldMap = new HashMap<>();
                // merge the datamap and datasubfooter
                this.mergeDataMapAndSubfooter(p_settingt, p_datamap, p_datasubfooter);
                // get p_setting linkkey and fieldname
                for(int settingRow : p_settingt) {
                    String curLk = p_settingt.getString(settingRow, "linkKey");
                    if(!StringLib.isEmpty(curLk)) {
                        purLinkKeyList.add(curLk);
                        purLkFieldMap.put(curLk, p_settingt.getString(settingRow, "fieldName"));
                    }
                }
                // getBodyDataSrc sorts loadDataTable in place, so the caller's load-data rows are
                // reordered here.
                pur_bodydata = this.getBodyDataSrc(p_settingt, p_datamap, p_sprule, loadDataTable, purLinkKeyList, purLkFieldMap);
                cacheRcDataSet.put(purTable.getLong(purRow, "id"), pur_bodydata);
            }

            if(pur_bodydata == null || pur_bodydata.size() == 0) {
                continue;
            }
            // A purchase setting whose body lacks any of the four purchase columns adds nothing.
            if(!pur_bodydata.isFieldExist("PurchaseValueSGD") || !pur_bodydata.isFieldExist("GSTValueSGD") || !pur_bodydata.isFieldExist("PurchaseFCY") || !pur_bodydata.isFieldExist("GSTFCY")) {
                continue;
            }
            for(int bodyRow : pur_bodydata) {
                // Body rows are matched on their TaxCode text against the code list, and only
                // matching rows add to the total.
                if(rcNeedTcList.contains(ConvertLib.toString(pur_bodydata.getValue(bodyRow , "TaxCode")))) {
                    calcAmt += this.getAbsValue(ConvertLib.toDouble(pur_bodydata.getValue(bodyRow, pur_srcField)), absValue);
                }
            }
        }
        return calcAmt;
    }

    /**
     * Only SupplyValueSGD lines take the realized rate difference; every other field returns 0.
     * The result is the sum of that column over all rate rows, or 0 when there are none.
     */
    private double gstReturnHandleRealizeRateDiff(SqlTable rateInfo, String dataSrcField, boolean absValue) {
        double calcAmt = 0;
        String rateSrcField = "";
        switch (dataSrcField){
            case "SupplyValueSGD":
                rateSrcField = "SupplyValueSGD";
                break;
        }
        if(StringLib.isEmpty(rateSrcField))
            return 0;
        if(rateInfo != null) {
            for(int rateRow : rateInfo) {
                calcAmt += this.getAbsValue(ConvertLib.toDouble(rateInfo.getValue(rateRow, rateSrcField)), absValue);
            }
        }
        return calcAmt;
    }

    /**
     * Returns each account's balance up to and including asAtDate for the entity, as the sum of
     * each entry's domAmt times its c_d, with the account's code and description.
     */
    @Override
    public SqlTable getAccBal(Long beId, Date asAtDate) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.accId, b.code as AccountID");
        sb.append(", b.`desc` as AccountName");
        sb.append(", sum(domAmt * c_d) as domAmt");
        sb.append(" from t as a, chacc b");
        sb.append(" where a.tDate <= '" + DateLib.dateToString(asAtDate) + "'");
        sb.append(" and a.beId = " + beId);
        sb.append(" and a.accId = b.id");
        sb.append(" group by a.accId");
        return CawDs.getResult(sb.toString());
    }

    /**
     * Calls get_iaf_realizedexgain with the entity, the currency id and the period dates written
     * by DateLib, and returns its first result.
     */
    @Override
    public SqlTable getRealizeRateDiff(Long beId, Long beCurId, Date sDate, Date eDate) {
        StringBuilder sb = new StringBuilder();
        sb.append("call get_iaf_realizedexgain(");
        sb.append(beId + "");
        sb.append("," + beCurId);
        sb.append(",'" + DateLib.dateToString(sDate) + "'");
        sb.append(",'" + DateLib.dateToString(eDate) + "'");
        sb.append(")");
        return CawDs.getResult(sb.toString());
    }

    /**
     * For example -12.5 becomes 12.5 when absValue is true and stays -12.5 otherwise.
     */
    private double getAbsValue(double value, boolean absValue) {
        return absValue ?MathLib.abs(value):value;
    }

    /**
     * Doubles each backslash and each single quote for use inside a quoted SQL literal; "it's"
     * becomes "it''s" and "a\b" becomes "a\\b". Null is returned unchanged.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Passes straight through to MacCheckerUtil, which maps the reference tables for the condition
     * check.
     */
    private static Map<String, SqlTable> getRefTableMap(Map<String, SqlTable> refDatas, String mainTableName, String sourceTableName, SqlTable sourceTable) {
        return MacCheckerUtil.getRefTableMap(refDatas, mainTableName, sourceTableName, sourceTable);
    }

    /**
     * Saves the file, then writes one iafgenresult header and one iafgenresultt line for each
     * load-data row. Returns false when the file or the header is not saved. Errors saving a line
     * are only printed, and the method still returns true.
     */
    public boolean updateIafGenResult(File file, Long beId, Long taxRepTypeId, Long genUid, Date periodFrom, Date periodTo, String fileType, String fileName, SqlTable loadDataTable) {
        String genIdCol = "";
        String extension = "";
        // The file type picks the stored extension. A type other than txt, xml or gstReturn is
        // saved with an empty extension.
        if(fileType.equals("txt")) {
            extension = ".txt";
            genIdCol = "genGstTxtId";
        }else if (fileType.equals("xml")) {
            extension = ".xml";
            genIdCol = "genGstXmlId";
        }else if(fileType.equals("gstReturn")) {
            extension = ".xlsx";
            genIdCol = "genGstReturnId";
        }
        // save the generated file and insert the generate record
        long fileId = 0;
        try {
            fileId = fileEao.saveFile(extension, FileLib.getBytes(file), fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file id of 0 means the save failed or threw, and no result record is written.
        if(fileId == 0) {
            CawLog.info("Save file error");
            return false;
        }

        SqlTable table = this.sqlTableCurdEao.getEmptyTable("iafgenresult");
        int rec = table.addRow();
        table.setValue(rec, "beId", beId);
        table.setValue(rec, "taxRepTypeId", taxRepTypeId);
        table.setValue(rec, "fileType", fileType);
        table.setValue(rec, "periodFrom", periodFrom);
        table.setValue(rec, "periodTo", periodTo);
        table.setValue(rec, "genDate", DateLib.getCurTime());
        table.setValue(rec, "genUid", genUid);
        table.setValue(rec, "fileId", fileId);
        StUpdateParam saveP = new StUpdateParam();
        saveP.setTableName("iafgenresult");
        saveP.setData(table);

        long id = 0;
        try {
            id = this.sqlTableCurdEao.save(saveP);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // When the header save fails the method returns false, and the file saved above stays
        // stored.
        if(id <= 0)
            return false;
        // loop all the gen module and tranId
        if(loadDataTable != null) {
            for(int loadRow : loadDataTable) {
                // Each line is saved on its own with a fresh table, pointing at the header through
                // hId.
                table = this.sqlTableCurdEao.getEmptyTable("iafgenresultt");
                rec = table.addRow();
                table.setValue(rec, "hId", id);
                table.setValue(rec, "module", loadDataTable.getString(loadRow, "module"));
                table.setValue(rec, "tranId", loadDataTable.getLong(loadRow, "tranId"));
                saveP = new StUpdateParam();
                saveP.setTableName("iafgenresultt");
                saveP.setData(table);

                try {
                    this.sqlTableCurdEao.save(saveP);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns every result header for the entity and report type, reverted ones included.
     */
    public SqlTable getIafGenResult(Long beId, Long taxRepTypeId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from iafgenresult");
        sb.append(" where beId = " + beId);
        sb.append(" and taxRepTypeId = " + taxRepTypeId);
        sb.append(";");
        return CawDs.getResult(sb.toString());
    }

    /**
     * Returns a JSON object holding the file and the first value of the response's fileName
     * header. Returns null when the response is not OK or has no entity. An id of 0 or less skips
     * the lookup.
     */
    public JSONObject getIafGenFile(Long fileId) {
        JSONObject jsonObj = new JSONObject();
        Response fileResp = null;
        if(fileId > 0) {
            fileResp = fileEJB.getFile(fileId);
        }
        // download the gst file from server
        if (RestFulLib.isResponseOK(fileResp) && fileResp.getEntity() != null) {
            File file = (File) fileResp.getEntity();
            String fileName = (String) fileResp.getHeaders().get("fileName").get(0);
            jsonObj.put("file", file);
            jsonObj.put("fileName", fileName);
            return jsonObj;
        } else {
            return null;
        }
    }

    /**
     * Marks the header as reverted and keeps its lines. The history queries ignore reverted
     * headers, so its documents show as not generated again.
     */
    public boolean revertIafGenResult(Long id) {
        StringBuilder sb = new StringBuilder();
        sb.append("update iafgenresult");
        sb.append(" set revert = 1");
        sb.append(" where id != 0 and id = " + id);
        try {
            CawDs.runUpdate(sb.toString());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the header first and then its lines. A failure on the header leaves the lines
     * untouched, and a failure on the lines returns false after the header is already gone.
     */
    public boolean deleteIafGenResult(Long id) {
        StDeleteParam stDelParam = new StDeleteParam();
        stDelParam.setTableName("iafgenresult");
        stDelParam.setSimpleCond("id = " + id);
        try {
            this.sqlTableCurdEao.delete(stDelParam);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        stDelParam = new StDeleteParam();
        stDelParam.setTableName("iafgenresultt");
        stDelParam.setSimpleCond("hId = " + id);
        try {
            this.sqlTableCurdEao.delete(stDelParam);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every result line for each load-data row's module and tranId across all headers, and
     * leaves the headers in place. It stops at the first failure, and lines already deleted stay
     * deleted.
     */
    public boolean gstRevert(SqlTable loadDataTable) {
        for(int loadRow : loadDataTable) {
            StDeleteParam stDelParam = new StDeleteParam();
            stDelParam.setTableName("iafgenresultt");
            stDelParam.setSimpleCond("module = '" + escapeSqlText(loadDataTable.getString(loadRow, "module")) + "' and tranId = " + loadDataTable.getLong(loadRow, "tranId"));
            try {
                this.sqlTableCurdEao.delete(stDelParam);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Adds three text columns per linkKey to the data map in place, then copies each subfooter
     * row's fsOption, mapField and udfString into the data map row with the same footerKey. For
     * example a subfooter row with footerKey F, linkKey K and fsOption "field" sets
     * field_linkKey_K to "field" on row F.
     */
    public void mergeDataMapAndSubfooter(SqlTable settingt, SqlTable datamap, SqlTable datasubfooter) {
        for(int settingRow : settingt) {
            String curLk = settingt.getString(settingRow, "linkKey");
            // Link keys are trimmed here and when values are copied, so " K" and "K" name the same
            // columns.
            if(!StringLib.isEmpty(curLk)) {
                datamap.addField(new SqlTableField("field_linkKey_" + curLk.trim(), String.class));
                datamap.addField(new SqlTableField("map_linkKey_" + curLk.trim(), String.class));
                datamap.addField(new SqlTableField("udf_linkKey_" + curLk.trim(), String.class));
            }
        }
        // loop in the datasubfooter to merge and build the data
        TableStaticIndexAdapter mapIndex = new TableStaticIndexAdapter(datamap) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        mapIndex.action();
        for(int subRow : datasubfooter) {
            String curFk = datasubfooter.getString(subRow, "footerKey");
            String curLk = datasubfooter.getString(subRow, "linkKey");
            int seekRow = mapIndex.seek(curFk);
            // Subfooter rows whose footerKey is not in the data map are ignored, and seek gives a
            // single row for each key.
            if(seekRow > 0) {
                datamap.setValue(seekRow, "field_linkKey_" + curLk.trim(), datasubfooter.getValue(subRow, "fsOption"));
                datamap.setValue(seekRow, "map_linkKey_" + curLk.trim(), datasubfooter.getValue(subRow, "mapField"));
                datamap.setValue(seekRow, "udf_linkKey_" + curLk.trim(), datasubfooter.getValue(subRow, "udfString"));
            }
        }
    }

    /**
     * Resets the three file-type flags of each load-data row from non-reverted history, module by
     * module, and returns the same table changed in place. Unlike getGstLoadData, flags are set to
     * false when no history exists.
     */
    public SqlTable chkRecIafGenStatus(SqlTable loadDataTable) {
        SqlTable distModule = MacSqlTableLib.selectDistinctTable(loadDataTable, "module");
        for(int row : distModule) {
            String curModule = distModule.getString(row, "module");
            // The copy of this module's rows only supplies the ids for the IN list; the flags are
            // written back to loadDataTable itself.
            SqlTable m_loadDataTable = loadDataTable.genEmptyTable();
            ITableAppend append =  new TableAppendAuto(m_loadDataTable, loadDataTable) {
                public boolean condition() {
                    return loadDataTable.getValueStr(incRow, "module").equals(curModule);
                }
            };
            append.action();
            StringBuilder idStr = new StringBuilder();
            for(int mRow : m_loadDataTable) {
                if (idStr.length() > 0)
                    idStr.append(",");
                idStr.append(m_loadDataTable.getLong(mRow, "tranId"));
            }
            StringBuilder sqlBd = new StringBuilder();
            sqlBd.append("select b.module, b.tranId, a.fileType");
            sqlBd.append(" from iafgenresultt b, iafgenresult a");
            sqlBd.append(" where a.id != 0");
            sqlBd.append(" and a.id = b.hId");
            sqlBd.append(" and b.tranId in (" + idStr.toString() + ")");
            sqlBd.append(" and b.module = '" + escapeSqlText(curModule) + "'");
            sqlBd.append(" and a.revert = 0");
            SqlTable genHistTable = CawDs.getResult(sqlBd.toString());
            // Uses the same "module^.^tranId^.^fileType" key as getGstLoadData, so the seeks below
            // match one generated file type each.
            TableStaticIndexAdapter genHistIndex = new TableStaticIndexAdapter(genHistTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module") + "^.^" + src.getValueStr(srcRow, "tranId") + "^.^" + src.getValueStr(srcRow, "fileType");
                }
            };
            genHistIndex.action();

            for(int j : loadDataTable) {
                // rows of other modules are handled in their own pass
                if(!curModule.equals(loadDataTable.getString(j, "module")))
                    continue;
                if(genHistIndex.seek(curModule + "^.^" + loadDataTable.getLong(j, "tranId") + "^.^" + "txt") > 0) {
                    loadDataTable.setValue(j, "genFileTxt", true);
                }else {
                    loadDataTable.setValue(j, "genFileTxt", false);
                }

                if(genHistIndex.seek(curModule + "^.^" + loadDataTable.getLong(j, "tranId") + "^.^" + "xml") > 0) {
                    loadDataTable.setValue(j, "genFileXml", true);
                }else {
                    loadDataTable.setValue(j, "genFileXml", false);
                }

                if(genHistIndex.seek(curModule + "^.^" + loadDataTable.getLong(j, "tranId") + "^.^" + "gstReturn") > 0) {
                    loadDataTable.setValue(j, "genGstReturn", true);
                }else {
                    loadDataTable.setValue(j, "genGstReturn", false);
                }
            }
        }
        return loadDataTable;
    }
}
