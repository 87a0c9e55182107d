/*
 * Validates cash-set saves. Before saving, it copies the code from the linked coaSet lookup,
 * requires the footer cash-nature codes to be unique, and rejects the save if another cash set
 * already uses the same coaSetId. After a passing save, it drops the cached npCashNature lookups
 * for the footer rows and broadcasts a cluster event.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

public class CashSetChecker {
    /**
     * Overwrites the main code with the code of the coaSet lookup entry; when the lookup returns
     * null, the existing code is kept. It never reports a message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg genCode(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long coaSetId = main.getLong(1, "coaSetId");
        StLookupDto coaSetDto = StLookupLib.getDto("coaSet", coaSetId);
        if(coaSetDto != null) {
            main.setValue(1, "code", coaSetDto.getCode());
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50)
    public CheckMsg duplicateCashNatureCode(SeSaveParam param) {
        // The message is prepared in advance and returned only when a duplicate is found.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("codeIsDup"));
        msg.setInfo_desc(CawGlobal.getMess("codeIsDup"));
        SqlTable cashnatureconfigt = param.getSqlEntity().getData("cashnatureconfigt");
        TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(cashnatureconfigt) {
            @Override
            public String getIndexKey() {
                return src.getString(srcRow, "code");
            }
        };

        footerIndex.action();
        boolean duplicated = false;
        // For each row, seekMultiple returns every row sharing its code, and each of those rows
        // other than i gets a locator. If rows 1 and 3 share a code, row 3 is marked while
        // visiting row 1 and row 1 while visiting row 3; with three equal rows, each is marked
        // twice.
        for(int i = 1 ; i <= cashnatureconfigt.size(); i++) {
            String cashNatureCode = cashnatureconfigt.getString(i,"code");
            Integer[] rowIndexs = footerIndex.seekMultiple(cashNatureCode);
            if(rowIndexs != null && rowIndexs.length > 1) {
                for(int counter = 0; counter < rowIndexs.length ; counter++) {
                    if(i != rowIndexs[counter]) {
                        duplicated = true;

                        MsgLocator locator = new MsgLocator("cashnatureconfigt", "code");
                        locator.setRow(rowIndexs[counter]);
                        msg.getLocators().add(locator);
                    }
                }
            }
        }
        if(duplicated) {
            return msg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg updateCacheAfterSave(SeSaveParam param) {
        // Runs only after a passing save: it removes the lookup entry for each footer row id, then
        // broadcasts acCashNature with the main id.
        if(param.isPass()) {
            SqlTable cashnatureconfigt = param.getSqlEntity().getData("cashnatureconfigt");
            for (int i = 1; i <= cashnatureconfigt.size(); i++)
                StLookupLib.removeDto("npCashNature", cashnatureconfigt.getLong(i, "id"));

            CawClusterLib.callClusterEvent("acCashNature", param.getSqlEntity().getMainData().getValueStr(1, "id"));
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50)
    public CheckMsg chkCashSetSameCoaSet(SeSaveParam param) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.oneCashSetOneCoaSet"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.oneCashSetOneCoaSet"));
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long id = main.getLong(1, "id");
        long coaSetId = main.getLong(1, "coaSetId");

        // Any stored cash set whose id differs from this one but has the same coaSetId fails the
        // save.
        String sql = "select * from cashset where id <> " + id + " and coaSetId = " + coaSetId;

        SqlTable table = CawDs.getSqlResult(sql);

        if(table != null && table.size() > 0) {
            return msg;
        }
        return null;
    }
}
