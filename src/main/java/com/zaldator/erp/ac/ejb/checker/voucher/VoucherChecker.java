package com.zaldator.erp.ac.ejb.checker.voucher;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.sql.Connection;

/**
 * Voucher checker
 *
 */
public class VoucherChecker {

    static String CE01_CHK_DUP_CODE = "ce01_chk_dup_code";

    /**
     * Auto generate code for voucher
     * @param param
     * @return
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -100)
    public CheckMsg autoGenCode(SeSaveParam param) {
        // msg is never assigned, so this check never blocks a save; its only effect is the flag
        // set below.
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mData = entity.getMainData();
        Module module = CawGlobal.getModule(param.getModule());
        // An unknown module, a module without auto codes, a main table without the code column or
        // a code already typed in (e.g. "V001") all leave the flag unset, so chkCodeUsed will not
        // replace that code.
        if (module == null) {
            return null;
        }
        if (!module.isUseAutoGenCode()) {
            return null;
        }
        String codeColumn = EntityLib.getGenCodeField(module);
        if (mData.getField(codeColumn) == null)
            return null;
        if (!StringLib.isEmpty(mData.getString(1, codeColumn)))
            return null;

        // The JSON params must be non-null here, since put is called on them directly.
        param.getJsonParam().put(CE01_CHK_DUP_CODE, true);
        return msg;
    }

    /**
     * Check duplicate code for voucher
     * @param param
     * @return
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg chkCodeUsed(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();
        SqlTable mainData = entity.getMainData();
        // Row 1 of the main data is the document header; its id is passed to checkCodeUsed with
        // the code and module.
        long tranId = mainData.getLong(1, "id");
        long beId = mainData.getLong(1, "beId");
        String code = mainData.getValueStr(1, "code");

        Module module = CawGlobal.getModule(moduleName);

        boolean checkDupCode = false;
        boolean checkDupExtCode = false;
        // The two flags are independent: a posting module checks codes against the accDF rule and
        // an extended-journal module against accDFE, and both need the CE01_CHK_DUP_CODE flag to
        // be true.
        if (module != null && module.isUseBe() && FinanceUtil.checkPostingModule(beId, moduleName) && param.getJsonParam().containsKey(CE01_CHK_DUP_CODE) && ConvertLib.toBoolean(param.getJsonParam().get(CE01_CHK_DUP_CODE))) {
            checkDupCode = true;
        }
        if (module != null && module.isUseBe() && FinanceUtil.isExtJlModule(beId, moduleName) && param.getJsonParam().containsKey(CE01_CHK_DUP_CODE) && ConvertLib.toBoolean(param.getJsonParam().get(CE01_CHK_DUP_CODE))) {
            checkDupExtCode = true;
        }

        if (checkDupCode || checkDupExtCode) {
            // The posting-module flag is only kept when the accDF rule's main table gives exactly
            // one row with genModel set; zero rows or several rows clear it.
            if (checkDupCode) {
                // 检查是否需要检查重复代码
                checkDupCode = false;
                SqlTable mainAccdf = VoucherLib.getVoucherRuleMainTable(beId, moduleName, entity, "accDF");
                if (mainAccdf != null && mainAccdf.size() == 1) {
                    if (mainAccdf.getBoolean(1, "genModel")) {
                        checkDupCode = true;
                    }
                }
            }

            // Same narrowing for the extended rule, read with "accDFE".
            if (checkDupExtCode) {
                // 检查是否需要检查重复代码
                checkDupExtCode = false;
                SqlTable mainAccdf = VoucherLib.getVoucherRuleMainTable(beId, moduleName, entity, "accDFE");
                if (mainAccdf != null && mainAccdf.size() == 1) {
                    if (mainAccdf.getBoolean(1, "genModel")) {
                        checkDupExtCode = true;
                    }
                }
            }

            if (checkDupCode || checkDupExtCode) {
                // ce01Module holds the name of the module already using the code; an empty string
                // means the code is free, and the accDFE check only runs when the accDF check
                // found no clash.
                String ce01Module = "";

                if (ce01Module.isEmpty() && checkDupCode) {
                    ce01Module = VoucherLib.checkCodeUsed(beId, code, moduleName, tranId, "accDF");
                }
                if (ce01Module.isEmpty() && checkDupExtCode) {
                    ce01Module = VoucherLib.checkCodeUsed(beId, code, moduleName, tranId, "accDFE");
                }

                String oriCode = code;
                int loopCounter = 0;
                // Loops until the code is free: the code is blanked so genCode makes a new one,
                // which is stored and checked again against the enabled rules.
                while (!(StringLib.isEmpty(ce01Module))) {
                    mainData.setValue(1, "code", "");
                    code = VoucherLib.genCode(moduleName, entity.getMainTableName(), mainData);
                    // loopCounter counts successful regenerations, and oriCode holds the last code
                    // tried. Trace: "J1" clashes, then "J2" and "J3" clash (counter 2), then "J4"
                    // clashes (counter 3); if genCode then returns "J4" again, the save fails with
                    // cannotGenANewCode. Before the counter passes 2, a repeated code just loops
                    // again.
                    if (loopCounter > 2 && oriCode.equals(code)) {
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenANewCode"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenANewCode"));
                        return msg;
                    }
                    if (!StringLib.isEmpty(code)) {
                        mainData.setValue(1, "code", code);
                        ce01Module = "";
                        if (ce01Module.isEmpty() && checkDupCode) {
                            ce01Module = VoucherLib.checkCodeUsed(beId, code, moduleName, tranId, "accDF");
                        }
                        if (ce01Module.isEmpty() && checkDupExtCode) {
                            ce01Module = VoucherLib.checkCodeUsed(beId, code, moduleName, tranId, "accDFE");
                        }
                        oriCode = code;
                        loopCounter++;
                        continue;
                    }

                    // Reached when genCode returns an empty code: the save fails with the
                    // duplicate message, whose %moduleName% is replaced by the display text of the
                    // module holding the code, or by the text for an empty key when that module is
                    // unknown.
                    String retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
                    String dupModuleMess = "";
                    Module dupModule = CawGlobal.getModule(ce01Module);
                    if (dupModule != null) {
                        dupModuleMess = dupModule.getMess();
                    }
                    retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
                    // report error
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo_desc(retMessage);
                    return msg;
                }
            }

        }
        return msg;
    }

    /**
     * Check Journal Voucher generat model
     *
     * @param param
     * @return
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
    public CheckMsg saveVoucherCheckGenModel(SeSaveParam param) {
        // Void and unvoid actions skip the batch-journal guard.
        if (param.getJsonParam() != null && param.getJsonParam().containsKey("acAction")) {
            if (MacUtil.isIn(param.getJsonParam().getString("acAction"), "void", "unvoid")) {
                return null;
            }
        }
        // a document of one voucher a period (an asset, a prepaid expense, a work done) saves again after some of
        // its periods' vouchers are generated: its generation keeps those, and the asset and the prepaid expense
        // hold what those were made from (FaFixedAssetChecker.checkReadOnlyFields, PexpChecker.checkGeneratedVoucherFields)
        Module module = CawGlobal.getModule(param.getModule());
        if (module != null && ConvertLib.toBoolean(module.getParam().get("oneTranManyJl"))) {
            return null;
        }
        // Only a record with a nonzero id is checked; a new record whose id is still 0 always
        // passes.
        return checkSumJL(param.getModule(), param.getSqlEntity().getMainData().getLong(1, "id"), true);
    }

    /**
     * Check Journal Voucher generat model
     *
     * @param param
     * @return
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 101, actionBreaker = true)
    public CheckMsg deleteVoucherCheckGenModel(SeDeleteParam param) {
        return checkSumJL(param.getModule(), param.getEntityId(), false);
    }

    /**
     * Returns a message when actempvoucher holds a row for this module and transaction with
     * sumJLId > 0, i.e. the voucher was already folded into a batch journal. Otherwise it returns
     * null; the batchGen column is selected but not read.
     */
    private CheckMsg checkSumJL(String moduleName, long tranId, boolean isSave) {
        if (tranId == 0) {
            return null;
        }
        CheckMsg msg = null;
        SqlTable myTable = CawDs.getSqlResult("select sumJLId, 1 as batchGen from actempvoucher where ce01Module = '" + moduleName + "' and sTranId = " + tranId
                + " and sumJLId > 0");
        if (myTable != null && myTable.size() > 0) {
            // A blocked save reports FAILED_SAVE and a blocked delete reports FAILED_DELETE,
            // and the messages follow isSave.
            msg = CheckMsgLib.createMsg(isSave ? CawError.FAILED_SAVE : CawError.FAILED_DELETE, "");
            msg.setInfo_desc(CawGlobal.getMess(isSave ? "ce01_ac.batchGenVoucherError" : "ce01_ac.batchGenVoucherError2"));
        }
        return msg;
    }


