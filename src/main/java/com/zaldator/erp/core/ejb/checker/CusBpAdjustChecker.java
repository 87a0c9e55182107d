/*
 * Checks a bonus point adjustment before it is saved and when it is deleted. An adjustType of 1
 * posts new points through the bonus EJB. An adjustType of 2 edits an existing balance row of the
 * customer: it loads the customer entity, changes the row, runs the customer's own before-save
 * checkers and saves it. saveBalance reads every field from row 1 of the main table and writes
 * missing dates back into that table. deleteBalance removes, with one SQL statement on the given
 * connection, the balance rows that a type-1 adjustment posted.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BonusSaveObj;
import com.zaldator.erp.core.share.interfaces.local.BonusLocal;
import com.zaldator.erp.core.share.lib.BonusEJBLib;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

public class CusBpAdjustChecker {
    /**
     * Returns null when nothing failed; otherwise a list holding the one shared failure message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> saveBalance(SeSaveParam param) {
        BonusLocal bonusEJB = BonusEJBLib.getBonusEJB();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainbpAdjust = entity.getMainData();
        List<CheckMsg> msgs = ListLib.newList();
        // One message object is built up front and added only on failure, so the list never holds
        // more than one entry.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,
                "Bonus Point Adjustment Failed.");
        msg.setInfo_desc("Bonus Point Saving Failed.");

        if (mainbpAdjust != null) {
            // All fields come from row 1, so the main table is read as a single record.
            long cusId = mainbpAdjust.getLong(1, "cusId");
            int adjustType = mainbpAdjust.getInteger(1, "adjustType");
            long staffId = mainbpAdjust.getLong(1, "staffId");
            String remarks = mainbpAdjust.getString(1, "remarks");
            long beId = mainbpAdjust.getLong(1, "beId");
            // The sourceApp "na" and action "adjust" are the values deleteBalance matches on. If
            // they change here, deleting an adjustment leaves its balance rows in place.
            String sourceApp = "na";
            long rpId = mainbpAdjust.getLong(1, "rpId");
            String action = "adjust";
            Date effDate = (Date) mainbpAdjust.getObject(1, "effDate");
            Date expDate = (Date) mainbpAdjust.getObject(1, "expDate");
            if (adjustType == 1) {
                // An adjustment saved without dates (the point adjustment screen gives none) takes
                // effect today and does not expire: its rows are never extended.
                if (DateLib.isEmptyDate(effDate)) {
                    effDate = DateLib.getCurDate();
                    // Writing the date back stores the adjustment with the same dates as the
                    // points it posts.
                    mainbpAdjust.setObject(1, "effDate", effDate);
                }
                if (DateLib.isEmptyDate(expDate)) {
                    expDate = DateLib.getMaxDate();
                    mainbpAdjust.setObject(1, "expDate", expDate);
                }
                BonusSaveObj bonusObj = new BonusSaveObj();
                int direction = mainbpAdjust.getInteger(1, "direction");
                double bonusPt = mainbpAdjust.getDouble(1, "bonusPt");
                String sourceTranNo = mainbpAdjust.getString(1, "code");

                bonusObj.setCusId(cusId);
                bonusObj.setBeId(beId);
                bonusObj.setAction(action);
                bonusObj.setDirection(direction);
                bonusObj.setBonusPt(bonusPt);
                bonusObj.setSourceTranNo(sourceTranNo);
                bonusObj.setEffDate(effDate);
                bonusObj.setExpDate(expDate);
                bonusObj.setStaffId(staffId);

                bonusObj.setRemarks(remarks);
                bonusObj.setRpId(rpId);
                bonusObj.setSourceApp(sourceApp);

                JSONObject bonusJObj = bonusEJB.save(bonusObj);
                if (!bonusJObj.getBoolean("success")) {
                    // an adjustment with no code (bpAdjust has no auto code rule) gives no source number
                    msg.setInfo_desc(StringLib.isEmpty(sourceTranNo) ? CawGlobal.getMess("ce01_ac.codeRuleNotSet")
                            : bonusJObj.getString("message"));
                    msgs.add(msg);
                }
            } else if (adjustType == 2) {
                // update an existing balance record of the customer
                long balanceId = mainbpAdjust.getLong(1, "balanceId");
                CawEntityCurdAction curdEJB = null;
                try {
                    // On a lookup failure curdEJB stays null, so the update is skipped and no
                    // message is added.
                    curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
                } catch (NamingException e) {
                    e.printStackTrace();
                }
                if (curdEJB != null) {
                    if (cusId != 0) {
                        SeReadParam cusReadParam = new SeReadParam("cus");
                        cusReadParam.setEntityId(cusId);
                        EntityResult cusResult = curdEJB.loadEntity(cusReadParam);
                        if (cusResult != null && cusResult.getEntity() != null) {
                            SqlEntity cusEntity = cusResult.getEntity();
                            SqlTable cusbalance = cusEntity.getData("cusbalance");
                            // The key joins id and hId with "^v^", so the seek below matches only
                            // a row that is the requested balance and belongs to this customer;
                            // for example, balanceId 15 and cusId 7 give "15^v^7".
                            TableStaticIndexAdapter fIndex = new TableStaticIndexAdapter(cusbalance) {
                                @Override
                                public String getIndexKey() {
                                    return src.getValueStr(srcRow, "id") + "^v^" + src.getValueStr(srcRow, "hId");
                                }
                            };
                            // The index must be built before seek is called.
                            fIndex.action();
                            int index = fIndex.seek(balanceId + "^v^" + cusId);
                            // Rows are numbered from 1, so a result of 0 or less means no such
                            // balance row, and nothing is changed or reported.
                            if (index > 0) {// the balance record id should match
                                String oldRemarks = cusbalance.getString(index, "remarks");
                                String newRemarks = remarks;
                                if (!StringLib.isEmpty(oldRemarks)) {
                                    // New remarks are appended with no separator; for example, "A"
                                    // then "B" gives "AB".
                                    newRemarks = oldRemarks + remarks;
                                }
                                // Only expDate, remarks and staffId change; the points and effDate
                                // of the row stay as they were.
                                cusbalance.setObject(index, "expDate", expDate);
                                cusbalance.setString(index, "remarks", newRemarks);
                                cusbalance.setLong(index, "staffId", staffId);
                                if (cusEntity != null) {
                                    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                                    if (curdEao == null) {
                                        CawLog.error("SqlEntityEAOLocal is null");
                                        // Returning null here is read by the caller the same way
                                        // as a pass.
                                        return null;
                                    }
                                    SeSaveParam cusSaveParam = new SeSaveParam("cus");
                                    cusSaveParam.setSqlEntity(cusEntity);
                                    cusSaveParam.setEntityId(cusId);
                                    // The customer's before-save checkers run first, so this
                                    // update meets the same checks as a direct customer save. If a
                                    // check fails, isPass is false and saveEntity is not called.
                                    CheckerLib.runChecker(cusSaveParam, CheckType.SAVE, CheckRange.BEFORE);
                                    long afterSaveCusId = cusSaveParam.isPass() ? curdEao.saveEntity(cusSaveParam) : 0;
                                    // The message is added if a checker failed or if saveEntity
                                    // returned a zero id.
                                    if (afterSaveCusId == 0 || !cusSaveParam.isPass()) {
                                        msgs.add(msg);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // Null rather than an empty list signals that the save may go on.
        if (msgs.size() == 0) {
            return null;
        }
        return msgs;
    }
    /**
     * A deleted adjustment takes back the points it posted: the customer's balance rows that carry
     * its code as source number.
     */
    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE)
    public CheckMsg deleteBalance(SeDeleteParam param, Connection conn) {
        // The join picks adjustment a by id, only when it is type 1. It then deletes balance rows
        // of the same customer, business entity and rpId whose sourceTranNo equals the adjustment
        // code and that carry the sourceApp and action set in saveBalance. A type-2 adjustment
        // deletes nothing, so its edits to a balance row remain.
        try (PreparedStatement ps = conn.prepareStatement("delete b from cusbalance b, mainbpadjust a where a.id = ?"
                + " and a.adjustType = 1 and b.hId = a.cusId and b.beId = a.beId and b.rpId = a.rpId"
                + " and b.sourceTranNo = a.code and b.sourceApp = 'na' and b.action = 'adjust'")) {
            ps.setLong(1, param.getEntityId());
            // The row count is not checked; deleting zero rows still returns null.
            ps.executeUpdate();
        } catch (SQLException e) {
            // An SQL failure is turned into a FAILED_SAVE message, which is returned in place of
            // null.
            CawLog.error("delete cusbalance of bpAdjust fail:" + e.getMessage());
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE);
            msg.setInfo_desc(CawGlobal.getMess(CawError.FAILED_SAVE.getMess()));
            return msg;
        }
        return null;
    }
}
