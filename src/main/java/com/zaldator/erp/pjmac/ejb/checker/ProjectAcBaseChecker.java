/*
 * Save and delete checks for project accounting transactions. Before save, it rejects an account
 * code already used by another module. It then checks that no referenced project or VO is dated
 * after the transaction, first on the main row and then on the footer rows. Before delete, it
 * refuses to remove a work-done AR or AP transaction that has generated vouchers. Each check
 * returns null when it passes and a CheckMsg otherwise.
 */
package com.zaldator.erp.pjmac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.pjmac.share.lib.PjmAcEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlIndex;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ProjectAcBaseChecker {
    /**
     * Runs first among the save checks and stops the save on failure.
     */
    @EntityCheck(checkOrder = 1, actionBreaker = true, type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkDuplicatedCode(SeSaveParam param) {
        SqlTable main = param.getSqlEntity().getMainData();
        // The lookup receives the business entity id, the code, the module, the record's own id
        // and "accDFE", and returns the name of the module that already uses the code.
        String ce01Module = PjmAcEJBLib.getProjectAcBaseEJB().checkCodeUsed(main.getLong(1, "beId"),
                main.getString(1, "code"),
                param.getModule(),
                main.getLong(1, "id"), "accDFE");
        if (StringLib.isEmpty(ce01Module)) { // not duplicated code
            return null;
        } else {
            String retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
            String dupModuleMess = "";
            Module dupModule = CawGlobal.getModule(ce01Module);
            if (dupModule != null) {
                dupModuleMess = dupModule.getMess();
            }
            // The first %moduleName% placeholder becomes the translated name of the clashing
            // module; an unknown module leaves an empty message key.
            retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));

            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo_desc(retMessage);
            return msg;
        }
    }

    /**
     * This check runs only when the module parameter pjmMainFooter names a footer table; otherwise
     * even the main row is not checked.
     */
    @EntityCheck(checkOrder = 2, actionBreaker = true, type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg chkPjData(SeSaveParam param) {
        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        Module module = param.getModuleInfo();
        String footerTableName = "";
        if (module.getParam().containsKey("pjmMainFooter")) {
            footerTableName = module.getParam().get("pjmMainFooter");
        }
        if (!StringLib.isEmpty(footerTableName)) {
            SqlTable footer = entity.getData(footerTableName);
            PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
            List<Long> pjIds = ListLib.newList();
            List<String> fields = ListLib.newList();
            pjIds.add(main.getLong(1, "pjId"));
            fields.add("id");
            fields.add("tDate");
            fields.add("cusId");
            // Project rows are fetched with id, tDate and cusId for the single project on the main
            // row.
            SqlTable pjMain = ejb.getMainProject(pjIds, fields);
            SqlTable chkTable = main;
            String chkTableName = entity.getMainTableName();
            String chkField = "pjId";
            long aiId = main.getLong(1, "AIId");
            Date tranDate = (Date) main.getValue(1, "tDate");

            // The stages run in order (main pjId, main voId, footer pjIds, footer voIds), and each
            // later stage runs only if the earlier ones found nothing.
            msg = checkProjetData(pjMain, chkTable, tranDate, aiId, msg, chkTableName, chkField);
            if (msg == null) {
                pjIds = ListLib.newList();
                pjIds.add(main.getLong(1, "voId"));
                SqlTable voMain = ejb.getMainVO(pjIds, fields);
                chkField = "voId";
                msg = checkProjetData(voMain, chkTable, tranDate, aiId, msg, chkTableName, chkField);
            }

            if (msg == null && SHOUtil.hasData(footer)) {
                pjIds = ListLib.newList();
                // Footer project ids are de-duplicated before the fetch, so a project used on
                // several rows is loaded once.
                for (long id : footer.getLongArray("pjId")) {
                    if (!pjIds.contains(id)) {
                        pjIds.add(id);
                    }
                }
                pjMain = ejb.getMainProject(pjIds, fields);
                chkTable = footer;
                chkTableName = footerTableName;
                chkField = "pjId";
                msg = checkProjetData(pjMain, chkTable, tranDate, aiId, msg, chkTableName, chkField);
                if (msg == null) {
                    pjIds = ListLib.newList();
                    for (long id : footer.getLongArray("voId")) {
                        if (!pjIds.contains(id)) {
                            pjIds.add(id);
                        }
                    }
                    pjMain = ejb.getMainVO(pjIds, fields);
                    chkTable = footer;
                    chkTableName = footerTableName;
                    chkField = "voId";
                    msg = checkProjetData(pjMain, chkTable, tranDate, aiId, msg, chkTableName, chkField);
                }
            }
        }
        return msg;
    }

    /**
     * Indexes the fetched project or VO rows by id and seeks each checked row's id field in that
     * index. Any checked row whose match is dated after the transaction date is collected. The
     * incoming message is reused, or created on the first failure, and gets one locator per
     * failing row.
     */
    private CheckMsg checkProjetData(SqlTable pjData, SqlTable chkTable, Date tranDate, long aiId, CheckMsg msg
                                , String chkTableName, String chkField) {
        if (SHOUtil.hasData(pjData)) {
            SqlIndex pjDataIndex = SqlTableUtil.generateIndex(pjData, rec -> pjData.getValueStr(rec, "id"));
            if (SHOUtil.hasData(chkTable)) {
                List<Integer> errorRows = ListLib.newList();
                for (Iterator iterator = chkTable.iterator(); iterator.hasNext(); ) {
                    Integer rowObj = (Integer) iterator.next();
                    int recChkTable = rowObj.intValue();
                    // A seek result of 0 means the id was not found, or no index was built, and
                    // the row is skipped.
                    int seekPjRow = 0;
                    if (pjDataIndex != null) {
                        seekPjRow = pjDataIndex.seek(chkTable.getValueStr(recChkTable, chkField));
                    }
                    if (seekPjRow > 0) {
                        Date pjDate = (Date) pjData.getValue(seekPjRow, "tDate");
                        // The test is strict, so a project dated the same day as the transaction
                        // passes, and only a later project date fails.
                        if (pjDate.after(tranDate)) {
                            // The message is created once; later failing rows only add locators.
                            if (msg == null) {
                                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                msg.setInfo_desc(CawGlobal.getMess("ce01_pjmac.pjEarlierDateOrInvalidCus"));
                            }
                            errorRows.add(recChkTable);
                        }
                    }
                }
                if (msg != null && SHOUtil.hasData(errorRows)) {
                    // When earlier locators exist, new ones for this table and field are appended;
                    // otherwise SHOUtil sets the locators for all failing rows at once.
                    if (msg.getLocators() != null && msg.getLocators().size() > 0) {
                        List<MsgLocator> locators = msg.getLocators();
                        for (int row : errorRows) {
                            MsgLocator locator = new MsgLocator(chkTableName, chkField);
                            locator.setRow(row);
                            locators.add(locator);
                        }
                    } else {
                        SHOUtil.setRowsForlocators(msg, chkTableName, new String[]{chkField}, errorRows);
                    }

                }
            }
        }
        return msg;
    }

    /**
     * Runs before delete as check 101 and stops the delete when the transaction has
     * batch-generated vouchers.
     */
    @EntityCheck(checkOrder = 101, range = CheckRange.BEFORE, type = CheckType.DELETE, actionBreaker = true)
    public CheckMsg deleteVoucherCheckGenModel(SeDeleteParam param) {
        return checkSumJL(param.getModule(), param.getEntityId(), false);
    }


    /**
     * isSave picks between the save and delete error codes and message keys. An id of 0 means
     * there is nothing to check.
     */
    private CheckMsg checkSumJL(String moduleName, long tranId, boolean isSave){
        if (tranId == 0){
            return null;
        }
        CheckMsg msg = null;
        //sum jl
        if (StrUtil.isIn(moduleName, PjmStaticVar.WorkDone.WorkDoneAR.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAP.getModuleName())){
            // Looks for extmaint records created from this module and transaction id; any returned
            // row blocks the action.
            SqlTable myTable = CawDs.getSqlResult("select id, 1 as batchGen from extmaint where ce01Module = '" + moduleName + "' and sTranId = " + tranId + ";");
            if (myTable!= null && myTable.size() > 0){
                msg = CheckMsgLib.createMsg(isSave ? CawError.FAILED_SAVE : CawError.FAILED_DELETE, "");
                msg.setInfo_desc(CawGlobal.getMess(isSave ? "ce01_ac.batchGenVoucherError" : "ce01_ac.batchGenVoucherError2"));
            }
        }
        return msg;
    }
}
