/*
 * Keeps a finance module's web view in step with the vouchers linked to its current record and
 * with its account-item type. The voucher lookups search the posted tables "maint" and "extmaint"
 * first and fall back to "actempvoucher". Their results go into view-controller variables that the
 * toolbar, the void button and the transaction-info panels read. Voiding takes two requests:
 * voidButtonBehavior asks for a void date, re-clicks the void button and runs the work on a
 * background thread whose CheckMsg is stored under a long-request key. afterVoidButtonBehavior
 * then reads that key back, writes the audit trail, posts messages and reloads the record. The
 * class holds no fields; all shared state lives in the current view controller's variables.
 */
package com.zaldator.erp.ac.bean.view.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.VoidUnvoidUtil;
import com.zaldator.erp.ac.share.interfaces.local.CommonLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.ac.share.util.VoucherUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; every method reads or writes the current view controller, so each must run
 * inside a request that has one.
 */
public class FinanceWebUtil {

    /**
     * Switches the form from one account-item type to another. The old type's readonly fields are
     * unlocked first, then the new type's are locked, so a field listed in both types ends up
     * readonly. The module's contact and footer data are reset, the group-company option is
     * recomputed and the lookup variables are set for the new type.
     */
    public static void assignAIType(String fromModuleName, String toModuleName,long beId, SqlEntity myEntity) {
        AIType fromAIType = AITypeUtil.getAIType(fromModuleName);
        List<String> fromReadOnlyFields = fromAIType.getReadonlyFields();
        if(fromReadOnlyFields!=null && fromReadOnlyFields.size()>0){
            for (int i = 0; i < fromReadOnlyFields.size(); i++) {
                String fieldId =  fromReadOnlyFields.get(i);
                // Entries prefixed "m:" name main-table fields, so the prefix becomes the main
                // table name plus "_": with main table "abc", "m:AIId" becomes "abc_AIId". Entries
                // with "t:" name tabs, and entries with no prefix are used as component ids
                // unchanged.
                if(fieldId.contains("m:")){
                    fieldId = fromReadOnlyFields.get(i).replaceAll("m:", myEntity.getMainTableName()+"_");
                    WebUtil.setReadonly(false, new String[]{fieldId});
                    WebUtil.update(new String[]{fieldId});
                }else if(fieldId.contains("t:")){
                    fieldId = fromReadOnlyFields.get(i).replaceAll("t:", "");
                    // Tabs listed by the old type are toggled with true here, while tabs of the
                    // new type are toggled with false below.
                    MacWebUtil.toggleTab(true, fieldId);
                }else{
                    WebUtil.setReadonly(false, new String[]{fieldId});
                    WebUtil.update(new String[]{fieldId});
                }
            }
        }
        // Applied after the old type's list so that the new type's locks win over the unlocks
        // above.
        AIType toAIType = AITypeUtil.getAIType(toModuleName);
        List<String> toReadOnlyFields = toAIType.getReadonlyFields();
        if(toReadOnlyFields!=null && toReadOnlyFields.size()>0){
            for (int i = 0; i < toReadOnlyFields.size(); i++) {
                String fieldId =  toReadOnlyFields.get(i);
                if (fieldId.contains("m:")) {
                    fieldId = toReadOnlyFields.get(i).replaceAll("m:", myEntity.getMainTableName()+"_");
                    WebUtil.setReadonly(true, new String[]{fieldId});
                    WebUtil.update(new String[]{fieldId});
                }else if(fieldId.contains("t:")){
                    fieldId = toReadOnlyFields.get(i).replaceAll("t:", "");
                    MacWebUtil.toggleTab(false, fieldId);
                }else{
                    WebUtil.setReadonly(true, new String[]{fieldId});
                    WebUtil.update(new String[]{fieldId});
                }

            }
        }

        // Only modules whose parameters declare "aiType" get their account item, contact and
        // position cleared, since those values belong to the previous type.
        if(!StringLib.isEmpty(myEntity.getModuleType())){
            Module module = CawGlobal.getModule(myEntity.getModuleType());
            if (module!=null && module.getParam().containsKey("aiType")) {
                myEntity.getMainData().setValue(1, "AIId",0 );
                myEntity.getMainData().setValue(1, "manId",0 );
                myEntity.getMainData().setValue(1, "position","" );

                String aiType = module.getParam().get("aiType");
                // For debtor modules with a remark footer, the ship-to code and all four address
                // lines are blanked together with their translated copies, then refreshed on the
                // page.
                if ("debtor".equals(aiType) && module.getParam().containsKey("remarkFooter")) {
                    String remarkFooterName=module.getParam().get("remarkFooter");
                    if (!StringLib.isEmpty(remarkFooterName)) {
                        SqlTable remarkFooter=myEntity.getData(remarkFooterName);
                        if (remarkFooter!=null&&remarkFooter.size()>0) {
                            remarkFooter.setValue(1, "shipCodeId",0 );
                            remarkFooter.setValue(1, "shipAd1","" );
                            remarkFooter.setValue(1, "shipAd2","" );
                            remarkFooter.setValue(1, "shipAd3","" );
                            remarkFooter.setValue(1, "shipAd4","" );
                            MacBeanUtil.clearI18nField(remarkFooter, remarkFooterName, "shipAd1");
                            MacBeanUtil.clearI18nField(remarkFooter, remarkFooterName, "shipAd2");
                            MacBeanUtil.clearI18nField(remarkFooter, remarkFooterName, "shipAd3");
                            MacBeanUtil.clearI18nField(remarkFooter, remarkFooterName, "shipAd4");
                            WebUtil.update(new String[]{remarkFooterName+"_shipCodeId",remarkFooterName+"_shipAd1",remarkFooterName+"_shipAd2",remarkFooterName+"_shipAd3",remarkFooterName+"_shipAd4"});
                        }
                    }
                }

                // The deposit footer is emptied and given one fresh row through the table's own
                // addRow event, so any row defaults run before the table is reloaded.
                if (module.getParam().containsKey("depoAppFooter")) {
                    String depoFooterName=module.getParam().get("depoAppFooter");
                    if (!StringLib.isEmpty(depoFooterName)) {
                        MacWebUtil.getTableModel(depoFooterName).clear();
                        EditTable eTable = (EditTable) WebUtil.findComponent(depoFooterName);
                        MacWebUtil.getTableModel(depoFooterName).triggerTableEvent(eTable,TableAction.ActionType.addRow);
                        MacWebUtil.reloadEditTable(depoFooterName);

                    }
                }

                // Same reset as the deposit footer, applied to the invoice deposit-settlement
                // footer.
                if (module.getParam().containsKey("invDepoSetFooter")) {
                    String invDepoSetFooterName=module.getParam().get("invDepoSetFooter");
                    if (!StringLib.isEmpty(invDepoSetFooterName)) {
                        MacWebUtil.getTableModel(invDepoSetFooterName).clear();
                        EditTable eTable = (EditTable) WebUtil.findComponent(invDepoSetFooterName);
                        MacWebUtil.getTableModel(invDepoSetFooterName).triggerTableEvent(eTable,TableAction.ActionType.addRow);
                        MacWebUtil.reloadEditTable(invDepoSetFooterName);

                    }
                }



            }
        }

        // The new type may now be "cus" or "ven", which decides whether the load-group-company
        // checkbox is usable.
        updateLoadGroupCoOption(beId, myEntity.getModuleType(), myEntity.getMainData());
        WebUtil.getViewController().setVariable("aiTypeLookupType", toAIType.getLookupType());
        // Customers look up contacts by "salesMan", vendors by "venContact"; any other module gets
        // an empty lookup type.
        WebUtil.getViewController().setVariable("contactLookupType", "cus".equals(toAIType.getModule()) ? "salesMan" : "ven".equals(toAIType.getModule()) ? "venContact" : "");
        // These three fields are refreshed even when no module reset them above.
        WebUtil.update(new String[]{myEntity.getMainTableName() + "_AIId",myEntity.getMainTableName() + "_manId",myEntity.getMainTableName() + "_position"});
    }

