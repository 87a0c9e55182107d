/*
 * Save-time checks for a product entity and its "proco" settings row. checkProSatus normalises the
 * stock-method and availability fields. For an existing product, it also rejects changes to
 * inventory or lot settings when the query EJB from TradeCheckUtil reports the product as used.
 * checkDuplicatedQcSet passes duplicate detection of qcSetId in "proqct" to a shared helper.
 * updateSoleLotno forces soleLotno on for lot-tracked products in BE-separated modules when
 * TradeUtil.checkSoleLotno allows it.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class ProChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 200)
    public CheckMsg checkProSatus(SeSaveParam param) {
        SqlEntity en = param.getSqlEntity();
        SqlTable mainData = en.getMainData();
        SqlTable proco = en.getData("proco");
        // stkMth2 mirrors stkMth, except when the method is "exact"; in that case its previous
        // value is kept.
        if(!proco.getValueStr(1,"stkMth").equals("exact")) {
            proco.setValue(1, "stkMth2", proco.getValueStr(1, "stkMth"));
        }

        // A zero id skips the comparison with the stored proco row and the usage query.
        long proId = mainData.getLong(1, "id");
        if (proId != 0) {
            SqlTable v_proco = MacCheckerUtil.excuteQuery("proco", "hId = " + proId);
            if(v_proco != null && v_proco.size()>0) {
                boolean setChanged = false;
                // Counts as a restricted change when inventoryItem or useLotno differs from the
                // stored row. It also counts when attrib becomes "vir" on a stored inventory item,
                // or "pur", "prod" or "subc" on a stored non-inventory item.
                if ((v_proco.getBoolean(1, "inventoryItem") != proco.getBoolean(1, "inventoryItem"))
                        || (v_proco.getBoolean(1, "useLotno") != proco.getBoolean(1, "useLotno"))
                        || (v_proco.getBoolean(1, "inventoryItem") && proco.getString(1, "attrib").equals("vir"))
                        || (!v_proco.getBoolean(1, "inventoryItem") && MacUtil.isIn(proco.getString(1, "attrib"), new String[]{"pur", "prod", "subc"}))) {
                    setChanged = true;
                } else {
                    if (v_proco.getBoolean(1, "soleLotno") != proco.getBoolean(1, "soleLotno")) {
                        // A soleLotno change counts when the flag is being switched on, when the
                        // module is not BE-separated, or when checkSoleLotno for the row's beId is
                        // true.
                        if (!v_proco.getBoolean(1, "soleLotno") || !MacUtil.isBESeparate(param.getModule()) || TradeUtil.checkSoleLotno(mainData.getLong(1, "beId"))) {
                            setChanged = true;
                        }
                    }
                }

                if (setChanged) {
                    CommonLocal search = TradeCheckUtil.getQueryEJB();
                    if (search == null) {
                        return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "CommonLocal is can not access");
                    }
                    SqlTable myTable = search.check_pro_status(proId);
                    // The edit is refused only when the usage query returns a positive "used"
                    // value; no rows, or zero, lets it through.
                    if (myTable != null && myTable.size() > 0 && myTable.getDouble(1, "used") > 0) {
                        return CheckMsgLib.createMsg(TrdgError.PROCHK_ERROR, "");
                    }
                }
            }
        }


        String option_def = "";
        boolean findAvail = false;
        // option_def becomes the first unexpired availability type; for example, ids 3 (expired)
        // and 5 give "avail_5". findAvail records whether maxAvailDef names an unexpired type. A
        // missing cache entry leaves option_def empty and findAvail false.
        SqlTable availType = (SqlTable) CawCache.getObject("erp_availType", 0l);
        if (availType != null && availType.size() > 0) {
            for (int i = 1; i <= availType.size(); i++) {
                if (!availType.getBoolean(i, "expired") && option_def.isEmpty()) {
                    option_def = "avail_" + availType.getValueStr(i, "id");
                }
                if (!availType.getBoolean(i, "expired") && proco.getValueStr(1, "maxAvailDef").equals("avail_" + availType.getValueStr(i, "id"))) {
                    findAvail = true;
                    break;
                }
            }
        }
        // An empty maxAvailDef is filled with the default, which may itself be empty; a non-empty
        // value that matches no active type is rejected at proco.maxAvailDef.
        if (proco.getValueStr(1, "maxAvailDef").isEmpty()) {
            proco.setValue(1, "maxAvailDef", option_def);
        } else {
            if (!findAvail) {
                CheckMsg msg = CheckMsgLib.createMsg(TrdgError.PROCHK_ERROR, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.availTypeInactive"));
                msg.getLocators().add(new MsgLocator("proco", "maxAvailDef"));
                return msg;
            }
        }

        // Runs before the exact-method check below, so clearing useLotno here makes an "exact"
        // stock method fail that check.
        if (MacUtil.isBESeparate(param.getModule())) {
            if (!TradeUtil.getUseLotno(mainData.getLong(1, "beId"))) {
                proco.setValue(1, "useLotno", false);
                proco.setValue(1, "soleLotno", false);
                proco.setValue(1, "autoAssign", false);
            }
        }

        // The "exact" stock method requires lot numbers; the locator points at stkMth on row 1.
        if (!proco.getBoolean(1, "useLotno") && proco.getValueStr(1, "stkMth").equals("exact")) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            MsgLocator locator = new MsgLocator("proco", "stkMth");
            locator.setRow(1);
            msg.getLocators().add(locator);
            return msg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 201, actionBreaker = true)
    public CheckMsg checkDuplicatedQcSet(SeSaveParam param) {
        SqlEntity en = param.getSqlEntity();
        SqlTable proqct = en.getData("proqct");
        if (proqct != null && proqct.size() > 0) {
            // Skipped for a missing or empty table; otherwise the helper's result is returned
            // unchanged.
            return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), proqct, "proqct", "qcSetId");
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 80, actionBreaker = true)
    public CheckMsg updateSoleLotno(SeCurdParam param) {
        // Non-save operations pass through without any check.
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SeSaveParam saveParam = (SeSaveParam) param;
        SqlEntity entity = saveParam.getSqlEntity();
        SqlTable proco = entity.getData("proco");
        boolean useLotno = proco.getBoolean(1, "useLotno");
        // Only ever sets soleLotno to true and never clears it; the method always returns null.
        if (useLotno) {
            if (MacUtil.isBESeparate(param.getModule())) {
                if (TradeUtil.checkSoleLotno(entity.getMainData().getLong(1, "beId"))) {
                    proco.setValue(1, "soleLotno", true);
                }
            }
        }
        return null;
    }
}
