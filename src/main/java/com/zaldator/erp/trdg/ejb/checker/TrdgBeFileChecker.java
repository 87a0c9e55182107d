/*
 * Runs before a BeFile record is saved and blocks two kinds of change. It first looks up any
 * stored befile row with the same beId. If one exists and the incoming record has no id yet, the
 * save is refused as a duplicate. If the useLotno flag differs from the stored value, the change
 * is refused when the entity already has transactions, or when lot numbers are being switched off
 * while the cached lot-number config still has a record using the lot-number table. A null result
 * means the save may go on.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.List;

/**
 *
 * Transaction checker for BeFile
 *
 * @see EntityCheck
 */
public class TrdgBeFileChecker {

    /**
     * Save data check
     *
     * @param param the SeSaveParam include the SqlEntity
     * @return the check message
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkData(SeSaveParam param) {
        // Stays null on every path that passes; each failure returns its own message early.
        CheckMsg result = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainTable = entity.getMainData();

        //get DD befile to look up the useLotno field message
        DdTable table = (DdTable) CawCache.getObject("ddCache", "befile");

        // Reads the stored befile rows for this beId; every check below applies only when such a
        // row exists.
        SqlTable existMain = MacCheckerUtil.excuteQuery("befile", "beId = " + mainTable.getLong(1, "beId"));
        if(existMain != null && existMain.size() > 0){
            // prevent insert data before save if already exist id
            if(mainTable.getLong(1, "id") == 0){
                CheckMsg msg = new CheckMsg();
                msg.setPass(false);
                msg.setId(CawError.DATATRAN_EXISTALREADY.getErrorId());
                msg.setInfo_desc(CawGlobal.getMess("msg.dataTran.existAlready") + "! " + CawGlobal.getMess("msg.cannotNewRecord"));
                return msg;
            }

            // Compares the incoming useLotno with the stored value; an unchanged flag skips the
            // remaining checks.
            if (!mainTable.getValue(1, "useLotno").equals(existMain.getValue(1, "useLotno"))) {
                String messcode = "";
                // A non-zero tranCount means the entity is already used in transactions, so the
                // flag may not change in either direction.
                SqlTable beUsed = MacEJBLib.getQueryEJB().check_be_status(mainTable.getLong(1, "beId"));
                if(beUsed != null && beUsed.size() > 0 && beUsed.getLong(1,"tranCount") != 0l){
                    //Not allow to change if already used
                    messcode = table.getColumn().get("useLotno").getMess();
                }else{
                        //check if in used of lotno config
                        if (!mainTable.getBoolean(1, "useLotno")) {
                            // Only turning useLotno off reaches here; the cached lot-number config
                            // is keyed by beId.
                            List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", mainTable.getLong(1, "beId"));
                            if (lotnoConf != null && lotnoConf.size() > 0) {
                                SqlTable conf = lotnoConf.get(1);
                                if (conf != null && conf.size() > 0) {
                                    //if reset lotno useLotnoByPro to use with config that use lotno
                                    for (int rec = 1; rec <= conf.size(); rec++) {
                                        // Any one config record with useLotnoTable set is enough
                                        // to refuse the change.
                                        if (conf.getBoolean(rec, "useLotnoTable")) {
                                            messcode = table.getColumn().get("useLotno").getMess();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                }
                // A non-empty messcode means one of the rules above failed; it holds the message
                // key of the useLotno column label.
                if(!StringLib.isEmpty(messcode)){
                    CheckMsg msg = new CheckMsg();
                    msg.setPass(false);
                    msg.setId(CoreError.FIELDCHANGEDERROR.getErrorId());
                    // The translated column label replaces %field% in the generic field-changed
                    // message.
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.sayFieldValueChanged").replace("%field%",CawGlobal.getMess(messcode)));
                    return msg;
                }
            }
        }

        return result;
    }

}