    /**
     * checking that allow to load group.company data option
     * @param beId              business entity ID
     * @param moduleName        module name
     * @param mainData          main data table
     */
    public static void updateLoadGroupCoOption(long beId, String moduleName, SqlTable mainData) {
        // Nothing changes on the page when mainData is null or group companies are not enabled for
        // beId. Three record shapes are checked in order: a single AIType field, a debit/credit
        // pair dAIType/cAIType, or the multiRec/multiPay modules. When "cus" or "ven" is found, or
        // the module matches, the checkbox is enabled and preset to the entity's default. Any
        // other case leaves it unchecked and disabled; for example, a pair with dAIType "cus"
        // enables it even when cAIType is something else.
        if (mainData != null && MacUtil.isEnabledGroupCo(beId)) {
            boolean isLoadGroupCoOption = false;
            boolean isDisable = true;
            if (mainData.isFieldExist("AIType")) {
                if (MacUtil.isIn(mainData.getString(1, "AIType"), new String[]{"cus", "ven"})) {
                    isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(beId);
                    isDisable = false;
                }
            } else if (mainData.isFieldExist("dAIType") && mainData.isFieldExist("cAIType")) {
                if (MacUtil.isIn(mainData.getString(1,"dAIType"), new String[]{"cus", "ven"}) || MacUtil.isIn(mainData.getString(1, "cAIType"), new String[]{"cus", "ven"})) {
                    isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(beId);
                    isDisable = false;
                }
            } else if (MacUtil.isIn(moduleName, new String[]{"multiRec", "multiPay"})) {
                isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(beId);
                isDisable = false;
            }

            WebUtil.getViewController().setVariable("loadGpCoData", isLoadGroupCoOption);
            WebUtil.setDisabled(isDisable, new String[]{"loadGpCoData"});
            WebUtil.update(new String[]{"loadGpCoData"});
        }
    }

    /**
     * get the log in support group company data cliId
     * @param cliType       cliType (cus, ven, ...)
     * @param cliId         cliId
     * @param loadGpCoData  true - load group company data
     * @return                  ids
     * */
    public static String getGpCoData(String cliType, long cliId, boolean loadGpCoData){
        // Takes the "cliId" column of the first group row as the id string; clearUnmatchCliFooter
        // splits this string on commas. With no group rows, the client's own id is returned, so
        // cliId 42 gives "42".
        SqlTable gpCoData = ErpQueryUtil.getGroupCliData(cliType, cliId, loadGpCoData);
        if(gpCoData != null && gpCoData.size() > 0){
            return gpCoData.getString(1, "cliId");
        }
        return String.valueOf(cliId);
    }


    /**
     * Passes a null entity, which makes getVoucher skip the EJB canVoid check.
     */
    public static void initFinanceModule(long beId, String moduleName, SqlTable mainData) {
        initFinanceModule(beId, moduleName, mainData, null);
    }

