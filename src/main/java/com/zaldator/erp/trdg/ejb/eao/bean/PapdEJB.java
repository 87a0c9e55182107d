/*
 * Generates, saves and deletes "asb" entities from a source document whose module params name its
 * footer tables, and exposes related stored-procedure and check queries through local and REST
 * methods. genAsbInfo finds or creates the asb entity for a source id and copies the source main,
 * remark, main-footer, process-footer and material-footer tables into mainasb, remasb, asbt,
 * asbbompt and asbbomt. It can move lot numbers into separate lot tables, recalculates unit costs,
 * saves through curdEJB, and on success writes the new lot ids, asb id and code back into the
 * source footers. Rows are matched across tables by string keys built from footer-key fields and
 * found through static indexes. Entities are read or created through curdEJB with a JSON cache
 * keyed by module and id, and deletes run the checker chain BEFORE, delete, AFTER, running
 * ROLLBACK checkers when a checker or the delete fails.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.EntityCacheInfo;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.PapdLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.PapdRestful;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean that serves both the local and the RESTful interface; it keeps no per-call
 * fields, so every method builds its own tables, queries and params.
 */
@SuppressWarnings("rawtypes")
@Stateless(name = "ce01_trdg/PapdEJB")
@Local({PapdLocal.class, PapdRestful.class})
public class PapdEJB implements PapdLocal, PapdRestful {
    // Used for entity create, load and update; deletes skip it and go straight to the entity EAO
    // in deleteEntity.
    @EJB CawEntityCurdAction curdEJB;
    // Used only by getAsbEntity to find an existing asb by its source type and source id.
    @EJB(beanName="SearchEJB") private SearchLocal searchEJB;

    // REST wrapper that serializes the list of result tables to JSON in an OK response.
    public Response wsLoadAsbData(Long beId, Long sourceId, String tDate, String sourceType) {
        List<SqlTable> myTables = loadAsbData(beId, sourceId, tDate, sourceType);
        return Response.ok(MacJSONUtil.objectToJson(myTables)).build();
    }

    // The id is turned into its decimal text by string concatenation, so a null sourceId is sent
    // as the text null.
    public List<SqlTable> loadAsbData(Long beId, Long sourceId, String tDate, String sourceType) {
        return loadAsbData(beId, sourceId + "", tDate, sourceType);
    }

    // The module registered for sourceType supplies the main table and the three footer table
    // names passed to the procedure; if no module is registered, all four arguments are sent as
    // empty strings.
    public List<SqlTable> loadAsbData(Long beId, String sourceIds, String tDate, String sourceType) {
        Module module = CawGlobal.getModule(sourceType);
        String mainTable = "", mainFooter = "", processFooter = "", matFooter = "";
        if (module != null) {
            mainTable = module.getMainTable();
            mainFooter = module.getParam().get("mainFooter");
            processFooter = module.getParam().get("processFooter");
            matFooter = module.getParam().get("matFooter");
        }

        MacQuery query = new MacQuery();
        // Caller strings go through sqlStr, while table names come from module metadata;
        // getSqlResults returns a list of tables, unlike getSqlResult used for the single-table
        // queries below.
        query.setQuery("CALL load_autoAsb_data2(" + beId + ", '" + sqlStr(sourceIds) + "', '" + sqlStr(tDate) + "', '" + sqlStr(sourceType) + "', '" + mainTable + "', '" + mainFooter + "', '" + processFooter + "', '" + matFooter + "')");
        return CawDs.getSqlResults(query);
    }

    public Response wsLoadSourceBomTran(Long beId, String sourceIdXml, String tDate, String sourceType) {
        List<SqlTable> myTables = loadSourceBomTran(beId, sourceIdXml, tDate, sourceType);
        return Response.ok(MacJSONUtil.objectToJson(myTables)).build();
    }

