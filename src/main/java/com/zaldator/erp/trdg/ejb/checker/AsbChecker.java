/*
 * Runs entity checks on assembly documents, ordered by their checkOrder values. Before save, sub
 * footer data is cleared (0). Zero-quantity main rows with no process cost or needed material are
 * flagged (101). Material unit costs are rebuilt from lot costs (200). Source-linked saves and bad
 * component data are rejected (230). Before delete, a document whose source record still exists is
 * blocked unless the request carries FROM_AUTO_ASB. Each check returns null to pass, or a CheckMsg
 * describing the failure.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.Map;

public class AsbChecker {

    // clear sub footer data before saving
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 0)
    public CheckMsg clear_subFooter(SeSaveParam param) {
        // Has the lowest checkOrder in this class, so the later save checks see the footers after
        // this clearing.
        return PapdCheckerUtil.clear_subFooter_data(param);
    }

    /**
     * Flags each main footer row whose qty is exactly 0 and whose footerKey has no nonzero process
     * pc and no nonzero material qtyNeed. All flagged rows share one message, and each adds a
     * locator pointing at that row's qty cell.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 101)
    public CheckMsg checkZeroQty(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity data = param.getSqlEntity();
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        // The footer table names come from the module's parameters, not fixed names, so each
        // module using this check supplies its own tables.
        SqlTable mainFooter = data.getData(module.getParam().get("mainFooter"));
        SqlTable processFooter = data.getData(module.getParam().get("processFooter"));
        SqlTable matFooter = data.getData(module.getParam().get("matFooter"));

        // SqlTable rows are numbered from 1 to size() inclusive, as in every loop in this class.
        for (int i = 1; i <= mainFooter.size(); i++) {
            // The qty-column test guards tables without that field. Because && short-circuits,
            // validZeroQty runs only for rows whose qty is 0.
            if (mainFooter.isFieldExist("qty") && mainFooter.getDouble(i, "qty") == 0 && !validZeroQty(mainFooter.getValueStr(i, "footerKey"), processFooter, matFooter)) {
                // The message is created on the first bad row only, so the method returns null
                // when no row fails.
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.asbZeroQty"));
                }
                MsgLocator locator = new MsgLocator(module.getParam().get("mainFooter"), "qty");
                locator.setRow(i);
                msg.getLocators().add(locator);
            }
        }

        return msg;
    }

    /**
     * Rejects a manual save of a source-linked document first. It then runs three component checks
     * in a fixed order and returns the first failure, or null if all pass.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 230)
    public CheckMsg checkDataSave(SeSaveParam param) {
        SqlEntity data = param.getSqlEntity();

        // data with a source can only be saved by the auto assembly process
        if (!param.getJsonParam().containsKey("FROM_AUTO_ASB") && data.getMainData().getLong(1, "sourceId") > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_trdg.asbCanNotSave"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.asbCanNotSave"));
            return msg;
        }

        // check no component process code
        CheckMsg msg;
        msg = PapdCheckerUtil.check_empty_bompt(param);
        if (msg != null) {
            return msg;
        }

        msg = PapdCheckerUtil.check_dup_bompt(param);
        if (msg != null) {
            return msg;
        }

        msg = PapdCheckerUtil.check_dup_bomt(param);
        if (msg != null) {
            return msg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10)
    public CheckMsg checkDataDelete(SeDeleteParam param) {

        // data whose source still exists can only be deleted by the auto assembly process
        if (!param.getJsonParam().containsKey("FROM_AUTO_ASB")) {
            // The delete request carries only the entity id, so beId, sourceId and sourceType are
            // read from the stored header row.
            SqlTable mainasb = MacCheckerUtil.excuteQuery("mainasb", " id = " + param.getEntityId());
            long beId = mainasb.getLong(1, "beId");
            long sourceId = mainasb.getLong(1, "sourceId");
            String sourceType = mainasb.getValueStr(1, "sourceType");
            SqlTable source = null;
            // The source is looked up only when both type and id are set. Otherwise source stays
            // null and the delete is allowed.
            if (!sourceType.isEmpty() && sourceId > 0) {
                source = MacCheckerUtil.getMacSearchEJB().searchData(beId, sourceType, sourceId);
            }
            boolean canNotDelete = false;
            // Any matching source row blocks the delete. An empty result means the source no
            // longer exists, so the document may be removed.
            if (source != null && source.size() > 0) {
                canNotDelete = true;
            }
            if (canNotDelete) {
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_trdg.asbCanNotDelete"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.asbCanNotDelete"));
                return msg;
            }
        }
        return null;
    }

    // escape a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns true only when no process row with this footerKey has a nonzero pc and no material
     * row with it has a nonzero qtyNeed. A key with no matching rows counts as valid. Example: one
     * process row with pc 3.5 for the key gives false.
     */
    private boolean validZeroQty(String footerKey, SqlTable processFooter, SqlTable matFooter) {
        for (int rec = 1; rec <= processFooter.size(); rec++) {
            if (processFooter.getValueStr(rec, "footerKey").equals(footerKey)) {
                if (processFooter.getDouble(rec, "pc") != 0) {
                    return false;
                }
            }
        }
        for (int rec = 1; rec <= matFooter.size(); rec++) {
            if (matFooter.getValueStr(rec, "footerKey").equals(footerKey)) {
                if (matFooter.getDouble(rec, "qtyNeed") != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reprices material rows from lot costs. It builds an XML key list of proId, unitId and
     * lotNoId, then fetches unit costs from get_lotcost_uc. It converts each cost to the header
     * currency and writes uc on the matching material rows. Finally it recalculates the main uc of
     * every asbt row that owns a repriced material. It always returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
    public CheckMsg resetLotnoUc(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainasb = entity.getData("mainasb");
        SqlTable asbt = entity.getData("asbt");
        SqlTable processFooter = entity.getData("asbbompt");
        SqlTable matFooter = entity.getData("asbbomt");
        SqlTable matLotFooter = entity.getData("asbbomtlot");

        long beId = mainasb.getLong(1, "beId");
        long curId = mainasb.getLong(1, "curId");
        // rate is the header exchange rate. It is the divisor used when a lot cost is in another
        // currency.
        double rate = mainasb.getValueNum(1, "rate");

        String moduleName = param.getModule();
        String[] keyFields = new String[]{"proId", "unitId", "lotNoId"};
        // With a lot table, lot numbers sit in asbbomtlot rows, several per material row, matched
        // by footerKey. Without one, each asbbomt row carries its own lotNoId.
        boolean useLotnoTable = TradeUtil.checkUseLotnoTable(beId, moduleName);
        SqlTable lotnoInfo = useLotnoTable ? matLotFooter : matFooter;

        if (lotnoInfo != null && lotnoInfo.size() > 0) {

            // look up the lot cost unit costs
            String lotnoXml = MacXMLUtil.buildXmlString(lotnoInfo, keyFields);
            // The XML is embedded inside a quoted literal, hence the escapeSql call.
            String sql = "CALL get_lotcost_uc (" + beId + ", '" + escapeSql(lotnoXml) + "')";
            SqlTable lotnoUc = CawDs.getSqlResult(sql);

            if (lotnoUc != null && lotnoUc.size() > 0) {
                // Maps fdFooterKey to its asbt row number, so each affected parent row is
                // recalculated once, however many of its materials change.
                Map<String, Integer> asbtMap = new HashMap<>();

                // update the material unit costs from the lot costs
                TableStaticIndexAdapter asbtIndex = MacUtil.getStaticIndex(asbt, new String[]{"footerKey"});
                // The static indexes let seek find a row by key string instead of scanning the
                // table. The code treats a result above 0 as a matching row number.
                TableStaticIndexAdapter lotnoUcIndex = MacUtil.getStaticIndex(lotnoUc, keyFields);
                for (int i = 1; i <= matFooter.size(); i++) {
                    // Rows without a product (proId 0 or less) are skipped.
                    if (matFooter.getLong(i, "proId") > 0) {
                        String fdFooterKey = matFooter.getValueStr(i, "fdFooterKey");

                        if (useLotnoTable) {
                            String footerKey = matFooter.getValueStr(i, "footerKey");
                            // amt sums lot cost times lot qty over this material's lot rows.
                            // emptyLotNo stays true when none of them has a cost, and then uc is
                            // left untouched.
                            double amt = 0.00;
                            boolean emptyLotNo = true;

                            for (int k = 1; k <= matLotFooter.size(); k++) {
                                if (footerKey.equals(matLotFooter.getValueStr(k, "footerKey"))) {
                                    int lotnoUcRec = lotnoUcIndex.seek(MacUtil.getIndexStr(matLotFooter, k, keyFields));
                                    if (lotnoUcRec > 0) {
                                        emptyLotNo = false;

                                        double lotNoUc = lotnoUc.getValueNum(lotnoUcRec, "up");
                                        long lotNoCurId = lotnoUc.getLong(lotnoUcRec, "curId");
                                        double lotNoRate = lotnoUc.getValueNum(lotnoUcRec, "rate");
                                        double qty = matLotFooter.getValueNum(k, "qty");

                                        double uc = lotNoUc;
                                        // A cost in another currency is multiplied by its own
                                        // rate, divided by the header rate and rounded to the
                                        // unit-cost decimals. Example: up 10, lot rate 7.8 and
                                        // header rate 1 give uc 78.
                                        if (lotNoCurId != curId) {
                                            uc = MathLib.round(uc * lotNoRate / rate, TradeUtil.getUcDecimal(beId));
                                        }
                                        // Each line amount is rounded to 8 decimals before it is
                                        // added.
                                        amt += MathLib.round(uc * qty, 8);
                                    }
                                }
                            }
                            // A qtyNeed of 0 skips the division. Example: lots of 2 at 78 and 3 at
                            // 80 give amt 396, and a qtyNeed of 5 sets uc to 79.2.
                            if (!emptyLotNo && matFooter.getValueNum(i, "qtyNeed") != 0) {
                                matFooter.setValue(i, "uc", MathLib.round(amt / matFooter.getValueNum(i, "qtyNeed"), TradeUtil.getUcDecimal(beId)));
                                // Called after uc is set, so it sees the new value.
                                PapdUtil.calc_mat_matUc(matFooter, i, beId);
                                if (!asbtMap.containsKey(fdFooterKey)) {
                                    int asbtRec = asbtIndex.seek(fdFooterKey);
                                    if (asbtRec > 0) {
                                        asbtMap.put(fdFooterKey, asbtRec);
                                    }
                                }
                            }
                        } else {
                            // Without a lot table, the material row itself supplies the lookup
                            // key. A cost in the same currency is copied unrounded; any other
                            // currency is converted and rounded as above.
                            int lotnoUcRec = lotnoUcIndex.seek(MacUtil.getIndexStr(matFooter, i, keyFields));
                            if (lotnoUcRec > 0) {
                                double lotNoUc = lotnoUc.getValueNum(lotnoUcRec, "up");
                                long lotNoCurId = lotnoUc.getLong(lotnoUcRec, "curId");
                                double lotNoRate = lotnoUc.getValueNum(lotnoUcRec, "rate");
                                if (lotNoCurId == curId) {
                                    matFooter.setValue(i, "uc", lotNoUc);
                                } else {
                                    matFooter.setValue(i, "uc", MathLib.round(lotNoUc * lotNoRate / rate, TradeUtil.getUcDecimal(beId)));
                                }
                                PapdUtil.calc_mat_matUc(matFooter, i, beId);
                                if (!asbtMap.containsKey(fdFooterKey)) {
                                    int asbtRec = asbtIndex.seek(fdFooterKey);
                                    if (asbtRec > 0) {
                                        asbtMap.put(fdFooterKey, asbtRec);
                                    }
                                }
                            }
                        }
                    }
                }

                // recalculate the main unit cost of the affected asbt rows
                for (String key : asbtMap.keySet()) {
                    int asbtRe = asbtMap.get(key);
                    PapdUtil.calc_main_uc(asbt, processFooter, matFooter, asbtRe, beId);
                }
            }
        }

        return null;
    }
}