    /**
     * Collects every voucher id the toolbar and transaction-info panels need. getVoucher runs
     * first because it also sets the void-button variables and may lock the toolbar's save and
     * delete buttons. The posting flag is true for configured posting modules and always for the
     * journal, revaluation and view-journal modules.
     */
    public static void initFinanceModule(long beId, String moduleName, SqlTable mainData, SqlEntity myEntity) {
        long voucherId = getVoucher(beId, moduleName, mainData, myEntity);
        long originalId = getOriginalVoucher(beId, moduleName, mainData);
        long originalAccdfId = getVoucherAccdfId(originalId);
        long reverseId = getReverseVoucher(beId, moduleName, mainData);
        boolean isPosting = FinanceUtil.checkPostingModule(beId, moduleName) || MacUtil.isIn(moduleName, new String[]{"jl","reRate","reRateNon","viewJl"});

        WebUtil.getViewController().setVariable("originalId", originalId);
        WebUtil.getViewController().setVariable("originalAccdfId", originalAccdfId);
        WebUtil.getViewController().setVariable("reverseId", reverseId);
        // tool bar
        WebUtil.getViewController().setVariable("voucherId", voucherId);
        WebUtil.getViewController().setVariable("isPosting", isPosting);
        //TInfo

        boolean isShowTInfo = false;
        // The transaction-info panel reuses the voucher id from getVoucher; hasT is true only when
        // that id is positive, so a temporary voucher, returned as 0, counts as none.
        long tId = voucherId;
        boolean hasT = tId > 0;
        long accdfId = 0;
        // Posting details are read only for saved records. By default the voucher is matched on
        // its source transaction id. Journal modules are themselves vouchers, so "jl" matches on
        // the voucher id, and "viewJl" also drops the module filter.
        if (isPosting && mainData.getLong(1, "id") != 0) {
            String condition = "sTranId = " + mainData.getLong(1, "id") + " and a.ce01Module = '" + moduleName + "' and beId = " + beId + " limit 1";
            if ("jl".equals(moduleName)) {
                condition = "id = " + mainData.getLong(1, "id") + " and a.ce01Module = '" + moduleName + "' and beId = " + beId + " limit 1";
            } else if ("viewJl".equals(moduleName)) {
                condition = "id = " + mainData.getLong(1, "id") + " and beId = " + beId + " limit 1";
            }
            String postingStatus = "";
            Date postingcreateDate = DateLib.getEmptyTime();
            long postingcreateUid = 0;
            long voucherRuleId = 0;

            SqlTable resultPost=ErpQueryUtil.searchDataByCond("maint" ,condition);
            if(resultPost==null||resultPost.size()==0){
                // The temp-voucher fallback narrows the same condition to rules of the "accDF"
                // kind.
                condition = " accDFModule = 'accDF' and " + condition;
                resultPost=ErpQueryUtil.searchDataByCond("actempvoucher" ,condition);
            }
            if(resultPost!=null&&resultPost.size()>0){
                postingStatus=resultPost.getString(1, "postStatus");
                postingcreateDate=(Date) resultPost.getValue(1, "postDate");
                postingcreateUid = resultPost.getLong(1, "postUid");
                voucherRuleId = resultPost.getLong(1, "accdfId");
            }

            // With no matching row, the status is empty, the date is the empty time and the ids
            // are 0, so the panel still gets defined values.
            WebUtil.getViewController().setVariable("voucherRuleId", voucherRuleId);
            WebUtil.getViewController().setVariable("postingStatus", postingStatus);
            WebUtil.getViewController().setVariable("postingcreateDate", postingcreateDate);
            WebUtil.getViewController().setVariable("postingcreateUid", postingcreateUid);
            isShowTInfo = true;
            // accdfId is the rule id from the posting row, or stays 0 when the record is unsaved
            // or not a posting module.
            accdfId = voucherRuleId;
        }
        WebUtil.getViewController().setVariable("isShowTInfo", isShowTInfo);
        WebUtil.getViewController().setVariable("hasT", hasT);
        WebUtil.getViewController().setVariable("tId", tId);
        WebUtil.getViewController().setVariable("accdfId", accdfId);
        WebUtil.getViewController().setVariable("headerId", mainData.getLong(1, "id"));
        WebUtil.getViewController().setVariable("domAmtEditable", true);
        // end

        // ----------------- extTInfo Start --------------------------
        long extVoucherId = getExtVoucher(beId, moduleName, mainData);

        // Mirrors the posting block above for the extended ledger, using "extmaint", "accDFE"
        // rules and the ext journal modules.
        boolean isExtPosting = FinanceUtil.isExtJlModule(beId, moduleName) || MacUtil.isIn(moduleName,new String[]{"extjl","viewExtJl"});

        WebUtil.getViewController().setVariable("extVoucherId", extVoucherId);
        WebUtil.getViewController().setVariable("isExtPosting", isExtPosting);

        boolean isShowExtTInfo = false;
        long extTId = 0;
        boolean hasExtT = false;
        long extAccdfId=0;
        // Only positive record ids are looked up here; the panel is shown whenever the module
        // posts to the extended ledger, even if no voucher is found.
        if(isExtPosting && mainData.getLong(1, "id") > 0){
            String condition = "sTranId = " + mainData.getLong(1, "id") + " and a.ce01Module = '" + moduleName + "' and beId = " + beId + " limit 1";
            if ("extjl".equals(moduleName)) {
                condition = "id = " + mainData.getLong(1, "id") + " and a.ce01Module = '" + moduleName + "' and beId = " + beId + " limit 1";
            }
            SqlTable resultPost=ErpQueryUtil.searchDataByCond("extmaint" ,condition);
            if(resultPost==null||resultPost.size()==0){
                condition = " accDFModule = 'accDFE' and " + condition;
                resultPost=ErpQueryUtil.searchDataByCond("actempvoucher" ,condition);
            }
            if(resultPost!=null&&resultPost.size()>0){
                // Unlike getExtVoucher, the id of a temporary voucher is kept here, so hasExtT can
                // be true for one.
                extTId = resultPost.getLong(1, "id");
                extAccdfId = resultPost.getLong(1,"accdfId");
                hasExtT = extTId > 0;
            }

            isShowExtTInfo = true;
        }
        WebUtil.getViewController().setVariable("isShowExtTInfo", isShowExtTInfo);
        WebUtil.getViewController().setVariable("hasExtT", hasExtT);
        WebUtil.getViewController().setVariable("extTId", extTId);
        WebUtil.getViewController().setVariable("extAccdfId", extAccdfId);

        // ----------------- extTInfo End --------------------------
    }