    // Same argument layout as loadAsbData but calls a different procedure, and the source ids
    // arrive as one prepared string.
    public List<SqlTable> loadSourceBomTran(Long beId, String sourceIdXml, String tDate, String sourceType) {
        String mainTable = "", mainFooter = "", processFooter = "", matFooter = "";
        Module module = CawGlobal.getModule(sourceType);
        if (module != null) {
            mainTable = module.getMainTable();
            mainFooter = module.getParam().get("mainFooter");
            processFooter = module.getParam().get("processFooter");
            matFooter = module.getParam().get("matFooter");
        }
        MacQuery query = new MacQuery();
        query.setQuery("CALL load_source_bom_tran2(" + beId + ", '" + sqlStr(sourceIdXml) + "', '" + sqlStr(tDate) + "', '" + sqlStr(sourceType) + "', '" + mainTable + "', '" + mainFooter + "', '" + processFooter + "', '" + matFooter + "')");
        return CawDs.getSqlResults(query);
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String sqlStr(String value) {
        // Backslashes are doubled first and single quotes doubled after, so O'Brien becomes
        // O''Brien and a\b becomes a\\b; null stays null and is then concatenated as the text
        // null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Finds the asb already linked to this source id, or a new blank one, and hands it to the
    // three-argument genAsb; the error message is returned only when no entity comes back at all.
    public CheckMsg genAsb(SqlEntity fromEntity, Module fromModule) {
        String fromMenu = fromEntity.getModuleType();
        long fromEntityId = fromEntity.getMainData().getLong(1, "id");
        SqlEntity toEntity = getAsbEntity(fromMenu, fromEntityId + "");
        if (toEntity == null) {
            return CheckMsgLib.createMsg(CawError.EMPTY_RESULT, "cannot create empty entity");
        }
        return genAsb(fromEntity, fromModule, toEntity);
    }

    /*@return 如果產生了Null的檢查報告，代表已產生asb完成*/
    @Override
    public List<CheckMsg> genAsbInfo(SqlEntity fromEntity, Module fromModule, SqlEntity toEntity) {
        // Starts as an empty list, so a save that returns no result yields an empty list rather
        // than null.
        List<CheckMsg> msgList = ListLib.newList();
        // Menu code of the target; its nav menu gives the module name used for saving.
        String toMenu = "asb";
        String fromMenu = fromEntity.getModuleType();
        long fromEntityId = fromEntity.getMainData().getLong(1, "id");
        if (toEntity == null) {
            msgList.add(CheckMsgLib.createMsg(CawError.EMPTY_RESULT, "cannot create empty entity"));
            return msgList;
        }
        // The business entity id from the source main row drives the domestic currency and the
        // lot-table setting lookups in copyData and autoGenLotnoTable.
        long beId = fromEntity.getMainData().getLong(1, "beId");
        SqlTable fromData = null;
        SqlTable toData = null;
        //=========copy MainData & Footer Data (mainasb)=======================
        fromData = fromEntity.getMainData();
        // The target tables are renamed before copying because copyData picks its per-table rules
        // by the target table's name.
        toData = toEntity.getMainData();
        toData.setName("mainasb");
        // Must run before copyData: it fills asbCode and asbFlowTypeId on the source main row,
        // which copyData reads for the mainasb code and flow type.
        addFromEntityMainAsbCode(fromEntity, fromModule);
        copyData(beId, fromMenu, fromEntityId, fromData, toData);

        //=========copy Footer Data (remasb)===================================
        fromData = fromEntity.getData(fromModule.getParam().get("remTable"));
        // remasb is not cleared, so existing rows are overwritten position by position and any
        // existing rows past the source row count are kept.
        toData = toEntity.getData("remasb");
        toData.setName("remasb");
        copyData(beId, fromMenu, fromEntityId, fromData, toData);

        //=========copy MainFooter Data (asbt)==================================
        fromData = fromEntity.getData(fromModule.getParam().get("mainFooter"));
        toData = toEntity.getData("asbt");
        toData.setName("asbt");
        // asbt is cleared, so copyData appends only the source rows with positive asbQty and they
        // end up packed from row 1 with no gaps.
        toData.clear();
        // The lot columns must exist before copyData, which writes lotno and the expiry and
        // date-attribute fields into asbt.
        addGenLotnoInfo(toData);
        copyData(beId, fromMenu, fromEntityId, fromData, toData);
        // When the lot-table setting is on, this moves each asbt lotNoId into asbtlot and zeroes
        // it in asbt.
        autoGenLotnoTable(beId, toEntity.getData("asbt"), toEntity.getData("asbtlot"));

        //=========copy Process Footer Data (asbbompt)===========================
        SqlTable fromMainFooter = fromEntity.getData(fromModule.getParam().get("mainFooter"));
        fromData = fromEntity.getData(fromModule.getParam().get("processFooter"));
        toData = toEntity.getData("asbbompt");
        toData.clear();
        toData.setName("asbbompt");
        // Process rows also take their source lot and a process cost recalculated from the matched
        // main-footer asbQty.
        copyData(beId, fromMenu, fromEntityId, fromData, toData, fromMainFooter);

        //=========copy Material Footer Data (asbbomt)===========================
        fromData = fromEntity.getData(fromModule.getParam().get("matFooter"));
        toData = toEntity.getData("asbbomt");
        toData.clear();
        toData.setName("asbbomt");
        copyData(beId, fromMenu, fromEntityId, fromData, toData, fromMainFooter);
        // Material lots are split out the same way as for asbt, before the empty-lot rows below
        // are dropped.
        autoGenLotnoTable(beId, toEntity.getData("asbbomt"), toEntity.getData("asbbomtlot"));
        // Remove bomtlot without lotNoId
        {
            SqlTable asbbomtlot = toEntity.getData("asbbomtlot");
            ITableDelete delete = new TableDeleteAdapter(asbbomtlot) {
                @Override
                public boolean condition() {
                    return asbbomtlot.getLong(srcRow, "lotNoId") <= 0;
                }
            };
            // The adapter evaluates condition() with srcRow set to each row of asbbomtlot.
            delete.action();
        }

        //===========Calc each mainFooterUC==================================
        for (int i = 1; i <= toEntity.getData("asbt").size(); i++) {
            // Runs only after asbbompt and asbbomt are filled, because the main unit cost of each
            // asbt row is computed from those two tables.
            PapdUtil.calc_main_uc(toEntity.getData("asbt"), toEntity.getData("asbbompt"), toEntity.getData("asbbomt"), i, beId);
        }

        String toModule = CawGlobal.getNavMenu(toMenu).getModule();
        // saveEntity returns null when toModule differs from the entity's module type; in that
        // case the empty message list is returned.
        CheckResult result = saveEntity(toModule, toMenu, toEntity);
        if (result != null) {
            msgList = result.getMsgs();
            if (result.isPass()) {
                // The write-back to the source runs only on a passing save; a pass that still
                // carries messages returns those messages after the write-back.
                saveAsbReset(toEntity, fromEntity);
                if (msgList == null || msgList.size() == 0) {
                    return null;
                }
            }
        }
        return msgList;
    }

    // Writes asb results back into the source entity in memory: lot ids, asb id and code on
    // main-footer rows, lot ids on material-footer rows, and then either new source lot rows or
    // filled lotNoId values, depending on the source's lot-table setting.
    private
    void saveAsbReset(SqlEntity toEntity, SqlEntity fromEntity) {
        long beId = fromEntity.getMainData().getLong(1, "beId");
        Module fromModule = CawGlobal.getModule(fromEntity.getModuleType());
        SqlTable fromMainFooter = fromEntity.getData(fromModule.getParam().get("mainFooter"));
        SqlTable toMainLotNo = null;
        // When the lot-table setting is on, autoGenLotnoTable has zeroed lotNoId in asbt, so the
        // lot ids must be read from asbtlot; otherwise they are still in asbt.
        if (TradeUtil.checkUseLotnoTable(beId, toEntity.getModuleType())) {
            toMainLotNo = toEntity.getData("asbtlot");
        } else {
            toMainLotNo = toEntity.getData("asbt");
        }
        ITableStaticIndex toMainLotNoIndex = new TableStaticIndexAdapter(toMainLotNo) {
            @Override
            public String getIndexKey() {
                return MacUtil.getFooterKey(src, srcRow);
            }
        };
        // Builds the index once so each source row below is matched by one key lookup instead of a
        // scan.
        toMainLotNoIndex.action();
        //===================from mainFooter & to mainFooter (mainfooter) lotNoId==================================
        for (int i = 1; i <= fromMainFooter.size(); i++) {
            // A positive result is the matching lot row; source rows without a match keep their
            // current values.
            int rec = toMainLotNoIndex.seek(MacUtil.getFooterKey(fromMainFooter, i));
            if (rec > 0) {
                fromMainFooter.setValue(i, "asbLotNoId", toMainLotNo.getValue(rec, "lotNoId"));
                fromMainFooter.setValue(i, "asbId", toEntity.getMainData().getValue(1, "id"));
                fromMainFooter.setValue(i, "asbCode", toEntity.getMainData().getValue(1, "code"));
            }
        }
        //=======================from matFooter & to matFooter (matfooter lotNoId==================================
        SqlTable fromMatFooter = fromEntity.getData(fromModule.getParam().get("matFooter"));
        SqlTable toMatLotNo = null;
        if (TradeUtil.checkUseLotnoTable(beId, toEntity.getModuleType())) {
            toMatLotNo = toEntity.getData("asbbomtlot");
        } else {
            toMatLotNo = toEntity.getData("asbbomt");
        }
        // Material matching takes two steps: source material row to asb material row by the
        // three-part key, then that asb row's own footer key to its lot row.
        SqlTable toMatFooter = toEntity.getData("asbbomt");
        ITableStaticIndex toMatFooterIndex = new TableStaticIndexAdapter(toMatFooter) {
            @Override
            public String getIndexKey() {
                // Indexed on fdFooterKey, ndFooterKey and rdFooterKey joined by getRdFooterKey.
                return PapdEJB.getRdFooterKey(src, srcRow);
            }
        };
        toMatFooterIndex.action();
        ITableStaticIndex toMatLotNoIndex = new TableStaticIndexAdapter(toMatLotNo) {
            @Override
            public String getIndexKey() {
                return MacUtil.getFooterKey(src, srcRow);
            }
        };
        toMatLotNoIndex.action();
        for (int i = 1; i <= fromMatFooter.size(); i++) {
            int toFooterRec = toMatFooterIndex.seek(MacUtil.getRdFooterKey(fromMatFooter, i));
            if (toFooterRec > 0) {
                // The asb material row's footerKey is the one genSubFooterkey assigned in
                // copyData, and the lot rows carry it when they were copied from asbbomt.
                int toLotNorec = toMatLotNoIndex.seek(MacUtil.getFooterKey(toMatFooter, toFooterRec));
                if (toLotNorec > 0) {
                    fromMatFooter.setValue(i, "lotNoId", toMatLotNo.getValue(toLotNorec, "lotNoId"));
                }
            }
        }
        //========================from mainfooter & from lotno========================

        if (TradeUtil.checkUseLotnoTable(beId, fromEntity.getModuleType())) {
            SqlTable lotno = fromEntity.getData(fromModule.getParam().get("mainLotno"));
            for (int i = 1; i <= fromMainFooter.size(); i++) {
                if (fromMainFooter.getValueNum(i, "lotnoOutQty") > 0.0) {
                    int rec = lotno.addRow();
                    lotno.setValue(rec, "proId", fromMainFooter.getValue(i, "proId"));
                    lotno.setValue(rec, "lotNoId", fromMainFooter.getValue(i, "asbLotNoId"));
                    // The lot quantity is capped at the asb quantity, for example asbQty 10 and
                    // lotnoOutQty 4 give 4, and asbQty 3 and lotnoOutQty 4 give 3.
                    lotno.setValue(rec, "qty", MathLib.min(fromMainFooter.getValueNum(i, "asbQty"), fromMainFooter.getValueNum(i, "lotnoOutQty")));
                    lotno.setValue(rec, "unitId", fromMainFooter.getValue(i, "unitId"));
                    lotno.setValue(rec, "locId", fromMainFooter.getValue(i, "locId"));
                    lotno.setValue(rec, "newLotno", 0);
                    lotno.setValue(rec, "footerKey", fromMainFooter.getValue(i, "footerKey"));
                    lotno.setValue(rec, "ce01Module", fromEntity.getModuleType());
                }
            }
        } else {
            for (int i = 1; i <= fromMainFooter.size(); i++) {
                // Only rows linked to an asb that have no lot yet take asbLotNoId; rows that
                // already hold a lotNoId keep it.
                if (fromMainFooter.getLong(i, "asbId") > 0 && fromMainFooter.getLong(i, "lotNoId") <= 0) {
                    fromMainFooter.setValue(i, "lotNoId", fromMainFooter.getValue(i, "asbLotNoId"));
                }
            }

        }
    }

    // Joins the three footer-key fields with the separator ^v^, so values A, B and C give
    // A^v^B^v^C.
    public static String getRdFooterKey(SqlTable footer, int rowIndex) {
        return footer.getValueStr(rowIndex, "fdFooterKey") + "^v^" + footer.getValueStr(rowIndex, "ndFooterKey") + "^v^" + footer.getValueStr(rowIndex, "rdFooterKey");
    }

    @Override
    public CheckMsg deleteAsb(Module fromModule, long fromId) {
        // Delegates with a null connection, which is passed on to the entity EAO as it is.
        return deleteAsb(fromModule, fromId, null);
    }

    // Only an entity with a positive id is deleted; otherwise the method returns null. It returns
    // null on a passing delete, the first check message on a failing one, and a FAILED_DELETE
    // message when an exception is thrown or deleteEntity returns null.
    public CheckMsg deleteAsb(Module fromModule, long fromId, Connection conn) {
        String fromMenu = fromModule.getName();
        SqlEntity entity = getAsbEntity(fromMenu, fromId + "");
        if (entity.getMainData().getLong(1, "id") > 0) {
            try {
                // The literal "asb" is the module passed to deleteEntity, so an entity whose
                // module type differs makes it return null and ends in the FAILED_DELETE message
                // below.
                CheckResult result = deleteEntity("asb", "asb", entity, conn);
                if (result != null) {
                    if (result.isPass()) {
                        return null;
                    } else {
                        // Only the first message of a failing result is reported to the caller.
                        return result.getMsgs().get(0);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                // The message text and the info description both use the localized caption of the
                // asb menu.
                CheckMsg msg= CheckMsgLib.createMsg(CawError.FAILED_DELETE, "Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
                msg.setInfo_desc("Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
                return msg;
            }
            CheckMsg msg= CheckMsgLib.createMsg(CawError.FAILED_DELETE, "Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
            msg.setInfo_desc("Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
            return msg;
        }
        return null;
    }

    @Override
    public CheckMsg deleteAsb(long asbId) {
        return deleteAsb(asbId, null);
    }

    // Same return rules as the source-based deleteAsb, but the asb is read directly by id at
    // revision 0, so the cache in readEntity may serve it.
    public CheckMsg deleteAsb(long asbId, Connection conn) {
        String menu = "asb", module = CawGlobal.getNavMenu(menu).getModule();
        SqlEntity entity = readEntity(module, menu, asbId, 0);
        if (entity.getMainData().getLong(1, "id") > 0) {
            try {
                CheckResult result = deleteEntity("asb", "asb", entity, conn);
                if (result != null) {
                    if (result.isPass()) {
                        return null;
                    } else {
                        return result.getMsgs().get(0);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                CheckMsg msg= CheckMsgLib.createMsg(CawError.FAILED_DELETE, "Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
                msg.setInfo_desc("Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
                return msg;
            }
            CheckMsg msg= CheckMsgLib.createMsg(CawError.FAILED_DELETE, "Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
            msg.setInfo_desc("Cannot Delete" + CawGlobal.getMess(CawGlobal.getNavMenu("asb").getMessCode()));
            return msg;
        }
        return null;
    }

    // Variant without a main footer, used for mainasb, remasb and asbt, which are not filtered by
    // main-footer rows.
    private void copyData(long beId, String fromMenu, long fromId, SqlTable fromTable, SqlTable toTable) {
        copyData(beId, fromMenu, fromId, fromTable, toTable, null);
    }

    // Copies each source row into the target row at the same position, or into a newly appended
    // row when the target is shorter. It copies every target field that the source also has, and
    // then applies rules chosen by the target table's name. For asbbompt and asbbomt it requires
    // fromMainFooter, because their rows are filtered and enriched through it.
    private void copyData(long beId, String fromMenu, long fromId, SqlTable fromTable, SqlTable toTable, SqlTable fromMainFooter) {
        long domCurId = MacUtil.getDomCurId(beId);
        // Exchange rate paired with the domestic currency when mainasb gets no currency from a
        // main-footer row.
        double domRate = 1.0;
        ITableStaticIndex fromMainFooterIndex = null;
        if (fromMainFooter != null) {
            // Index over the source main footer by footer key, built once per call.
            fromMainFooterIndex = new TableStaticIndexAdapter(fromMainFooter) {
                @Override
                public String getIndexKey() {
                    return MacUtil.getFooterKey(fromMainFooter, srcRow);
                }
            };
            fromMainFooterIndex.action();
        }
        // The target's field list drives the copy, so source-only fields are ignored and target
        // fields absent from the source keep their values.
        List<String> toFields = toTable.getFieldsName();
        for (int fromIndex = 1; fromIndex <= fromTable.size(); fromIndex++) {
            if (toTable.getName().equals("asbt") && fromTable.getValueNum(fromIndex, "asbQty") <= 0.0) {
                //忽略asbQty == 0
                continue;
            }

            int row = 0;
            if (toTable.getName().equals("asbbompt") || toTable.getName().equals("asbbomt")) {
                // A process or material row is kept only when its main-footer row exists and has a
                // positive asbQty, so row is always positive in the asbbompt and asbbomt branches
                // below.
                row = fromMainFooterIndex.seek(MacUtil.getFooterKey(fromTable, fromIndex));
                if (row > 0 && fromMainFooter.getValueNum(row, "asbQty") > 0.0) {

                } else {
                    //asbQty==0 不產生.....
                    continue;
                }
            }

            // Reuses target rows by position; for a cleared target, each kept row has a source
            // index past the current size and is appended, which packs the rows together.
            int toIndex = fromIndex;
            if (fromIndex > toTable.size()) {
                toIndex = toTable.addRow();
            }
            for (int i = 0; i < toFields.size(); i++) {
                // Identity and ownership columns are never copied, so the target keeps its own id,
                // header link, revision, code and module.
                if (MacUtil.isIn(toFields.get(i), "id", "hId", "iRev", "code", "ce01Module")) {
                } else if (fromTable.isFieldExist(toFields.get(i))){
                    toTable.setValue(toIndex, toFields.get(i), fromTable.getValue(fromIndex, toFields.get(i)));
                }
            }
            if (toTable.getName().equals("mainasb")) {
                // Reads row 1 of the source main table, where addFromEntityMainAsbCode put asbCode
                // and asbFlowTypeId.
                toTable.setValue(toIndex, "code", fromTable.getValueStr(1, "asbCode"));
                toTable.setValue(toIndex, "flowTypeId", fromTable.getValueStr(1, "asbFlowTypeId"));

                // For mainasb, row stays 0 because no main footer is passed, so the currency falls
                // back to the domestic currency with rate 1.0.
                if (row > 0) {
                    toTable.setValue(toIndex, "curId", fromMainFooter.getValue(row, "asbCurId"));
                    toTable.setValue(toIndex, "rate", fromMainFooter.getValue(row, "asbRate"));
                    toTable.setValue(toIndex, "flowTypeId", fromMainFooter.getValue(row, "asbFlowTypeId"));
                } else {
                    toTable.setValue(toIndex, "curId", domCurId);
                    toTable.setValue(toIndex, "rate", domRate);
                }
                // These two values link the asb to its source, and getAsbEntity searches on
                // exactly these fields.
                toTable.setValue(toIndex, "sourceType", fromMenu);
                toTable.setValue(toIndex, "sourceId", fromId);
            } else if (toTable.getName().equals("asbt")) {
                // from MainFooter, set asbt
                toTable.setValue(toIndex, "sourceType", "pro");
                // asbt rows take their lot, lot id, new-lot flag and quantity from the
                // asb-prefixed source fields; the expiry and the four lot date attributes are set
                // to DateLib's maximum date.
                toTable.setValue(toIndex, "sourceId", 0);
                toTable.setValue(toIndex, "sourceLot", "");
                toTable.setValue(toIndex, "newLotno", fromTable.getValue(fromIndex, "asbNewLotno"));
                toTable.setValue(toIndex, "lotno", fromTable.getValue(fromIndex, "asbLotno"));
                toTable.setValue(toIndex, "lotNoId", fromTable.getValue(fromIndex, "asbLotNoId"));
                toTable.setValue(toIndex, "qty", fromTable.getValue(fromIndex, "asbQty"));
                toTable.setValue(toIndex, "lotnoExpDate", DateLib.getMaxDate());
                toTable.setValue(toIndex, "lotnoDateAttr1", DateLib.getMaxDate());
                toTable.setValue(toIndex, "lotnoDateAttr2", DateLib.getMaxDate());
                toTable.setValue(toIndex, "lotnoDateAttr3", DateLib.getMaxDate());
                toTable.setValue(toIndex, "lotnoDateAttr4", DateLib.getMaxDate());
            } else if (toTable.getName().equals("asbbompt")) {
                // from ProcessFooter, set asbbompt
                toTable.setValue(toIndex, "sourceType", fromMenu);
                toTable.setValue(toIndex, "sourceId", fromId);
                if (row > 0) {
                    toTable.setValue(toIndex, "sourceLot", fromMainFooter.getValueStr(row, "lot"));
                    toTable.setValue(toIndex, "uc", fromTable.getValueNum(fromIndex, "uc"));
                    double asbQty = fromMainFooter.getValueNum(row, "asbQty");
                    // The process cost is recalculated on the target row from the quantity of the
                    // matched main-footer row.
                    PapdUtil.calc_process_pc(asbQty, toTable, toIndex, beId);
                }
            } else if (toTable.getName().equals("asbbomt")) {
                // from MatFooter, set asbbomt
                toTable.setValue(toIndex, "sourceType", fromMenu);
                toTable.setValue(toIndex, "sourceId", fromId);
                toTable.setValue(toIndex, "sourceLot", fromTable.getValueStr(fromIndex, "lot"));
                // The source footer key moves to fdFooterKey and footerKey is cleared before
                // genSubFooterkey assigns a new key for this row; saveAsbReset later uses both
                // keys.
                toTable.setValue(toIndex, "fdFooterKey", fromTable.getValueStr(fromIndex, "footerKey"));
                toTable.setValue(toIndex, "footerKey", "");
                MacUtil.genSubFooterkey(toIndex, toTable);
                if (row > 0) {
                    // Since row is always positive here, sourceLot ends up as the main-footer lot
                    // rather than the material row's own lot.
                    toTable.setValue(toIndex, "sourceLot", fromMainFooter.getValueStr(row, "lot"));
                    toTable.setValue(toIndex, "uc", fromTable.getValueNum(fromIndex, "uc"));
                }
                // Recomputes the material unit cost of the target row after uc and the other
                // fields are in place.
                PapdUtil.calc_mat_matUc(toTable, toIndex, beId);
            }
        }
    }

    // Returns a blank entity for the module; the cache key is the module name plus ".0", so module
    // m uses m.0. It is cached as a JSON string and parsed on each hit, so every caller gets its
    // own object and may change it without touching the cache.
    private SqlEntity create(String module, String menuCode) {
        SeCreateParam param = new SeCreateParam(module);
        param.setMenuCode(menuCode);
        boolean useCache = true;
        Module moduleInfo = param.getModuleInfo();
        // Caching applies only when module info exists and the module has caching turned on.
        if (null == moduleInfo || !moduleInfo.isUseCache()) {
            useCache = false;
        }
        String entityStr;// json pairsed entity str
        if (useCache) {
            String key = module + "." + 0;
            @SuppressWarnings("CastToConcreteClass")
            EntityCacheInfo eci = (EntityCacheInfo) CawCache.getObject("com.zaldator.core.share.entity", key);
            if (eci != null) {
                entityStr = eci.getEntityStr();
                if (!StringLib.isEmpty(entityStr)) {
                    return JSON.parseObject(entityStr, SqlEntity.class);
                }
            }
        }
        // not exist in cache, go to server to create
        EntityResult result = curdEJB.createEntity(param);
        if (result.getEntity() != null) {
            entityStr = JSON.toJSONString(result.getEntity());
            if (useCache && !StringLib.isEmpty(entityStr)) {
                String key = module + "." + 0;
                EntityCacheInfo eci = new EntityCacheInfo();
                eci.setModule(module);
                eci.setEntityStr(entityStr);
                CawCache.putObject("com.zaldator.core.share.entity", key, eci);
            }
        }
        return result.getEntity();
    }

    // Reads an entity by id and revision. Only revision 0 reads may be served from the cache under
    // the key module.id, and a read from the server is not written back to the cache here.
    private SqlEntity readEntity(String module, String menu, long fromId, int fromIRev) {
        SeReadParam param = new SeReadParam(module);
        param.setMenuCode(menu);
        param.setEntityId(fromId);
        param.setIrev(fromIRev);
        String entityStr;// json pairsed entity str
        {
            boolean useCache = true;
            if (fromIRev != 0) {
                useCache = false;
            }
            if (useCache) {
                Module moduleInfo = param.getModuleInfo();
                if (null == moduleInfo || !moduleInfo.isUseCache()) {
                    useCache = false;
                }
                if (useCache) {
                    String key = module + "." + fromId;
                    @SuppressWarnings("CastToConcreteClass")
                    EntityCacheInfo eci = (EntityCacheInfo) CawCache.getObject("com.zaldator.core.share.entity", key);
                    if (eci != null) {
                        entityStr = eci.getEntityStr();
                        if (!StringLib.isEmpty(entityStr)) {
                            return JSON.parseObject(entityStr, SqlEntity.class);
                        }
                    }
                }
            }
        }
        // not exist in cache, go to server to read
        {
            EntityResult result = curdEJB.loadEntity(param);
            return result.getEntity();
        }
    }

    @Override
    public CheckResult saveEntity(String module, String menuCode, SqlEntity entity) {
        if (entity == null) return null;
        if (!module.equals(entity.getModuleType())) return null;
        SeSaveParam param = new SeSaveParam(module);
        param.setMenuCode(menuCode);
        param.setSqlEntity(entity);
        param.getJsonParam().put("FROM_AUTO_ASB", true);
        long thisEntityId = entity.getMainData().getLong(1, "id");
        if (thisEntityId > 0) {
            param.setEntityId(thisEntityId);
        }
        return curdEJB.updateEntity(param);
    }

    // Same null and module-type guards as saveEntity, then builds a delete param with the entity
    // id and FROM_AUTO_ASB before running the checked delete.
    private CheckResult deleteEntity(String module, String menuCode, SqlEntity entity, Connection conn) throws Exception {
        if (entity == null) return null;
        if (!module.equals(entity.getModuleType())) return null;
        SeDeleteParam param = new SeDeleteParam(module);
        param.setMenuCode(menuCode);
        param.setEntityId(entity.getMainData().getLong(1, "id"));
        param.getJsonParam().put("FROM_AUTO_ASB", true);
        return deleteEntity(param,conn);
    }

    @Override
    public SqlEntity getAsbEntity(String fromMenu, String fromId) {
        // 取得某單據的asb單. 如果沒有, 則產生一張新的asb單.
        String menu = "asb", module = CawGlobal.getNavMenu(menu).getModule();
        StParameter stParam = new StParameter();
        stParam.setStSearch(menu);
        FormatCond cond = new FormatCond();
        cond.setLeftField("sourceType");
        cond.setOperator("=");
        cond.setRightField(fromMenu);
        stParam.getAppendConds().add(cond);
        cond = new FormatCond();
        cond.setLeftField("sourceId");
        cond.setOperator("=");
        cond.setRightField(fromId);
        stParam.getAppendConds().add(cond);
        stParam.getExtraFields().add("id");
        SearchResult searchResult = searchEJB.searchData(stParam);
        SqlTable asb = searchResult.getResultTable();
        // A null or empty search result gives a new blank entity from create, whose main data has
        // no saved id yet.
        if (asb != null && asb.size() > 0) {
            long asbId = asb.getLong(1, "id");
            return readEntity(module, menu, asbId, 0);
        } else {
            // create new asb
            return create(module, menu);
        }
    }

    // Acts only when the lot-table setting for asb is on. It rebuilds tlot from each row of t that
    // has a positive lotNoId, copying same-named fields other than id, iRev and code, and then
    // zeroes lotNoId in t so the lot is held only in tlot. When the setting is off, both tables
    // are left unchanged.
    private void autoGenLotnoTable(long beId, SqlTable t, SqlTable tlot) {
        if (TradeUtil.checkUseLotnoTable(beId, "asb")) {
            tlot.clear();
            addGenLotnoInfo(tlot);
            List<String> toFields = tlot.getFieldsName();
            for (int tIndex = 1; tIndex <= t.size(); tIndex++) {
                if (t.getLong(tIndex, "lotNoId") > 0) {
                    int tlotIndex = tlot.addRow();
                    for (int i = 0; i < toFields.size(); i++) {
                        if (MacUtil.isIn(toFields.get(i), "id", "iRev", "code")) {
                        } else if (t.isFieldExist(toFields.get(i))){
                            tlot.setValue(tlotIndex, toFields.get(i), t.getValue(tIndex, toFields.get(i)));
                        }
                    }
                    // Covers source tables that carry qtyNeed instead of qty, so the lot row still
                    // gets a quantity.
                    if (!t.isFieldExist("qty") && t.isFieldExist("qtyNeed")) {
                        tlot.setValue(tlotIndex, "qty", t.getValue(tIndex, "qtyNeed"));
                    }
                    t.setValue(tIndex, "lotNoId", 0);
                }
            }
        }
    }

    // Adds each lot column the footer lacks, with its type, and leaves existing columns alone, so
    // repeated calls change nothing.
    private void addGenLotnoInfo(SqlTable footer) {
        if (!footer.isFieldExist("lotno")) {
            footer.addField(new SqlTableField("lotno", String.class));
        }
        if (!footer.isFieldExist("useLotno")) {
            footer.addField(new SqlTableField("useLotno", Boolean.class));
        }
        if (!footer.isFieldExist("inventoryItem")) {
            footer.addField(new SqlTableField("inventoryItem", Boolean.class));
        }
        if (!footer.isFieldExist("soleLotno")) {
            footer.addField(new SqlTableField("soleLotno", Boolean.class));
        }
        if (!footer.isFieldExist("lotnoExpDate")) {
            footer.addField(new SqlTableField("lotnoExpDate", Date.class));
        }
        if (!footer.isFieldExist("lotnoDateAttr1")) {
            footer.addField(new SqlTableField("lotnoDateAttr1", Date.class));
        }
        if (!footer.isFieldExist("lotnoDateAttr2")) {
            footer.addField(new SqlTableField("lotnoDateAttr2", Date.class));
        }
        if (!footer.isFieldExist("lotnoDateAttr3")) {
            footer.addField(new SqlTableField("lotnoDateAttr3", Date.class));
        }
        if (!footer.isFieldExist("lotnoDateAttr4")) {
            footer.addField(new SqlTableField("lotnoDateAttr4", Date.class));
        }
    }

    // Changes the source main table: asbCode is taken from the first main-footer row with a
    // positive asbQty and a non-empty asbCode, and asbFlowTypeId from the first such row with a
    // positive flow type. When no row qualifies, the existing value, or the empty value of a new
    // column, is kept.
    private void addFromEntityMainAsbCode(SqlEntity fromEntity, Module fromModule) {
        SqlTable main = fromEntity.getMainData();
        if (!main.isFieldExist("asbCode")) {
            main.addField(new SqlTableField("asbCode", String.class));
        }
        SqlTable mainfooter = fromEntity.getData(fromModule.getParam().get("mainFooter"));
        for (int i = 1; i <= mainfooter.size(); i++) {
            if (mainfooter.getValueNum(i, "asbQty") > 0 && !mainfooter.getValueStr(i, "asbCode").isEmpty()) {
                main.setValue(1, "asbCode", mainfooter.getValueStr(i, "asbCode"));
                break;
            }
        }
        if (!main.isFieldExist("asbFlowTypeId")) {
            main.addField(new SqlTableField("asbFlowTypeId", Long.class));
        }
        for (int i = 1; i <= mainfooter.size(); i++) {
            if (mainfooter.getValueNum(i, "asbQty") > 0 && mainfooter.getLong(i, "asbFlowTypeId") > 0) {
                main.setValue(1, "asbFlowTypeId", mainfooter.getValueStr(i, "asbFlowTypeId"));
                break;
            }
        }
    }

    // REST wrapper that turns the check table into a response through CheckMsgLib.
    public Response wsChkAsbData(Long beId, String menuList) {
        SqlTable retTable = chkAsbData(beId, menuList);
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(retTable);
        return builder.build();
    }

    @Override
    public SqlTable chkAsbData(Long beId, String menuList) {
        menuList = ConvertLib.toString(menuList);
        SqlTable retTable = null;
        if (!menuList.isEmpty()) {
            List<String> moduleList = MacJSONUtil.jsonToList(menuList, String.class);
            StringBuilder SqlBuilder = new StringBuilder();
            int count = 0;
            for (String moduleName : moduleList) {
                Module module = CawGlobal.getModule(moduleName);
                if (module != null && module.getParam().containsKey("autoAsb") && ConvertLib.toBoolean(module.getParam().get("autoAsb"))) {
                    DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
                    String mainFooterName = ConvertLib.toString(module.getParam().get("mainFooter"));
                    DdTable mainFooter = CawGlobal.getDDTable(mainFooterName);
                    if (mainTable != null) {
                        // The count places the union keyword only between parts, so two qualifying
                        // modules a and b give (select 'a' ... limit 1) union all (select 'b' ...
                        // limit 1).
                        if (count > 0) {
                            SqlBuilder.append(" union all ");
                        }
                        SqlBuilder.append(" (select '" + moduleName + "' as module"); //Name
                        SqlBuilder.append(" from " + module.getMainTable() + " m, " + mainFooterName + " f"); //table name
                        SqlBuilder.append(" where m.id != 0 and m.id = f.hId ");
                        if (module.getParam().containsKey("mainFooter") && mainFooter != null && mainFooter.getColumn().containsKey("asbId")) {
                            SqlBuilder.append(" and f.asbId > 0 ");
                        } else {
                            // A main footer without an asbId column adds an always-false
                            // condition, so that module's part returns no row but the union stays
                            // well formed.
                            SqlBuilder.append(" and 1 = 2"); //Make sure return no records
                        }
                        // beId 0 searches all business entities.
                        if (beId != 0) {
                            SqlBuilder.append(" and m.beId = " + beId);
                        }
                        // The module filter is added only when the main table has a ce01Module
                        // column, meaning it is shared by several modules.
                        if (mainTable.getColumn().containsKey("ce01Module")) {
                            SqlBuilder.append(" and m.ce01Module = '" + moduleName + "'");
                        }
                        // Each part needs only to show that a linked row exists, so it returns at
                        // most one row per module.
                        SqlBuilder.append(" limit 1)");
                        count++;
                    }
                }
            }

            if (count > 0) {
                retTable = CawDs.getSqlResult(new MacQuery(SqlBuilder.toString()));
            }
        }
        return retTable;
    }

    // Runs the BEFORE checkers, the EAO delete and the AFTER checkers in that order. ROLLBACK
    // checkers run when BEFORE fails, the delete returns false, or AFTER fails. A failing
    // checkParam or a missing EAO returns at once without running any checker, and the results
    // collected on param are appended to the result in every other case.
    public CheckResult deleteEntity(SeDeleteParam param, Connection conn) throws Exception {
        CheckResult result = new CheckResult();
        CheckMsg msg = checkParam(param);
        if (msg != null && !msg.isPass()) {
            result.appendCheckMsg(msg);
            return result;
        }
        CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.BEFORE);
        if (!param.isPass()) {
            CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.ROLLBACK);
            result.appendCheckResult(param);
            return result;
        }
        SqlEntityEAOLocal entityEao = MacCheckerUtil.getSqlEntityEAO();
        if (null == entityEao) {
            result.appendCheckMsg(CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null"));
            return result;
        }

        boolean deleted = entityEao.deleteEntity(param, conn);
        if (!deleted) {
            CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.ROLLBACK);
            result.appendCheckResult(param);
            return result;
        }
        CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.AFTER);
        if (!param.isPass()) {
            CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.ROLLBACK);
            result.appendCheckResult(param);
            return result;
        }
        result.appendCheckResult(param);
        return result;
    }

    // Returns an error message for a null param, a param without module info, or no user in the
    // context, and null when all three are present.
    private CheckMsg checkParam(SeCurdParam param) {
        if (param == null) {
            return CheckMsgLib.createMsg(CawError.NULL_PARAM, "param == null");
        }
        Module module = param.getModuleInfo();
        if (null == module) {
            return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "module == null");
        }
        UserDto user = CawContext.getUser();
        if (null == user) {
            return CheckMsgLib.createMsg(CawError.NULL_PARAM, "user is null");
        }
        return null;
    }


    // Calls the lot-cost procedure with the escaped lot info and returns its single result table.
    public SqlTable getProLotnoUc(long beId, String lotnoInfo) {
        String sql = "CALL get_lotcost_uc (" + beId + ", '" + sqlStr(lotnoInfo) + "')";
        return CawDs.getSqlResult(sql);
    }

}
