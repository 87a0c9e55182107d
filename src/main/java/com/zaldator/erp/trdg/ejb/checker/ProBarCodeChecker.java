/*
 * Two save-time checks on a product barcode entity. resetCode overwrites the main row's code with
 * the code of the product looked up by proId. checkProbarcode groups the "probarcodet" rows by
 * non-empty barCode. When any value repeats, it returns a BARCODEDUP message with a locator for
 * each repeated row and a JSON table of those rows plus the product's lot settings.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.message.TrdgError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProBarCodeChecker {
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -100)
    public CheckMsg resetCode(SeCurdParam _param) {
        // The cast requires a save parameter; any other SeCurdParam would throw
        // ClassCastException.
        SeSaveParam param = (SeSaveParam) _param;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainTable = entity.getMainData();
        mainTable.setValue(1, "code", StLookupLib.getDto("pro", mainTable.getLong(1, "proId")).getCode());
        return null;
    }


    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg checkProbarcode(SeSaveParam _param) {
        CheckMsg msg = null;
        SeSaveParam param = _param;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable probarcode = entity.getData("probarcodet");
        long proId = mainData.getLong(1, "proId");
        long beId = mainData.getLong(1, "beId");
        // bcMap holds the last row seen for each barcode, while bcList holds every row of each
        // barcode seen more than once.
        Map<String, Integer> bcMap = new HashMap<String, Integer>();
        Map<String, List<Integer>> bcList = new HashMap<String, List<Integer>>();
        for (Iterator iterator = probarcode.iterator(); iterator.hasNext();) {
            Integer rec = (Integer) iterator.next();
            int rec_ = rec;
            String barCode = probarcode.getValueStr(rec_, "barCode");
            if (StringLib.isEmpty(barCode)) continue;
            // Example: rows 2, 5 and 7 all hold "X". Row 2 only enters bcMap. Row 5 finds it
            // there, starts a list with 2 and adds 5. Row 7 reuses that list, giving [2, 5, 7].
            if (bcMap.containsKey(barCode)) {
                List<Integer> recList = new ArrayList<Integer>();
                if (bcList.containsKey(barCode)) {
                    recList = bcList.get(barCode);
                } else {
                    recList.add(bcMap.get(barCode));
                }
                recList.add(rec_);
                bcList.put(barCode, recList);
            }
            bcMap.put(barCode, rec_);
        }
        if (bcList.size() > 0) {
            boolean useLotno = true;
            boolean useLotnoLot = true;
            // Lot flags are looked up only when beId is zero; they stay true when no proco row
            // exists for the product.
            if (beId == 0) {
                SqlTable proInfo = CawDs.getResult("select useLotno,soleLotno from proco where hId = " + proId);
                if (proInfo != null && proInfo.size() > 0) {
                    // soleLotno turns off only the lot-level flag, while useLotno false turns off
                    // both flags.
                    if (proInfo.getBoolean(1, "soleLotno"))
                        useLotnoLot = false;
                    if (!proInfo.getBoolean(1, "useLotno")) {
                        useLotno = false;
                        useLotnoLot = false;
                    }
                }
            }
            // genEmptyTable gives the same columns as the barcode table, which are then extended
            // with the context columns carried in the JSON.
            SqlTable errorTable = probarcode.genEmptyTable();
            errorTable.addField(new SqlTableField("beId", Long.class));
            errorTable.addField(new SqlTableField("proId", Long.class));
            if (beId == 0) {
                errorTable.addField(new SqlTableField("useLotno", Boolean.class));
                errorTable.addField(new SqlTableField("useLotnoLot", Boolean.class));
            }
            msg = CheckMsgLib.createMsg(TrdgError.BARCODEDUP);
            // HashMap iteration order is unspecified, so the groups appear in no fixed order,
            // though rows within a group stay in table order.
            for (List<Integer> recList : bcList.values()) {
                for (Integer rec_ : recList) {
                    int i = SqlTableLib.copyRow(rec_, probarcode, errorTable);
                    errorTable.setValue(i, "beId", beId);
                    errorTable.setValue(i, "proId", proId);
                    if (beId == 0) {
                        errorTable.setValue(i, "useLotno", useLotno);
                        errorTable.setValue(i, "useLotnoLot", useLotnoLot);
                    }
                    // Each locator points at the barCode cell of the original row, not at the
                    // copied row in errorTable.
                    MsgLocator loc = new MsgLocator("probarcodet", "barCode");
                    loc.setRow(rec_);
                    msg.getLocators().add(loc);
                }
            }
            msg.setJsonStr(MacJSONUtil.objectToJson(errorTable));
        }
        return msg;
    }
}