    /**
     * Passes a null entity, so the EJB canVoid check is skipped.
     */
    public static long getVoucher(long beId, String moduleName, SqlTable mainData) {
        return getVoucher(beId, moduleName, mainData, null);
    }

    /**
     * Returns the id of the non-reversal voucher made from the record and sets the void button's
     * title and disabled state along the way. The button starts disabled with "voucher not exists"
     * and is enabled only when a voucher is found. Each later check may disable it again with its
     * own title. Example: a maint row with id 501, sumJLId 0 and postStatus "P" in a posting
     * module returns 501, disables delete and save, and titles the button voidPosted.
     */
    public static long getVoucher(long beId, String moduleName, SqlTable mainData, SqlEntity myEntity) {
        long voucherId = 0;
        String voidStatusTitle=CawGlobal.getMess("ce01_ac.voucherNotExists");
        boolean voidStatusDisable =true;
        // Unsaved records, with id 0, or empty data skip all lookups and keep the default disabled
        // state.
        if (mainData!=null&&mainData.size() > 0 && mainData.getLong(1, "id") != 0) {
            long sTranId = mainData.getLong(1, "id");

            String cond = "sTranId = " + sTranId + " and beId = " + beId + " and ce01Module = '" + moduleName + "' and reverse = 0 ";

            // A journal is its own voucher, so it is matched on id rather than on the source
            // transaction id.
            if ("jl".equals(moduleName)) {
                cond = "id = " + sTranId + " and beId = " + beId + " and ce01Module = '" + moduleName + "' and reverse = 0 ";
            }

            // isTemp records that the row came from the temporary voucher table, where the voucher
            // is not yet real.
            boolean isTemp=false;
            SqlTable result = ErpQueryUtil.searchDataByCond("maint", cond);
            if(result==null||result.size()==0){
                cond = cond + " and accDFModule = 'accDF'";
                result = ErpQueryUtil.searchDataByCond("actempvoucher", cond);
                isTemp=true;
            }

            if (result!=null&&result.size() > 0) {
                voucherId = result.getLong(1, "id");
                voidStatusDisable=false;
                voidStatusTitle="";

                // A voucher merged into a summary journal reports the summary's id, and voiding is
                // blocked with the genModelBat title.
                if (result.getLong(1,"sumJLId") != 0) {
                    voucherId=result.getLong(1,"sumJLId");
                    voidStatusTitle=CawGlobal.getMess("ce01_ac.genModelBat");
                    voidStatusDisable=true;
                } else if (isTemp) {
                    voucherId=0;
                }

                boolean isPostModule = FinanceUtil.checkPostingModule(beId, moduleName);
                if (isPostModule || MacUtil.isIn(moduleName, new String[]{"jl", "reRate","reRateNon"})) {
                    String postStatus=result.getValueStr(1, "postStatus");
                    // A posted or summarised voucher locks deletion. Saving is also locked unless
                    // the module sets multiDateBatchGenJlModule, which lets such records still be
                    // saved.
                    if ("P".equals(postStatus) || result.getLong(1,"sumJLId") != 0 )  {
                        ToolbarStatus ts = (ToolbarStatus) WebUtil.getViewController().getVariable("ToolbarStatus");
                        if (ts != null) {
                            ts.getDelete().setDisable(true);
                            Module module=CawGlobal.getModule(moduleName);
                            if (module==null || !ConvertLib.toBoolean(module.getParam().get("multiDateBatchGenJlModule"))) {
                                ts.getSave().setDisable(true);
                            }
                        }
                        // The summary title set above wins; only a voucher still voidable at this
                        // point gets the voidPosted title.
                        if(!voidStatusDisable&&"P".equals(postStatus)){
                            voidStatusTitle=CawGlobal.getMess("ce01_ac.voidPosted");
                            voidStatusDisable=true;
                        }
                    }
                }
            }

            // Only approved records, with status "Y", may be voided; any other value disables the
            // button with voidNonApprove.
            if (!voidStatusDisable){
                if (!mainData.getValueStr(1, "status").equals("Y")) {
                    voidStatusTitle=CawGlobal.getMess("ce01_ac.voidNonApprove");
                    voidStatusDisable=true;
                }
            }

            //Check Can Void
            if (!voidStatusDisable){
                // The EJB check needs the whole entity, so it runs only from the overload that
                // receives one; any non-empty message it returns becomes the button title.
                if(myEntity != null){
                    VoidUnvoidLocal voidEJB = AcEJBLib.getVoidUnvoidEJB();
                    if(voidEJB != null){
                        String message = voidEJB.canVoid(myEntity);
                        if(!StringLib.isEmpty(message)){
                            voidStatusTitle = message;
                            voidStatusDisable = true;
                        }
                    }
                }
            }
        }
        // Written on every call, so the defaults also reach the view for empty or unsaved records.
        WebUtil.getViewController().setVariable("voidStatusTitle", voidStatusTitle);
        WebUtil.getViewController().setVariable("voidStatusDisable", voidStatusDisable);
        return voucherId;
    }




