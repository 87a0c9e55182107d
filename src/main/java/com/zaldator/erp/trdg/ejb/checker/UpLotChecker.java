/*
 * Checks and updates upload-lot records around a save and blocks deleting approved ones. The
 * before-save check refuses detail rows that share a lotNoId. It then decides whether the lot
 * information should be written and stores that decision as needUpdateLotNoInfo in the save's JSON
 * params. The during-save check reads that flag and, on the save's own connection, writes the new
 * expiry date and attribute values from each detail row into the matching lotcost row. This relies
 * on the before-save check running first in the same save.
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
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.List;

/**
 *
 * Transaction checker for Upload Lot
 *
 * @see EntityCheck
 */
public class UpLotChecker {

    /**
     * Save data check
     *
     * Checks
     * <ul>
     *   <li>Check duplicate records</li>
     * </ul>
     *
     * @param param the SeSaveParam include the SqlEntity
     * @return the check message
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
    public CheckMsg checkData(SeSaveParam param) {
        // Stays null unless an already-approved record is being edited; a duplicate lot number
        // returns earlier.
        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainuplot = entity.getMainData();

        // On a duplicate the method returns before the flag is written, so needUpdateLotNoInfo is
        // left unset.
        msg = check_dup_lotno(param);
        if (msg != null) {
            return msg;
        }

        boolean needUpdateLotNoInfo = false;

        // Only a record saved with Approved status can trigger the lot update; any other status
        // leaves the flag false.
        if (mainuplot.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
            if (mainuplot.getLong(1, "id") <= 0) {
                // if params id<=0, means new saving record
                needUpdateLotNoInfo = true;
            } else {
                // if params id > 0, means edit updating record
                long entityId = mainuplot.getLong(1, "id");
                if (entityId > 0) {
                    // Reads the stored status of the same id from the module's main table to tell
                    // whether this save is the one that approves it.
                    SqlTable lastRevMain = CawDs.getSqlResult("select id, status from " + param.getModuleInfo().getMainTable() + " where id = " + entityId);
                    if (lastRevMain != null && lastRevMain.size() > 0) {
                        // A stored status other than Approved means this save approves it, so the
                        // lot data is written once. A stored Approved status means the record was
                        // approved before, so the save is refused.
                        if (!lastRevMain.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                            needUpdateLotNoInfo = true;
                        } else {
                            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("msg.cannotSaveApvRecord"));
                            msg.setInfo_desc(CawGlobal.getMess("msg.cannotSaveApvRecord"));
                        }
                    }
                }
            }
        }
        // Written on every path that gets past the duplicate check, including the refused edit of
        // an approved record, where it stays false.
        param.getJsonParam().put("needUpdateLotNoInfo", needUpdateLotNoInfo);

        return msg;
    }

    private CheckMsg check_dup_lotno(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        // Created up front and returned only if at least one locator was added.
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.duplicated_lotno");

        SqlTable uplott = entity.getData("trdguplott");
        // Compares every row with every other row. A row gets one locator for each other row
        // sharing its lotNoId: three rows all with lotNoId 5 give two locators each, six in all.
        // Rows with lotNoId 0 or less are not checked.
        for (int uplottRec = 1; uplottRec <= uplott.size(); uplottRec++) {//each detail record
            long lotNoId = uplott.getLong(uplottRec, "lotNoId");
            if (lotNoId > 0) {
                for (int i = 1; i <= uplott.size(); i++) {
                    if (i != uplottRec) {
                        if (lotNoId == uplott.getLong(i, "lotNoId")) {
                            MsgLocator locator = new MsgLocator();
                            locator.setTableName("trdguplott");
                            locator.setColName("lotNoId");
                            locator.setRow(uplottRec);
                            msg.getLocators().add(locator);
                        }
                    }
                }
            }
        }

        if (msg.getLocators().size() > 0) {
            return msg;
        } else {
            return null;
        }
    }

    /**
     * Runs inside the save with its database connection, and acts only when the before-save check
     * set the flag.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg updateProLotNoInfo(SeSaveParam param, Connection conn) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainuplot = entity.getMainData();
        long beId = mainuplot.getLong(1, "beId");
        boolean needUpdateLotNoInfo = ConvertLib.toBoolean(param.getJsonParam().get("needUpdateLotNoInfo"));
        // only update when saving first time or last time has not Approved
        if (needUpdateLotNoInfo) {
            // Gathers one update per qualifying detail row; each ends in "; " and all are sent
            // together as a single string.
            StringBuffer allSql = new StringBuffer("");
            SqlTable uplott = entity.getData("trdguplott");
            for (int uplottRec = 1; uplottRec <= uplott.size(); uplottRec++) {//each detail record
                long proId = uplott.getLong(uplottRec, "proId");
                long lotNoId = uplott.getLong(uplottRec, "lotNoId");
                // Rows missing either a product or a lot number are skipped.
                if (proId > 0 && lotNoId > 0) {
                    // Tracks whether any assignment has been written, both to place the commas and
                    // to drop a statement that would have an empty SET list.
                    boolean hasUpdateData = false;
                    StringBuffer mySql = new StringBuffer("");
                    mySql.append("update lotcost a set ");
                    // The expiry date is written only when TradeUtil.checkUseLotnoExpDate reports
                    // it is used for this beId.
                    if (TradeUtil.checkUseLotnoExpDate(beId)) {
                        if (hasUpdateData) {
                            mySql.append(", ");
                        }
                        mySql.append("a.expDate = '" + escapeSql(uplott.getValueStr(uplottRec, "newLotnoExpDate")) + "'");
                        hasUpdateData = true;
                    }
                    // Each of the four attribute kinds for index i is added only when enabled for
                    // the entity. With only useTextAttr1 and useNumAttr2 enabled, the result is
                    // "update lotcost a set a.textAttr1 = 'x', a.numAttr2 = 3.5 where a.id = 77;
                    // ".
                    for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                        if (TradeUtil.checkUseLotnoAttr(beId, "useTextAttr" + i)) {
                            if (hasUpdateData) {
                                mySql.append(", ");
                            }
                            mySql.append("a.textAttr" + i + " = '" + escapeSql(uplott.getValueStr(uplottRec, "newLotnoTextAttr" + i)) + "'");
                            hasUpdateData = true;
                        }
                        if (TradeUtil.checkUseLotnoAttr(beId, "useDateAttr" + i)) {
                            if (hasUpdateData) {
                                mySql.append(", ");
                            }
                            mySql.append("a.dateAttr" + i + " = '" + escapeSql(uplott.getValueStr(uplottRec, "newLotnoDateAttr" + i)) + "'");
                            hasUpdateData = true;
                        }
                        if (TradeUtil.checkUseLotnoAttr(beId, "useNumAttr" + i)) {
                            if (hasUpdateData) {
                                mySql.append(", ");
                            }
                            // Numeric and lookup values are put in without quotes; text and date
                            // values are quoted and escaped.
                            mySql.append("a.numAttr" + i + " = " + uplott.getValueNum(uplottRec, "newLotnoNumAttr" + i) + "");
                            hasUpdateData = true;
                        }
                        if (TradeUtil.checkUseLotnoAttr(beId, "useLookupAttr" + i)) {
                            if (hasUpdateData) {
                                mySql.append(", ");
                            }
                            mySql.append("a.lookupAttr" + i + " = " + uplott.getLong(uplottRec, "newLotnoLookupAttr" + i) + "");
                            hasUpdateData = true;
                        }
                    }

                    // Picks the lotcost row whose id is the detail row's lotNoId.
                    mySql.append(" where a.id = " + uplott.getLong(uplottRec, "lotNoId") + "; ");
                    if (hasUpdateData) {
                        allSql.append(mySql.toString());
                    }
                }
            }
            String sql = allSql.toString();
            // Nothing is sent when no row produced an assignment.
            if (!sql.isEmpty()) {
                try {
                    List<String> sqlList = ListLib.newList();
                    sqlList.add(sql);

                    // Using the save's own connection makes the updates part of the same save.
                    MacCheckerUtil.runSqlList(conn, sqlList);
                } catch (Exception e) {
                    // A failure is reported only through the param's pass flag and the log; the
                    // method still returns null.
                    param.setPass(false);
                    CawLog.error("UpLotChecker -- Update Product Lot No. information Error : " + e);
                }
            }
        }
        return null;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // Null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    @EntityCheck(type = CheckType.DELETE, range = CheckRange.BEFORE)
    public CheckMsg beforeDelete(SeDeleteParam param) {
        // Reads the stored record by the id being deleted, because approval is judged by the saved
        // status and not by anything sent with the request.
        SqlTable mainuplot = MacCheckerUtil.excuteQuery("trdgmainuplot", " id = " + param.getEntityId());
        if (mainuplot.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("msg.cannotDeleteAproveRecord"));
            msg.setInfo_desc(CawGlobal.getMess("msg.cannotDeleteAproveRecord"));
            return msg;
        } else {
            return null;
        }
    }

}
