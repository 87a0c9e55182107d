/*
 * Two before-save checks for a receipt register whose settlement lines sit in the table named by
 * the module's mainFooter parameter. fillIafTrxDesc builds an empty header iafTrxDesc from the
 * codes of the deposits and invoices being received. fillIafSrcDocId first gives each settlement
 * line without an iafSrcDocId the code of its source transaction. It then copies the comma-joined
 * codes to recregdbt and recregdepo rows that lack one. Both checks find codes through StLookupLib
 * using a line's sTranType and sTranId, edit the tables in place and return null.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;

public class SgGstRecRegChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg fillIafTrxDesc(SeSaveParam param) {
        final SqlTable mainData = param.getSqlEntity().getMainData();
        final Module cawModule = CawGlobal.getModule(param.getModule());
        final SqlTable mainFooter = param.getSqlEntity().getData(cawModule.getParam().get("mainFooter"));
        if (StringLib.isEmpty(mainData.getString(1, "iafTrxDesc"))) {
            StringBuilder depDesc = new StringBuilder();
            StringBuilder invDesc = new StringBuilder();
            // Only lines whose settleType is exactly "deposit" or "invoice" contribute; any other
            // value is ignored. A line whose lookup returns null adds neither a code nor a comma.
            for (int i : mainFooter) {
                if(mainFooter.getString(i, "settleType").equals("deposit")){
                    String sTranType = mainFooter.getString(i, "sTranType");
                    Long sTranId = mainFooter.getLong(i, "sTranId");
                    StLookupDto dto = StLookupLib.getDto(sTranType, sTranId);
                    if(dto != null) {
                        if (depDesc.length() > 0) {
                            depDesc.append(",");
                        }
                        depDesc.append(dto.getCode());
                    }
                }else{
                    if(mainFooter.getString(i, "settleType").equals("invoice")){
                        String sTranType = mainFooter.getString(i, "sTranType");
                        Long sTranId = mainFooter.getLong(i, "sTranId");
                        StLookupDto dto = StLookupLib.getDto(sTranType, sTranId);
                        if(dto != null) {
                            if (invDesc.length() > 0) {
                                invDesc.append(",");
                            }
                            invDesc.append(dto.getCode());
                        }
                    }
                }
            }
            // Combines the two lists, deposits first. Deposits D1 and invoices I1, I2 give
            // "Receipt for Deposit: D1 + Receipt for Invoice No.: I1,I2". The " + " is added only
            // when both parts exist, and with neither part the header becomes an empty string.
            StringBuilder descBuilder = new StringBuilder();
            if(depDesc.length() > 0){
                descBuilder.append("Receipt for Deposit: " + depDesc.toString());
            }
            if(invDesc.length() > 0){
                if(descBuilder.length()>0){
                    descBuilder.append(" + ");
                }
                descBuilder.append("Receipt for Invoice No.: " + invDesc.toString());
            }
            mainData.setString(1, "iafTrxDesc", descBuilder.toString());
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg fillIafSrcDocId(SeSaveParam param) {
        final Module cawModule = CawGlobal.getModule(param.getModule());
        final SqlTable mainData = param.getSqlEntity().getMainData();
        final SqlTable recregt = param.getSqlEntity().getData(cawModule.getParam().get("mainFooter"));

        // The first pass looks up the source code only for lines whose iafSrcDocId is empty,
        // keeping any value already set. A null lookup leaves the line empty, so the line is left
        // out of the join below.
        for (int i : recregt) {
            if (recregt.getString(i, "iafSrcDocId").equals("")) {
                String sTranType = recregt.getString(i, "sTranType");
                StLookupDto dto = StLookupLib.getDto(sTranType, recregt.getLong(i, "sTranId"));
                if (dto != null) {
                    recregt.setString(i, "iafSrcDocId", dto.getCode());
                }
            }
        }

        // The second pass joins the non-empty codes in row order, so lines holding A, nothing and
        // B give "A,B".
        StringBuilder srcDocStr = new StringBuilder();
        for (int i : recregt) {
            if(StringLib.isNotEmpty(recregt.getString(i, "iafSrcDocId"))){
                if(srcDocStr.length() > 0){
                    srcDocStr.append(",");
                }
                srcDocStr.append(recregt.getString(i, "iafSrcDocId"));
            }
        }

        // Copy the collected source document codes to debit and deposit rows that have none
        if(srcDocStr.length() > 0){

            // Unlike the settlement table, these two tables are fetched by fixed names. Every row
            // that has no code of its own gets the same full joined string.
            SqlTable recregdbt = param.getSqlEntity().getData("recregdbt");
            SqlTable recregdepo = param.getSqlEntity().getData("recregdepo");

            for (int i : recregdbt) {
                if(StringLib.isEmpty(recregdbt.getString(i, "iafSrcDocId"))){
                    recregdbt.setString(i, "iafSrcDocId", srcDocStr.toString());
                }
            }

            for (int i : recregdepo) {
                if(StringLib.isEmpty(recregdepo.getString(i, "iafSrcDocId"))){
                    recregdepo.setString(i, "iafSrcDocId", srcDocStr.toString());
                }
            }
        }
        return null;
    }
}