    /**
     * Extended-ledger version of getVoucher. It matches in "extmaint" and falls back to "accDFE"
     * temp vouchers, and it sets only voidExtStatusDisable, with no title, approval or canVoid
     * checks. Unlike getVoucher, it queries even when the record id is 0, but it locks the toolbar
     * only for saved records. When it does lock the toolbar, save is always locked together with
     * delete.
     */
    public static long getExtVoucher(long beId, String moduleName, SqlTable mainData) {
        long voucherId = 0;
        boolean voidStatusDisable=true;

        if (mainData!=null&&mainData.size() > 0) {
            long sTranId = mainData.getLong(1, "id");
            String cond = "sTranId = " + sTranId + " and beId = " + beId + " and ce01Module = '" + moduleName + "' and reverse = 0 ";
            if ("extjl".equals(moduleName)) {
                cond = "id = " + sTranId + " and beId = " + beId + " and ce01Module = '" + moduleName + "' and reverse = 0 ";
            }
            boolean isTemp=false;
            SqlTable result=ErpQueryUtil.searchDataByCond("extmaint" ,cond);
            if(result==null||result.size()==0){
                cond = cond + " and accDFModule = 'accDFE'";
                result=ErpQueryUtil.searchDataByCond("actempvoucher" ,cond);
                isTemp=true;
            }
            if (result!=null&&result.size() > 0) {
                voucherId = result.getLong(1, "id");
                voidStatusDisable=false;
                if (result.getLong(1,"sumJLId") != 0) {
                    voucherId=result.getLong(1,"sumJLId");
                    voidStatusDisable=true;
                } else if (isTemp) {
                    voucherId=0;
                }
                // The toolbar lock needs a saved record, even though the lookup above also runs
                // for id 0.
                long id = mainData.getLong(1, "id");
                if (id!=0) {
                    boolean isPostModule = FinanceUtil.isExtJlModule(beId, moduleName);
                    if (isPostModule || MacUtil.isIn(moduleName, new String[]{"extjl"})) {
                        String postStatus=result.getValueStr(1, "postStatus");
                        if ("P".equals(postStatus) || result.getLong(1,"sumJLId") != 0 )  {
                            ToolbarStatus ts = (ToolbarStatus) WebUtil.getViewController().getVariable("ToolbarStatus");
                            if (ts != null) {
                                ts.getDelete().setDisable(true);
                                ts.getSave().setDisable(true);
                            }
                        }
                    }
                }

            }
        }
        WebUtil.getViewController().setVariable("voidExtStatusDisable", voidStatusDisable);
        return voucherId;
    }

    /**
     * Returns the record's own id unless the record is a reversal. A reversal journal points
     * straight at the original through sTranId. Other reversals are resolved through "maint" to
     * the non-reversal voucher of the same source transaction and module. If that lookup finds
     * nothing, the reversal's own id is returned.
     */
    public static long getOriginalVoucher(long beId, String moduleName, SqlTable mainData) {
        long originalId = 0;

        if (mainData!=null&&mainData.size() > 0) {
            originalId = mainData.getLong(1, "id");

            // Both fields must exist before reading reverse, because many module tables have
            // neither column.
            if (mainData.isFieldExist("reverse") && mainData.isFieldExist("sTranId") && mainData.getBoolean(1, "reverse")) {
                if (moduleName.equals("jl")) {
                    originalId = mainData.getLong(1, "sTranId");
                } else {
                    long sTranId = mainData.getLong(1, "sTranId");
                    // The module name stored on the row replaces the argument, so the search uses
                    // the module that made the voucher.
                    moduleName = mainData.getString(1, "ce01Module");
                    SqlTable result = ErpQueryUtil.searchDataByCond("maint","sTranId = " + sTranId + " and beId = " + beId + " and ce01Module = '" + moduleName +"' and reverse = 0 ");
                    if (result!=null&&result.size() > 0) {
                        originalId = result.getLong(1, "id");
                    }
                }
            }
        }

        return originalId;
    }

    /**
     * Returns the id of the reversal voucher for the record, or 0 when there is none. A journal
     * row already marked as reversal is its own answer. For viewJl the row is a voucher, so its
     * stored source id and module replace the record id and the argument before "maint" is
     * searched for reverse = 1.
     */
    public static long getReverseVoucher(long beId, String moduleName, SqlTable mainData) {
        long reverseId = 0;
        if (mainData!=null&&mainData.size() > 0) {
            if (MacUtil.isIn(moduleName,new String[]{"jl","viewJl"}) && mainData.getBoolean(1, "reverse")) {
                return mainData.getLong(1, "id");
            }
            long sTranId = mainData.getLong(1, "id");
            if (MacUtil.isIn(moduleName,new String[]{"viewJl"})) {
                sTranId = mainData.getLong(1, "sTranId");
                moduleName = mainData.getString(1, "ce01Module");
            }
            SqlTable result = ErpQueryUtil.searchDataByCond("maint","sTranId = " + sTranId + " and beId = " + beId + " and ce01Module = '" + moduleName +"' and reverse = 1 ");
            if (result!=null&&result.size() > 0) {
                reverseId = result.getLong(1, "id");
            }
        }
        return reverseId;
    }

    /**
     * Reads the voucher-generation rule id from "maint" only; ids of 0 or below and vouchers not
     * found there give 0.
     */
    public static long getVoucherAccdfId(long voucherId) {
        long accdfId = 0;
        if (voucherId>0) {
            SqlTable result = ErpQueryUtil.searchDataByCond("maint","id = " + voucherId);
            if (result!=null&&result.size() > 0) {
                accdfId = result.getLong(1, "accdfId");
            }
        }
        return accdfId;
    }


