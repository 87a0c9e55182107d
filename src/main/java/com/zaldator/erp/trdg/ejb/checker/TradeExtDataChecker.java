/*
 * Runs a set of before-save checks, plus one before-save rewrite, for documents of the "ce01_trdg"
 * application module and its trading UDF editors; the framework finds each method through its
 * EntityCheck annotation. Every method first tests whether the program belongs to that module or
 * editor, then looks for a flag in the save's JSON parameters, then reads rows from the SqlEntity
 * being saved, taking beId from row 1 of the main table. The checks either return null or return
 * CheckMsg objects whose MsgLocators name each offending table, column and row.
 * updateFooterTranIdLot changes no result and writes source-link columns straight into the footer
 * rows of the entity.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.erp.core.stCodeHandler.CoreHandlerLib;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields; each method depends only on its SeSaveParam argument and on static helpers, so
 * the methods share no state and can run in any order the checkOrder values give.
 */
public class TradeExtDataChecker {

    /**
     * Checks that lookup ids entered in any table of the module point at records the search
     * service can find. The search is scoped to a header id, which depends on the column's
     * pattern, or it is handed to CoreHandlerLib for typed source ids.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE})
    public CheckMsg checkLookupValue(SeSaveParam saveParam) {
        CheckMsg result = null;
        String programId = saveParam.getMenuCode();
        if(!MacUtil.matchAppModule(programId, "ce01_trdg") && !TradeUtil.isTradingUdfEditor(programId)) {
            return result;
        }
        // The check runs when the EXTDATE_RUN_CHECK key is present, whatever its value, or when
        // runExtDataChecker_checkLookup is true. Import checking and import saving always skip it.
        if(!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK") && !saveParam.getJsonParam().getBooleanValue("runExtDataChecker_checkLookup")) {
            return result;
        }
        if(saveParam.getJsonParam().getBooleanValue("import_check") || saveParam.getJsonParam().getBooleanValue("import_save")) return result;
        SearchLocal search = MacEJBLib.getSearchEJB();
        if(search == null) return result;
        // The message is built before any row is read and collects locators as the loop goes; the
        // final test turns it back into null when no locator was added.
        result = CheckMsgLib.createMsg(CawError.DATATRAN_INVALIDLOOKUPVALUE,"invalid lookup value");
        SqlEntity sqlEntity = saveParam.getSqlEntity();
        SqlTable main = sqlEntity.getMainData();
        // Row 1 of the main table supplies the document id and beId for every table below; an id
        // of 0 marks a record that is not yet saved.
        long id = main.getLong(1, "id");
        long beId = main.getLong(1, "beId");
        Module module = saveParam.getModuleInfo();
        for (String tableName : module.getTable().keySet()) {
            SqlTable table = sqlEntity.getData(tableName);
            if (table == null || table.size() == 0) continue;
            DdTable ddTable = CawGlobal.getDDTable(tableName);
            for (DdColumn col : ddTable.getColumn().values()) {
                String colName = col.getName();
                String pattern = col.getDefPattern();
                // The access, expiry, approval and lock filters are requested only for unsaved
                // records, so editing an existing document never fails because a referenced record
                // has since expired or been locked.
                boolean isNew = id == 0;
                boolean checkAccess = isNew && col.isCheckAccess();
                boolean checkExpired = isNew && col.isCheckExpired();
                boolean checkApv = isNew && col.isCheckApv();
                boolean checkLocked = isNew && col.isCheckLocked();
                // A contact or salesman id is valid only under its header: a vendor for the
                // venContact pattern, a customer for salesMan.
                if("manId".equals(colName)) {
                    for(Integer rec : table) {
                        long manId = table.getLong(rec, colName);
                        if(manId==0) continue;
                        long hId = 0;
                        // Any other pattern leaves hId at 0, so for such a column every nonzero
                        // manId goes to the zero-header branch below.
                        if("venContact".equals(pattern)) hId = table.getLong(rec, "venId");
                        else if("salesMan".equals(pattern)) hId = table.getLong(rec, "cusId");

                        // With no header to search under, the id is flagged at once without a
                        // search; the last argument tells addLocator whether the row belongs to
                        // the main table.
                        if(hId==0) {
                            CoreHandlerLib.addLocator(tableName, colName, result, id, rec, tableName.equals(sqlEntity.getMainTableName()));
                            continue;
                        }
                        // Two equality conditions are appended to the pattern's search. For
                        // example, manId 15 with venId 7 under venContact searches id = "15" and
                        // hId = "7" and passes only if a row comes back.
                        StParameter stParam = CoreHandlerLib.initParamter(pattern, programId, beId, checkAccess, checkExpired, checkApv, checkLocked);
                        FormatCond idCond = new FormatCond();
                        idCond.setLeftField("id");
                        idCond.setOperator(Operators.EQUAL.getValue());
                        idCond.setRightField(ConvertLib.toString(manId));
                        stParam.getAppendConds().add(idCond);
                        FormatCond hIdCond = new FormatCond();
                        hIdCond.setLeftField("hId");
                        hIdCond.setOperator(Operators.EQUAL.getValue());
                        hIdCond.setRightField(ConvertLib.toString(hId));
                        stParam.getAppendConds().add(hIdCond);
                        SearchResult sResult = search.searchData(stParam);
                        SqlTable sTable = sResult.getResultTable();
                        // An empty or null result table means the id is not found under that
                        // header, with the access filters applied.
                        if(sTable == null || sTable.size() == 0) CoreHandlerLib.addLocator(tableName, colName, result, id, rec, tableName.equals(sqlEntity.getMainTableName()));
                    }
                } else if("shipCodeId".equals(colName) && "salesShipCode".equals(pattern)) {
                    // Ship codes are searched under the customer in the same way as contacts, but
                    // only for the salesShipCode pattern.
                    for(Integer rec : table) {
                        long shipCodeId = table.getLong(rec, colName);
                        if(shipCodeId==0) continue;
                        long hId = 0;
                        // The row's own cusId is used when the table has that column; otherwise
                        // the document header's cusId is used. A zero customer skips the row
                        // instead of flagging it, unlike the manId branch.
                        if(table.isFieldExist("cusId")) hId = table.getLong(rec, "cusId");
                        else if(main.isFieldExist("cusId")) hId = main.getLong(1, "cusId");
                        if(hId==0) continue;
                        StParameter stParam = CoreHandlerLib.initParamter(pattern, programId, beId, checkAccess, checkExpired, checkApv, checkLocked);
                        FormatCond idCond = new FormatCond();
                        idCond.setLeftField("id");
                        idCond.setOperator(Operators.EQUAL.getValue());
                        idCond.setRightField(ConvertLib.toString(shipCodeId));
                        stParam.getAppendConds().add(idCond);
                        FormatCond hIdCond = new FormatCond();
                        hIdCond.setLeftField("hId");
                        hIdCond.setOperator(Operators.EQUAL.getValue());
                        hIdCond.setRightField(ConvertLib.toString(hId));
                        stParam.getAppendConds().add(hIdCond);
                        SearchResult sResult = search.searchData(stParam);
                        SqlTable sTable = sResult.getResultTable();
                        if(sTable == null || sTable.size() == 0) CoreHandlerLib.addLocator(tableName, colName, result, id, rec, tableName.equals(sqlEntity.getMainTableName()));
                    }
                } else if(!col.isCheckLookupVal()) {
                    // Columns that are not flagged for the standard lookup check are checked here
                    // only if they name a multi-lookup type column that exists in the table.
                    String typeField = col.getMultiLookup();
                    if(StringLib.isEmpty(typeField) || !table.isFieldExist(typeField)) continue;
                    // Only these five id/type column pairs are checked; any other multi-lookup
                    // column passes unchecked.
                    if(    ("sourceId".equals(colName) && "sourceType".equals(typeField))
                            ||("reDeliveryId".equals(colName) && "reDeliveryType".equals(typeField))
                            ||("sTranId".equals(colName) && "sTranType".equals(typeField))
                            ||("prqSourceId".equals(colName) && "prqSourceType".equals(typeField))
                            ||("asnRefId".equals(colName) && "asnRefType".equals(typeField))
                            )
                        for(Integer rec : table) {
                            long sourceId = table.getLong(rec, colName);
                            if(sourceId==0) continue;
                            String sourceType = table.getValueStr(rec, typeField);
                            // The type is read per row, so rows of one table may be checked
                            // against different source types; an id of 0 means no link and is
                            // skipped.
                            if(!CoreHandlerLib.isIdValid(search, sourceType, programId, sourceId, beId, checkAccess, checkExpired, checkApv, checkLocked)) CoreHandlerLib.addLocator(tableName, colName, result, id, rec, tableName.equals(sqlEntity.getMainTableName()));
                        }
                }
            }
        }
        // Non-null only when at least one locator was added.
        if (result.getLocators().size()>0) return result;
        return null;
    }

    /**
     * Rejects footer and lot-number rows whose location id is not among the locations of the
     * location types allowed by this program's trade module setting.
     */
    @SuppressWarnings({ "rawtypes" })
    @EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE}, checkOrder = 99, actionBreaker = true)
    public CheckMsg checkUnmatchLocType(SeSaveParam saveParam) {
        CheckMsg result = null;

        String programId = saveParam.getMenuCode();
        if(!MacUtil.matchAppModule(programId, "ce01_trdg") && !TradeUtil.isTradingUdfEditor(programId)) {
            return result;
        }
        // Unlike the lookup check, only the EXTDATE_RUN_CHECK key enables this check.
        if(!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) return result;
        SqlEntity sqlEntity = saveParam.getSqlEntity();
        Long beId = sqlEntity.getMainData().getLong(1, "beId");
        // The check applies only when row 1 of the setting marks the program as an inventory
        // program and gives a non-empty list of location types.
        SqlTable settingTable = TradeUtil.getTradeModuleSetting(beId, programId);
        if(settingTable == null || settingTable.size() <= 0) return result;
        boolean isInventory = settingTable.getBoolean(1, "isInventory");
        String locTypeList = settingTable.getValueStr(1, "locTypeList");
        if(!isInventory || StringLib.isEmpty(locTypeList)) return result;
        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        if(search == null) return result;
        List<FormatCond> conds = new ArrayList<>();
        // A single "in" condition on locTypeId selects every location of the allowed types for
        // this beId.
        conds.add(MacUtil.simpleCond("locTypeId", "in", locTypeList));
		SqlTable locTable = search.searchData(beId, "loc", null, conds, false);
        if(locTable == null || locTable.size() < 0) return result;
		// Keys the index by the string form of each location's id, so a lookup must pass the same
		// text form of the id.
		ITableStaticIndex availableLoc = new TableStaticIndexAdapter(locTable) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "id");
			}
		};
		// action builds the index from locTable; seek calls made before it would have no index to
		// search.
		availableLoc.action();
        SqlTable moduleTable = TradeUtil.getInventoryConfTable(beId, programId);
        if (moduleTable == null || moduleTable.size() <= 0) return result;
        // Reduces the inventory configuration to distinct table and column name sets, so each
        // footer and lot table is scanned once per distinct pair, not once per configuration row.
        SqlTable distTable = MacSqlTableLib.selectDistinctTable(moduleTable, new String[]{"footerTableName","locFieldName","lotnoTableName","lotnoLocName"});
        for(int rec = 1; rec <= distTable.size(); rec++) {
            String footerTableName = distTable.getValueStr(rec, "footerTableName");
            String footerLocFieldname = distTable.getValueStr(rec, "locFieldName");
            SqlTable footerTable = sqlEntity.getData(footerTableName);
            if(footerTable != null && footerTable.size() > 0) {
                for(int index = 1; index <= footerTable.size(); index++) {
                    long locId = footerTable.getLong(index, footerLocFieldname);
                    if(locId == 0) continue;
                    // A location id such as 42 is looked up as the key "42"; a non-positive seek
                    // result is treated as not found among the allowed locations.
                    if(availableLoc.seek(locId + "") <= 0) {
                        // The message is created on the first failure only, so a clean document
                        // returns null.
                        if(result == null) {
                            result = CheckMsgLib.createMsg(TrdgError.AVAIL_LOC_ERROR, "");
                        }
                        MsgLocator locator = new MsgLocator(footerTableName, footerLocFieldname);
                        locator.setRow(index);
                        result.getLocators().add(locator);
                    }
                }
            }
            // Lot-number rows are checked against the same allowed-location index, using the lot
            // table and location column named in the same configuration row.
            String lotnoTableName = distTable.getValueStr(rec, "lotnoTableName");
            String lotnoLocFieldname = distTable.getValueStr(rec, "lotnoLocName");
            SqlTable lotnoTable = sqlEntity.getData(lotnoTableName);
            if(lotnoTable != null && lotnoTable.size() > 0) {
                for(int index = 1; index <= lotnoTable.size(); index++) {
                    long locId = lotnoTable.getLong(index, lotnoLocFieldname);
                    if(locId == 0) continue;
                    if(availableLoc.seek(locId + "") <= 0) {
                        if(result == null) {
                            result = CheckMsgLib.createMsg(TrdgError.AVAIL_LOC_ERROR, "");
                        }
                        MsgLocator locator = new MsgLocator(lotnoTableName, lotnoLocFieldname);
                        locator.setRow(index);
                        result.getLocators().add(locator);
                    }
                }
            }
        }
		// Null unless at least one row holds a location outside the allowed types.
		return result;
	}

    /**
     * Flags rows of the lot-number tables that are not tied to a footer line, meaning their
     * footerKey is empty, when the business entity and program use lot-number tables.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE}, checkOrder = 99, actionBreaker = true)
    public CheckMsg checkUnmatchLotnoTable(SeSaveParam saveParam) {

        String programId = saveParam.getMenuCode();
        if (!MacUtil.matchAppModule(programId, "ce01_trdg") && !TradeUtil.isTradingUdfEditor(programId)) {
            return null;
        }
        if (!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) return null;

        SqlEntity sqlEntity = saveParam.getSqlEntity();
        Long beId = sqlEntity.getMainData().getLong(1, "beId");
        // A zero beId means no business entity is known, so no setting can be looked up and the
        // check is skipped.
        if (beId == 0) return null;
        // Lot numbers must be enabled, the program must be an inventory module, and it must use a
        // lot-number table; if any test fails there is nothing to check.
        if(!TradeUtil.getUseLotno(beId)) return null;
        if(!TradeUtil.checkInventoryModule(beId, programId)) return null;
        if(!TradeUtil.checkUseLotnoTable(beId, programId)) return null;

        Module module = CawGlobal.getModule(programId);
        if(module == null) return null;
        CheckMsg result = null;
        // The mainLotno module parameter names the lot table for the main footer; if the parameter
        // is absent, that table is not checked.
        if(module.getParam().containsKey("mainLotno")) {
            String mainLotnoTableName = module.getParam().get("mainLotno");
            SqlTable mainLotnoTable = sqlEntity.getData(mainLotnoTableName);
            if(mainLotnoTable != null && mainLotnoTable.size() > 0) {
                for(int i = 1; i <= mainLotnoTable.size(); i++) {
                    // Each row with an empty footerKey is flagged.
                    if(mainLotnoTable.getValueStr(i, "footerKey").isEmpty()) {
                        if(result == null) {
                            result = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                            // The detail text is set once, when the shared message is first
                            // created.
                            result.setInfo_desc(CawGlobal.getMess("ce01_trdg.subFooterErrorInfo"));
                        }
                        // Two locators per row mark both the product and the lot cell of the
                        // unlinked row.
                        MsgLocator locator = new MsgLocator(mainLotnoTableName, "proId");
                        locator.setRow(i);
                        result.getLocators().add(locator);
                        MsgLocator lotLocator = new MsgLocator(mainLotnoTableName, "lot");
                        lotLocator.setRow(i);
                        result.getLocators().add(lotLocator);
                    }
                }
            }
        }
        // The matLotno table adds its locators to the same message as the main lot table, so one
        // result can cover both tables.
        if(module.getParam().containsKey("matLotno")) {
            String matLotnoTableName = module.getParam().get("matLotno");
            SqlTable matLotnoTable = sqlEntity.getData(matLotnoTableName);
            if(matLotnoTable != null && matLotnoTable.size() > 0) {
                for(int i = 1; i <= matLotnoTable.size(); i++) {
                    if(matLotnoTable.getValueStr(i, "footerKey").isEmpty()) {
                        if(result == null) {
                            result = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                            result.setInfo_desc(CawGlobal.getMess("ce01_trdg.subFooterErrorInfo"));
                        }
                        MsgLocator locator = new MsgLocator(matLotnoTableName, "proId");
                        locator.setRow(i);
                        result.getLocators().add(locator);
                        MsgLocator lotLocator = new MsgLocator(matLotnoTableName, "lot");
                        lotLocator.setRow(i);
                        result.getLocators().add(lotLocator);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reports missing configuration the program needs before it can save, and returns one message
     * per missing setting so all of them can be reported together.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE}, checkOrder = 100, actionBreaker = true)
    public List<CheckMsg> checkConfigSetting(SeSaveParam saveParam) {

        List<CheckMsg> result = ListLib.newList();
        String programId = saveParam.getMenuCode();
        if (!MacUtil.matchAppModule(programId, "ce01_trdg") && !TradeUtil.isTradingUdfEditor(programId)) {
            return null;
        }
        // Besides EXTDATE_RUN_CHECK, the presence of the multi-flow key also enables this check.
        if (!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK") && !saveParam.getJsonParam().containsKey(MultiFlowUtil.multiFlowKey)) return null;

        SqlEntity sqlEntity = saveParam.getSqlEntity();
        Long beId = sqlEntity.getMainData().getLong(1, "beId");
        if (beId == 0) return null;
        // For inventory programs the lot-number configuration is needed only when lot numbers are
        // used, while the inventory configuration is always needed.
        if(TradeUtil.checkInventoryModule(beId, programId)) {
            if(TradeUtil.getUseLotno(beId) && TradeUtil.getMainLotnoConfTable(beId) == null) {
                result.add(CheckMsgLib.createMsg(TrdgError.LOTNOCONF_NOT_SET, ""));
            }
            if(TradeUtil.getInventoryConfTable(beId, programId) == null) {
                result.add(CheckMsgLib.createMsg(TrdgError.STKCONF_NOT_SET, ""));
            }
        }
        Module module = CawGlobal.getModule(programId);
        // Only modules with a tradeType parameter need the trading settings of the business
        // entity.
        if(module != null && module.getParam().containsKey("tradeType")) {
            SqlTable data = TradeUtil.getTradingSettingData(beId);
            if(data == null) {
                result.add(CheckMsgLib.createMsg(TrdgError.TRDGSET_NOT_SET, ""));
            }
        }
        BsFlow flow = BsFlowUtil.getBsFlow(programId);
        // A business flow that lists source types needs this program's trade module setting; a
        // null or empty setting is reported.
        if(flow != null && flow.getSourceTypeList().size() > 0) {
            SqlTable viewSetting = TradeUtil.getTradeModuleSetting(beId, programId);
            if(viewSetting == null || viewSetting.size() == 0) {
                result.add(CheckMsgLib.createMsg(TrdgError.BSFLOW_SOURCE_NOT_SET, ""));
            }
        }
        // An empty list means every setting is present; null is returned only when the check does
        // not apply.
        return result;
    }

    /**
     * Blocks saving of the qc, exstk and exstkin programs when quality control is not enabled for
     * the business entity.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE}, checkOrder = 101, actionBreaker = true)
    public CheckMsg checkEnableQC(SeSaveParam saveParam) {

        // The module test uses getModule, while the editor test and the program test use the menu
        // code.
        if (!MacUtil.matchAppModule(saveParam.getModule(), "ce01_trdg") && !TradeUtil.isTradingUdfEditor(saveParam.getMenuCode())) {
            return null;
        }
        if (!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) return null;
        if (!MacUtil.isIn(saveParam.getMenuCode(), "qc", "exstk", "exstkin")) return null;

        SqlEntity sqlEntity = saveParam.getSqlEntity();
        Long beId = sqlEntity.getMainData().getLong(1, "beId");
        if (beId == 0) return null;
        if(!TradeUtil.isQCEnabled(beId)) return CheckMsgLib.createMsg(TrdgError.QC_NOT_ENABLED,"");
        return null;
    }

    /**
     * Blocks saving of the asb and dsb programs when PapdUtil reports the feature as disabled for
     * the business entity.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = {CheckType.SAVE}, checkOrder = 103, actionBreaker = true)
    public CheckMsg checkEnablePapd(SeSaveParam saveParam) {

        if (!MacUtil.matchAppModule(saveParam.getModule(), "ce01_trdg") && !TradeUtil.isTradingUdfEditor(saveParam.getMenuCode())) {
            return null;
        }
        if (!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) return null;
        if (!MacUtil.isIn(saveParam.getMenuCode(), "asb", "dsb")) return null;

        SqlEntity sqlEntity = saveParam.getSqlEntity();
        Long beId = sqlEntity.getMainData().getLong(1, "beId");
        if (beId == 0) return null;
        if (!PapdUtil.enablePapd(beId)) return CheckMsgLib.createMsg(TrdgError.PAPD_NOT_ENABLED, "");
        return null;
    }

    /**
     * Before save, fills each main-footer row's sales order, purchase order, ASN, re-delivery, QC
     * and vendor delivery note links from its source line. The values come either directly from
     * the row's source columns or from the matching line of the source document read from the
     * database.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder = 104)
    public CheckMsg updateFooterTranIdLot(SeSaveParam saveParam) {

        // result is never assigned, so this method always returns null; its job is done by writing
        // into the footer table.
        CheckMsg result = null;
        if (!MacUtil.matchAppModule(saveParam.getModule(), "ce01_trdg") && !TradeUtil.isTradingUdfEditor(saveParam.getMenuCode())) {
            return null;
        }
        if (!saveParam.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) return null;
        SqlEntity sqlEntity = saveParam.getSqlEntity();
        String moduleName = saveParam.getModule();
        sqlEntity.getMainData().getLong(1, "beId");
        Module module = CawGlobal.getModule(moduleName);
        // The footer table is named by the mainFooter module parameter; a module without it has
        // nothing to update.
        if (module == null || !module.getParam().containsKey("mainFooter")) return null;
		String footerTableName = module.getParam().get("mainFooter");
		SqlTable footer = sqlEntity.getData(footerTableName);
		// All three source columns are needed to know where a row came from; without them no row
		// is touched.
		if(footer != null && footer.size() > 0 && footer.isFieldExist("sourceType") && footer.isFieldExist("sourceId") && footer.isFieldExist("sourceLot")) {
            // Each link is updated only when the footer has both its id and lot columns; the
            // re-delivery links depend on the reDelivery column alone.
            boolean upSo = footer.isFieldExist("soId")&&footer.isFieldExist("soLot");
            boolean upPo = footer.isFieldExist("poId")&&footer.isFieldExist("poLot");
            boolean upAsn = footer.isFieldExist("asnId")&&footer.isFieldExist("asnLot");
            boolean upReDelivery = footer.isFieldExist("reDelivery");
            // The rows are processed one at a time; each row's values are read first and its link
            // columns are then overwritten in the same table.
            for(int i : footer) {
                String sourceType = footer.getString(i, "sourceType");
                long sourceId = footer.getLong(i, "sourceId");
                String sourceLot = footer.getString(i, "sourceLot");
                long proId = footer.getLong(i, "proId");
                // A row whose source is a sales order copies it directly and clears the so link
                // otherwise. Without a reDelivery column, the continue skips the rest of the row,
                // since an order line needs no inherited links. For example, a "po" row clears
                // soId to 0, sets poId, and stops there.
                if(upSo) {
                    if("oldso".equals(sourceType)) {
                        footer.setValue(i, "soId", sourceId);
                        footer.setValue(i, "soLot", sourceLot);
                        if(!upReDelivery) continue;
                    } else {
                        footer.setValue(i, "soId", 0);
                        footer.setValue(i, "soLot", "");
                    }
                }
                if(upPo) {
                    if("po".equals(sourceType)) {
                        footer.setValue(i, "poId", sourceId);
                        footer.setValue(i, "poLot", sourceLot);
                        if(!upReDelivery) continue;
                    } else {
                        footer.setValue(i, "poId", 0);
                        footer.setValue(i, "poLot", "");
                    }
                }
                // The ASN copy has no continue, so an ASN-sourced row always goes on to the lookup
                // of its source line.
                if(upAsn) {
                    if("aso".equals(sourceType) || "asi".equals(sourceType)) {
                        footer.setValue(i, "asnId", sourceId);
                        footer.setValue(i, "asnLot", sourceLot);
                    } else {
                        footer.setValue(i, "asnId", 0);
                        footer.setValue(i, "asnLot", "");
                    }
                }
                // Product-sourced rows have no source document to inherit from; the source type is
                // also used as the module name to find that document's footer table.
                if(!"pro".equals(sourceType) && (upSo || upPo || upAsn || upReDelivery)) {
                    Module sourceModule = CawGlobal.getModule(sourceType);
                    if(sourceModule != null && sourceModule.getParam().containsKey("mainFooter")) {
                        String sourceTableName = sourceModule.getParam().get("mainFooter");
                        // the lot is matched on the fetched rows so it never becomes part of the statement
                        String sql = " select * from " + sourceTableName + " a where a.hId = " + sourceId + " and a.proId = " + proId + ";";
                        SqlTable sourceTable = CawDs.getResult(sql);
                        // sRow stays 0 when nothing was fetched or no fetched line has the same
                        // lot, and then nothing is inherited.
                        int sRow = 0;
                        if(sourceTable != null) {
                            String lotValue = String.valueOf(sourceLot);
                            for(int r = 1; r <= sourceTable.size(); r++) {
                                if(lotValue.equals(sourceTable.getValueStr(r, "lot"))) {
                                    sRow = r;
                                    break;
                                }
                            }
                        }
                        if(sRow > 0) {
                            // Inherited values overwrite what the direct copy above set. Each
                            // field is copied only if the source table has both columns and the
                            // source row holds a link (an order's or a notice's own line holds none).
                            if(upSo && sourceTable.isFieldExist("soId") && sourceTable.isFieldExist("soLot") && sourceTable.getLong(sRow, "soId") > 0) {
                                footer.setValue(i, "soId", sourceTable.getLong(sRow, "soId"));
                                footer.setValue(i, "soLot", sourceTable.getValue(sRow, "soLot"));
                            }
                            if(upPo && sourceTable.isFieldExist("poId") && sourceTable.isFieldExist("poLot") && sourceTable.getLong(sRow, "poId") > 0) {
                                footer.setValue(i, "poId", sourceTable.getLong(sRow, "poId"));
                                footer.setValue(i, "poLot", sourceTable.getValue(sRow, "poLot"));
                            }
                            if(upAsn && sourceTable.isFieldExist("asnId") && sourceTable.isFieldExist("asnLot") && sourceTable.getLong(sRow, "asnId") > 0) {
                                footer.setValue(i, "asnId", sourceTable.getLong(sRow, "asnId"));
                                footer.setValue(i, "asnLot", sourceTable.getValue(sRow, "asnLot"));
                            } else if(upAsn && MacUtil.isIn(sourceTable.getString(sRow, "sourceType"), "asi", "aso")) {
                                // If the source line has no ASN link of its own but was itself
                                // taken from an ASN, that ASN becomes this row's ASN link.
                                footer.setValue(i, "asnId", sourceTable.getLong(sRow, "sourceId"));
                                footer.setValue(i, "asnLot", sourceTable.getValue(sRow, "sourceLot"));
                            }
                            // The re-delivery links are set in steps, and each later step that
                            // matches overwrites the earlier ones, so the deepest known origin
                            // wins.
                            if(upReDelivery) {
                                if(MacUtil.isIn(moduleName, "an", "pi", "pret", "dn", "siso", "sret")) {
                                    // First the direct source becomes the re-delivery origin when
                                    // it is an order: a sales or consignment order for siso and
                                    // dn, a purchase order for pi and an.
                                    if((MacUtil.isIn(moduleName, "siso", "dn") && MacUtil.isIn(sourceType, "oldso", "consignCo"))
                                        ||(MacUtil.isIn(moduleName, "pi", "an") && "po".equals(sourceType))
                                        ) {
                                        footer.setValue(i, "reDeliveryType", sourceType);
                                        footer.setValue(i, "reDeliveryId", sourceId);
                                        footer.setValue(i, "reDeliveryLot", sourceLot);
                                    }
                                    // The QC link is inherited from the source line when it has
                                    // one; otherwise a row sourced straight from qc links that QC
                                    // document.
                                    if(sourceTable.isFieldExist("qcId"))
                                        footer.setValue(i, "qcId", sourceTable.getValue(sRow, "qcId"));
                                    else if("qc".equals(sourceType))
                                        footer.setValue(i, "qcId", sourceId);
                                    // A source line that already carries a re-delivery origin
                                    // passes it on, replacing the direct-source value set above.
                                    if(sourceTable.isFieldExist("reDeliveryType") && sourceTable.isFieldExist("reDeliveryId") && sourceTable.isFieldExist("reDeliveryLot")
                                            && !StringLib.isEmpty(sourceTable.getValueStr(sRow, "reDeliveryType"))) {
                                        footer.setValue(i, "reDeliveryType", sourceTable.getValue(sRow, "reDeliveryType"));
                                        footer.setValue(i, "reDeliveryId", sourceTable.getValue(sRow, "reDeliveryId"));
                                        footer.setValue(i, "reDeliveryLot", sourceTable.getValue(sRow, "reDeliveryLot"));
                                    }
                                    String refSource = sourceTable.getValueStr(sRow, "sourceType");
                                    if((MacUtil.isIn(moduleName, "siso", "dn", "sret") && MacUtil.isIn(refSource, "oldso", "consignCo"))
                                        ||(MacUtil.isIn(moduleName, "pi", "an", "pret") && "po".equals(refSource))
                                        ) {
                                        footer.setValue(i, "reDeliveryType", refSource);
                                        footer.setValue(i, "reDeliveryId", sourceTable.getValue(sRow, "sourceId"));
                                        footer.setValue(i, "reDeliveryLot", sourceTable.getValue(sRow, "sourceLot"));
                                    }
                                    //ASN
                                    if(MacUtil.isIn(refSource, "asi", "aso")) {
                                        // For a source line taken from an ASN, the order linked on
                                        // that line wins: its sales order for an outgoing ASN, its
                                        // purchase order for an incoming ASN.
                                        if("aso".equals(refSource) && sourceTable.isFieldExist("soId") && sourceTable.isFieldExist("soLot") && sourceTable.getLong(sRow, "soId") > 0) {
                                            footer.setValue(i, "reDeliveryType", "oldso");
                                            footer.setValue(i, "reDeliveryId", sourceTable.getLong(sRow, "soId"));
                                            footer.setValue(i, "reDeliveryLot", sourceTable.getValue(sRow, "soLot"));
                                        }
                                        if("asi".equals(refSource) && sourceTable.isFieldExist("poId") && sourceTable.isFieldExist("poLot") && sourceTable.getLong(sRow, "poId") > 0) {
                                            footer.setValue(i, "reDeliveryType", "po");
                                            footer.setValue(i, "reDeliveryId", sourceTable.getLong(sRow, "poId"));
                                            footer.setValue(i, "reDeliveryLot", sourceTable.getValue(sRow, "poLot"));
                                        }
                                    }
                                } else if("qc".equals(moduleName)) {
                                    // For qc, the row is marked as re-delivery only when it comes
                                    // from an ASN whose line came from the matching order type,
                                    // and the origin is taken from that line's source.
                                    String refSource = sourceTable.getString(sRow, "sourceType");
                                    if((refSource.equals("oldso") && sourceType.equals("aso"))
                                            || (refSource.equals("consignCo") && sourceType.equals("aso"))
                                            || (refSource.equals("po") && sourceType.equals("asi"))) {
                                        footer.setValue(i, "reDelivery", true);
                                        footer.setValue(i, "reDeliveryType", refSource);
                                        footer.setValue(i, "reDeliveryId", sourceTable.getValue(sRow, "sourceId"));
                                        footer.setValue(i, "reDeliveryLot", sourceTable.getValue(sRow, "sourceLot"));
                                    }
                                }
                            }
                        }
                    }
                }
                // take the vendor delivery note number from the ASN header when it is still empty
                if("asi".equals(sourceType) && "an".equals(moduleName) && footer.getString(i, "venDnNo").isEmpty()) {
                    Module sourceModule = CawGlobal.getModule(sourceType);
                    if(sourceModule != null) {
                        String sourceTableName = sourceModule.getMainTable();
                        String sql = " select * from " + sourceTableName + " a where a.id = " + sourceId + ";";
                        SqlTable asiMain = CawDs.getResult(sql);
                        if(asiMain != null && asiMain.size() > 0) {
                            footer.setValue(i, "venDnNo", asiMain.getValue(1, "venDnNo"));
                        }
                    }
                }
            }
		}
        return result;
    }
    
}