    /**
     * 生成日记帐
     * @param param
     * @param conn
     * @return
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 999)
    public CheckMsg saveVoucher(SeSaveParam param, Connection conn) {
        // a receipt that an invoice saves in its own save (isFromSi) gets its voucher after the invoice's commit
        // (SalesInvoiceExtensionChecker.checkRecRegGenerated): the voucher reads the invoice's rows on other connections
        if (ConvertLib.toBoolean(param.getJsonParam().getBoolean("isFromSi"))) {
            // Returning null here skips both the normal and the extended voucher for this save.
            return null;
        }
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();
        SqlTable mainData = entity.getMainData();
        Long beId = mainData.getLong(1, "beId");
        Module module = CawGlobal.getModule(moduleName);
        boolean genJl = false;
        boolean genExtJl = false;

        // genJl and genExtJl are decided separately, so one save can produce both vouchers, normal
        // first.
        if (module != null && module.isUseBe() && FinanceUtil.checkPostingModule(beId, moduleName)) {
            genJl = true;
        }
        if (module != null && module.isUseBe() && FinanceUtil.isExtJlModule(beId, moduleName)) {
            genExtJl = true;
        }
        if (genJl) {
            // skipVoucherError turns a failed normal voucher into success, but it returns at once,
            // so the extended voucher is then not generated either.
            boolean skipVoucherError = false;
            if (param.getJsonParam() != null && param.getJsonParam().containsKey("skipVoucherError")) {
                skipVoucherError = ConvertLib.toBoolean(param.getJsonParam().get("skipVoucherError"));
            }
            // Uses the overload without a rule argument, unlike the extended call below, which
            // passes "accDFE".
            msg = VoucherLib.generateVoucher(beId, moduleName, entity, conn);
            if (msg != null) {
                if (skipVoucherError) {
                    return null;
                } else
                    return msg;
            }
        }
        if (genExtJl) {
            // skipExtVoucherError does the same for the extended voucher; when it is unset, a
            // failure here is returned after the normal voucher may already be written on conn.
            boolean skipExtVoucherError = false;
            if (param.getJsonParam() != null && param.getJsonParam().containsKey("skipExtVoucherError")) {
                skipExtVoucherError = ConvertLib.toBoolean(param.getJsonParam().get("skipExtVoucherError"));
            }
            msg = VoucherLib.generateVoucher(beId, moduleName, entity, conn, false, "accDFE");
            if (msg != null) {
                if (skipExtVoucherError) {
                    return null;
                } else
                    return msg;
            }
        }
        // Reaching this line means every attempted generation returned null, so null is returned.
        return msg;
    }

    /**
     * 还原日记帐
     *
     * @param param
     * @param conn
     * @return
     */
    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 999)
    public CheckMsg revertVoucher(SeDeleteParam param, Connection conn) {
        // Reverts the normal voucher (maint, "accDF") and then the extended one (extmaint,
        // "accDFE") on the delete's connection. The first failure is returned and stops the rest,
        // and only the first row of each lookup is used. A module that is unknown or does not use
        // business entities returns null without any lookup.
        CheckMsg msg = null;
        String moduleName = param.getModule();
        Long tranId = param.getEntityId();
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.isUseBe()) {
            // Unlike the JlIntercoGenImplUtil lookup, this query does not filter on reverse or
            // beId; beId is taken from the row found.
            SqlTable myTable = CawDs.getSqlResult("select beId, id from maint where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            if (myTable != null && myTable.size() > 0) {
                msg = VoucherLib.revertVoucher(myTable.getLong(1, "beId"), myTable.getLong(1, "id"), conn, "accDF");
                if (msg != null) {
                    return msg;
                }
            }
            myTable = CawDs.getSqlResult("select beId, id from extmaint where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            if (myTable != null && myTable.size() > 0) {
                msg = VoucherLib.revertVoucher(myTable.getLong(1, "beId"), myTable.getLong(1, "id"), conn, "accDFE");
                if (msg != null) {
                    return msg;
                }
            }
        } else {
            return msg;
        }
        return null;
    }

    /**
     * 删除日记帐
     *
     * @param param
     * @return
     */

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 999)
    public CheckMsg deleteVoucher(SeDeleteParam param) {
        // Nothing is deleted here: three SQL batches are added to the param's after-SQL list, and
        // msg stays null, so this check never blocks the delete.
        CheckMsg msg = null;
        String moduleName = param.getModule();
        Long tranId = param.getEntityId();
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.isUseBe()) {
            StringBuilder tempsb = new StringBuilder();
            // The temporary voucher tables go first; within each batch the account rows are
            // removed before their actempvoucher parent.
            tempsb.append("delete from actempvoucheracc where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            tempsb.append(";");
            tempsb.append("delete from actempvoucher where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            SeRunSqlDto tempdto = new SeRunSqlDto();
            tempdto.setSql(tempsb.toString());
            param.getSqlAfterDtos().add(tempdto);

            // The extended tables are removed from detail lines, then lines, then source links,
            // then the extmaint header last; the source tables are matched on tranType/tranId
            // rather than ce01Module/sTranId.
            StringBuilder extsb = new StringBuilder();
            extsb.append("delete from extdetailt where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            extsb.append(";");
            extsb.append("delete from extt where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            extsb.append(";");
            extsb.append("delete from extaccdfsource where tranType = '" + moduleName + "' and tranId = " + tranId);
            extsb.append(";");
            extsb.append("delete from extaccdfrefsource where tranType = '" + moduleName + "' and tranId = " + tranId);
            extsb.append(";");
            extsb.append("delete from extmaint where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            SeRunSqlDto extdto = new SeRunSqlDto();
            extdto.setSql(extsb.toString());
            param.getSqlAfterDtos().add(extdto);

            // The normal journal tables are removed in the same child-to-header order, ending with
            // maint.
            StringBuilder sb = new StringBuilder();
            sb.append("delete from detailt where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            sb.append(";");
            sb.append("delete from t where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            sb.append(";");
            sb.append("delete from accdfsource where tranType = '" + moduleName + "' and tranId = " + tranId);
            sb.append(";");
            sb.append("delete from accdfrefsource where tranType = '" + moduleName + "' and tranId = " + tranId);
            sb.append(";");
            sb.append("delete from maint where ce01Module = '" + moduleName + "' and sTranId = " + tranId);
            SeRunSqlDto dto = new SeRunSqlDto();
            dto.setSql(sb.toString());
            param.getSqlAfterDtos().add(dto);
        } else {
            return msg;
        }
        return msg;
    }
}