    /**
     * Tightens the void flags that getVoucher already set and never re-enables them.
     * Non-accounting modules get the button hidden and disabled, and the method stops there.
     * Posting modules and journals compare the stored record's iRev with the one on screen, so a
     * record changed elsewhere cannot be voided. A record missing from its main table also blocks
     * voiding.
     */
    public static void financeVoidButtonStatus(SqlTable mainData, String moduleName) {
        if (mainData != null) {
            if (!FinanceUtil.checkAccountingModule(mainData.getLong(1, "beId"), moduleName)) {
                WebUtil.getViewController().setVariable("voidStatusTitle", CawGlobal.getMess("ce01_ac.onlyForAccounting"));
                WebUtil.getViewController().setVariable("voidStatusDisable", true);
                WebUtil.getViewController().setVariable("voidStatusVisible", false);
                return;
            }
            // The module's main table is read again by id so the freshly stored iRev can be
            // compared with the copy being edited.
            if (FinanceUtil.checkPostingModule(mainData.getLong(1, "beId"), moduleName)) {
                Module module=CawGlobal.getModule(moduleName);
                if (module != null && !"".equals(module.getMainTable())) {
                    SqlTable moduleInfo = ErpQueryUtil.searchDataByCond(module.getMainTable(), "id = " + mainData.getLong(1, "id"));
                    if (moduleInfo != null && moduleInfo.size()>0) {
                        if (moduleInfo.getInteger(1, "iRev") != mainData.getInteger(1, "iRev")) {
                            WebUtil.getViewController().setVariable("voidStatusTitle", CawGlobal.getMess("ce01_core.iRevNotMatch"));
                            WebUtil.getViewController().setVariable("voidStatusDisable", true);
                        }
                    } else {
                        WebUtil.getViewController().setVariable("voidStatusTitle", CawGlobal.getMess("msg.genDataNull"));
                        WebUtil.getViewController().setVariable("voidStatusDisable", true);
                    }
                }
            }
        }

        if ("jl".equals(moduleName) && mainData != null) {
            // A reversal journal can never be voided, so its stored revision is not checked.
            if (mainData.getBoolean(1, "reverse")) {
                WebUtil.getViewController().setVariable("voidStatusTitle", CawGlobal.getMess("ce01_ac.reverseVoucherCannotVoid"));
                WebUtil.getViewController().setVariable("voidStatusDisable", true);
            } else {


                Module module=CawGlobal.getModule(moduleName);
                if (module != null && !"".equals(module.getMainTable())) {
                    SqlTable moduleInfo = ErpQueryUtil.searchDataByCond(module.getMainTable(), "id = " + mainData.getLong(1, "id"));
                    // Unlike the posting-module check above, a null query result here leaves the
                    // flags untouched.
                    if (moduleInfo != null) {
                        if (moduleInfo.size() > 0) {
                            if (moduleInfo.getInteger(1, "iRev") != mainData.getInteger(1, "iRev")) {
                                WebUtil.getViewController().setVariable("voidStatusTitle", CawGlobal.getMess("ce01_core.iRevNotMatch"));
                                WebUtil.getViewController().setVariable("voidStatusDisable", true);
                            }
                        } else {
                            WebUtil.getViewController().setVariable("voidStatusTitle", CawGlobal.getMess("msg.genDataNull"));
                            WebUtil.getViewController().setVariable("voidStatusDisable", true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Synchronous void/unvoid. An expired (voided) record is unvoided at once; otherwise a date
     * dialog opens and the callback voids on the chosen date. The audit entry is written whatever
     * the outcome. The record is reloaded after every unvoid but only after a successful void.
     */
    @Deprecated
    public static void voidButtonBehavior(long beId, String menuCode, String moduleName, SqlEntity entity) {
        SqlTable mainData = entity.getMainData();
        final UserDto user = CawContext.getUser();
        final long uId = user.getUid();
        String mainTableName = entity.getMainTableName();
        // Final copies let the dialog callback, which runs in a later request, reach the entity,
        // user and audit entry.
        final SqlEntity myEntity = entity;

        String code = mainData.getString(1, "code");

        final List<AuditTrailData> datas = new ArrayList<>();
        final AuditTrailData data = new AuditTrailData();
        data.setCode(code);
        data.setExeTime(10);
        data.setMenuCode(menuCode);
        data.setModuleName(moduleName);
        data.setOperationInfo("cache");

        // An "expired" flag marks a record already voided, so the button unvoids it instead.
        if (mainData.getBoolean(1, "expired")) {
            ModuleUtil.removeTableBlankRow(entity);
            boolean isSuccess = VoidUnvoidUtil.unvoidRecord(uId, beId, entity, mainData, mainTableName, moduleName);
            data.setOperationDesc(isSuccess ? "ce01_ac.unvoidSuccess" : "ce01_ac.unvoidFail");
            data.setOperation("ce01_core.unvoid");
            datas.add(data);
            AuditTrailLib.addAuditTrail(datas);
            ModuleAction action = ModuleAction.getAction(ModuleAction.ActionType.read, null);
            action.setData(ModuleAction.ActionParam.id, mainData.getLong(1,"id"));
            ((ModuleController)WebUtil.getViewController()).runModuleAction(action);
            WebUtil.update(new String[]{"toolbar", "adtContent"});
        } else {
            // The dialog gets the transaction date and "iniDate" to work with; its result is read
            // back as a Date.
            CawDialog dialog = new CawDialog("/view/erp/ac/dialog/acAskVoidDate.faces", "askVoidDate");
            dialog.addParam("tDate", mainData.getObject(1, "tDate"));
            dialog.addParam("iniDate", mainData.getObject(1, "iniDate"));
            dialog.setCallback(new DialogCallback() {

                private static final long serialVersionUID = 1L;

                public void processAction(CawDialog dialog) {
                    if(DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                        Date voidDate = (Date)dialog.getReturn().getResult();
                        // An empty date from the dialog falls back to today.
                        if (DateLib.isEmptyDate(voidDate)) {
                            voidDate = DateLib.getCurDate();
                        }
                        // Blank footer rows are dropped before the entity is handed to the void
                        // routine.
                        ModuleUtil.removeTableBlankRow(myEntity);
                        boolean isSuccess = VoidUnvoidUtil.voidRecord(uId, beId, myEntity, mainData, mainTableName, moduleName,voidDate);
                        data.setOperationDesc(isSuccess ? "ce01_ac.voidSuccess" : "ce01_ac.voidFail");
                        data.setOperation("void");
                        datas.add(data);
                        AuditTrailLib.addAuditTrail(datas);
                        if (isSuccess) {
                            ModuleAction action = ModuleAction.getAction(ModuleAction.ActionType.read, null);
                            action.setData(ModuleAction.ActionParam.id, mainData.getLong(1,"id"));
                            ((ModuleController)WebUtil.getViewController()).runModuleAction(action);
                            WebUtil.update(new String[]{"toolbar", "adtContent"});
                        }
                    }
                }
            });
            WebUtil.showDialog(dialog);
        }
    }


    /**
     * Two-pass void. On the first click of a void, no date is stored yet, so the date dialog opens
     * and the method returns. The dialog's callback saves the date in "askVoidDate" and clicks the
     * void button again through script, so this method runs a second time with the date set. That
     * second run starts the void or unvoid on a new thread, hands the client a long-request key
     * and clears the stored date. afterVoidButtonBehavior consumes the key later.
     */
    public static void voidButtonBehavior(Thread waitThread, long beId, String moduleName, SqlEntity entity) {
        SqlTable mainData = entity.getMainData();
        boolean isVoid = !mainData.getBoolean(1, "expired");
        Date voidDate = (Date) WebUtil.getViewController().getVariable("askVoidDate");
        // Unvoid needs no date and starts at once; a void asks only when no date is stored yet.
        if (isVoid && voidDate == null) {
            CawDialog dialog = new CawDialog("/view/erp/ac/dialog/acAskVoidDate.faces", "askVoidDate");
            dialog.addParam("tDate", mainData.getObject(1, "tDate"));
            // iniDate is optional here, unlike the deprecated variant, because some tables lack
            // the column.
            dialog.addParam("iniDate", mainData.isFieldExist("iniDate") ? mainData.getObject(1, "iniDate") : null);
            dialog.setCallback(new DialogCallback() {

                private static final long serialVersionUID = 1L;

                public void processAction(CawDialog dialog) {
                    if(DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                        Date date = (Date)dialog.getReturn().getResult();
                        if (DateLib.isEmptyDate(date)) {
                            date = DateLib.getCurDate();
                        }
                        WebUtil.getViewController().setVariable("askVoidDate", date);
                        // Clicks the first button with data-action 'void', if one is on the page,
                        // to re-enter this method with the stored date.
                        FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='void']\").length>0 ){$(\"button[data-action='void']\")[0].click() }" );
                    }
                }
            });
            WebUtil.showDialog(dialog);
            return;
        }
        // The user id is read on the request thread and passed to the worker as a value.
        final long uId = CawContext.getUser().getUid();
        ModuleUtil.removeTableBlankRow(entity);
        // A worker from an earlier click that is still running is interrupted. The new thread
        // below is assigned only to the parameter, so the caller's own reference does not change.
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
        // The cache entry is created before the thread starts, so putResult always has a key to
        // write to.
        final String longReqKey = LongRequestLib.addLrCache();
        waitThread = new Thread(new Runnable() {
            public void run() {
                if (isVoid) {
                    CheckMsg msg = VoucherUtil.voidVoucher(uId, beId, entity, moduleName, voidDate);
                    LongRequestLib.putResult(longReqKey, msg);
                } else {
                    CheckMsg msg = VoucherUtil.unVoidVoucher(uId, beId, entity, moduleName);
                    LongRequestLib.putResult(longReqKey, msg);
                }
            }
        });
        waitThread.start();
        // The client uses this key to call back once the work is done.
        FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
        // Cleared so the next void asks for a date again.
        WebUtil.getViewController().setVariable("askVoidDate", null);
    }

    /**
     * Completes a background void or unvoid. Nothing happens when the request's key has no cache
     * entry. The entity has not been reloaded yet, so "expired" still shows which operation ran:
     * true means an unvoid was tried. The audit entry is written first, then the outcome message
     * is posted, and the record is reloaded after every unvoid but only after a successful void.
     */
    public static void afterVoidButtonBehavior(long beId, String menuCode, String moduleName, SqlEntity entity) {
        String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
        LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
        if (longReqCache != null) {
            MessageUtil.clearMessage();
            SqlTable mainData = entity.getMainData();

            final List<AuditTrailData> datas = new ArrayList<>();
            final AuditTrailData data = new AuditTrailData();
            data.setCode(mainData.isFieldExist("code") ? mainData.getString(1, "code") : "");
            data.setExeTime(10);
            data.setMenuCode(menuCode);
            data.setModuleName(moduleName);
            data.setOperationInfo("cache");
            // The worker stores a CheckMsg under the key, so the cached result is cast back to
            // one.
            CheckMsg msg = (CheckMsg) longReqCache.getResult();
            boolean isSuccess = msg.isPass();
            boolean updateToolbar = false;

            if (mainData.getBoolean(1, "expired")) {
                data.setOperationDesc(isSuccess ? "ce01_ac.unvoidSuccess" : "ce01_ac.unvoidFail");
                data.setOperation("ce01_core.unvoid");
                datas.add(data);
                AuditTrailLib.addAuditTrail(datas);
                if (isSuccess) {
                    MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_ac.unvoidSuccess"), false, true);
                } else {
                     // Failure details are shown as a closable HTML message that stays until the
                     // user closes it.
                     ActionMessage am = MessageUtil.createMessage(msg);
                    am.setAutoClose(false);
                    am.setClosable(true);
                    am.setHtmlMessage(true);
                    MessageUtil.postMessage(am);
                }
                updateToolbar = true;
            } else {
                data.setOperationDesc(isSuccess ? "ce01_ac.voidSuccess" : "ce01_ac.voidFail");
                data.setOperation("void");
                datas.add(data);
                AuditTrailLib.addAuditTrail(datas);
                if (isSuccess) {
                    updateToolbar = true;
                    MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_ac.voidSuccess"), false, true);
                } else {
                    // Only this message key gets the full closable message built from the
                    // CheckMsg; any other failure shows its description as an HTML warning.
                    if ("ce01_ac_10000".equals(msg.getKey())) {
                        ActionMessage am = MessageUtil.createMessage(msg);
                        am.setAutoClose(false);
                        am.setClosable(true);
                        am.setHtmlMessage(true);
                        MessageUtil.postMessage(am);
                    }else {
                        MessageUtil.postHtmlMessage(WebMessage.MessageType.WARNING, msg.getInfo_desc(), false, true);
                    }
                }
            }
            // Re-reads the record so the toolbar and audit panel show the new void state.
            if (updateToolbar) {
                ModuleAction action = ModuleAction.getAction(ModuleAction.ActionType.read, null);
                action.setData(ModuleAction.ActionParam.id, mainData.getLong(1,"id"));
                ((ModuleController)WebUtil.getViewController()).runModuleAction(action);
                WebUtil.update(new String[]{"toolbar", "adtContent"});
            }
        }
    }


    /**
     * For posting modules, warns when no voucher-generation rule is in force for tDate. The
     * message's "%module%" placeholder becomes a link that opens the accDF screen preset to this
     * entity and module.
     */
    public static void chkEffectiveAccDf(long beId, String moduleName, Date tDate){
        if (FinanceUtil.checkPostingModule(beId, moduleName)) {
            boolean effSaved = FinanceUtil.isEffVoucherRuleSaved(beId, moduleName, tDate, false);
            if (!effSaved)
            {
                Map<String, Object> param = new HashMap<>();
                param.put("beId", beId);
                param.put("postingModuleName", moduleName);
                // The JSON's double quotes become single quotes so it fits inside the
                // double-quoted onclick attribute: a key "beId" becomes 'beId'.
                String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", "<a onclick=\"top.myApp.openFrame('accDF'," + JSONObject.toJSONString( param ).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_ac.voucherGenerationAC") +"]</a>");
                MessageUtil.postHtmlMessage (message, false, true);
            }
        }
    }

    /**
     * Uses "sTranType" and "sTranId" as the footer's source type and id columns.
     */
    public static void clearUnmatchCliFooter(final String moduleName,final SqlTable mainData,String footerName,String footerId, SqlTable footer, boolean loadGpCoData) {
        clearUnmatchCliFooter(moduleName, mainData, footerName, footerId, footer, "sTranType", "sTranId", loadGpCoData);
    }

    /**
     * Drops footer rows whose source document belongs to a client other than the header's customer
     * or vendor, or its group companies when loadGpCoData is true. A header with no
     * customer/vendor, or with AIId 0 or below, loses every footer row. The footer table on the
     * page is reloaded in every case.
     */
    public static void clearUnmatchCliFooter(final String moduleName,final SqlTable mainData,String footerName,String footerId, final SqlTable footer, final String sourceTypeField, final String sourceIdField, boolean loadGpCoData) {
        String AIType = mainData.getValueStr(1, "AIType");
        final long AIId = mainData.getLong(1, "AIId");
        if (MacUtil.isIn(AIType, new String[]{"cus", "ven"}) && AIId > 0) {
            final String cliIdField = AIType.equals("cus") ? "cusId" : "venId";
            // The ids come back comma-separated, so "12,15" becomes the list ["12","15"]; with no
            // group rows it is just the header's own id.
            String AIIds = getGpCoData(AIType, AIId, loadGpCoData).trim();
            List<String> AIIdList = Arrays.asList(AIIds.split(","));
            // If the table component is not on the page, no rows are removed, but the reload at
            // the end still runs.
            EditTable eTable = (EditTable) WebUtil.findComponent(footerId);
            if ( eTable != null ) {
                CommonLocal commonEJB = AcEJBLib.getCommonEJB();
                // The EJB returns the client of each footer row's source document, read through
                // the given type and id columns.
                SqlTable sourceCli = commonEJB.get_source_cli(mainData.getLong(1,"beId"),moduleName,footer,cliIdField,sourceTypeField,sourceIdField);
                final Map<String, String> sourceCliMap = new HashMap<>();
                if (sourceCli!=null && sourceCli.size()>0) {
                    for (int i : sourceCli) {
                        String sourceType = sourceCli.getValueStr(i, "sourceType");
                        long sourceId = sourceCli.getLong(i, "sourceId");
                        long sourceCliId = sourceCli.getLong(i, "sourceCliId");
                        // Type and id joined with "^v^" form one key: type T with id 101 gives
                        // "T^v^101".
                        String key = sourceType + "^v^" + sourceId;
                        // If a source appears more than once, the first client found is kept.
                        if (!sourceCliMap.containsKey(key)) {
                            sourceCliMap.put(key, sourceCliId + "");
                        }
                    }
                }

                // The adapter calls condition() for each row of footer, exposing the row as
                // src/srcRow; rows for which it returns true are deleted.
                ITableDelete delete = new TableDeleteAdapter(footer) {
                    @Override
                    public boolean condition() {
                        String sourceType = src.getValueStr(srcRow, sourceTypeField);
                        long sourceId = src.getLong(srcRow, sourceIdField);
                        String key  = sourceType + "^v^" + sourceId;
                        String sourceCliStr = ConvertLib.toString(sourceCliMap.get(key));

                        // Client ids are compared as strings, so a row is kept only when its
                        // client's id appears in the list.
                        return !AIIdList.contains(sourceCliStr);
                    }
                };
                // Runs the deletion over the footer's rows with the condition above.
                delete.action();
            }
        } else {
            MacWebUtil.getTableModel(footerName).clear();
        }
        // Reloading shows the pruned or emptied footer on the page.
        MacWebUtil.reloadEditTable(footerId);
    }

}
