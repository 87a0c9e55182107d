/*
 * Purchase quotation listener that tells the page whether the user is a vendor portal user and
 * makes copies of the current quotation for vendors picked in a dialog. controllerInitialized must
 * run first, since prepareData and getEntity use the controller it stores. The
 * "venrnpGenPurQuotReq" command checks that "vqu" codes are generated automatically and opens a
 * vendor browse dialog. Its callback builds one copy per picked vendor into purchaseEntityGenList
 * and asks for confirmation. A YES answer saves that list through
 * VenrnpUtil.savePurchaseQuotation, so the list is state shared between the two dialog callbacks.
 */
package com.zaldator.erp.venrnp.bean.view.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;
import com.zaldator.erp.venrnp.share.util.VenrnpUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.util.List;

public class VenrnpPurchaseQuotationListener extends MacModuleRecordViewListener {

    /**
     * Set only by controllerInitialized and only when it receives a ModuleController; until then
     * getEntity returns null.
     */
    protected ModuleController controller;
    /**
     * Filled in the vendor dialog callback and read in the confirmation callback; a new list is
     * made each time the vendor dialog closes with OK.
     */
    private List<SqlEntity> purchaseEntityGenList;

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        prepareData();
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData();
    }

    public void prepareData() {
        // Refreshed on create, read and refresh so the page variable "venrnpVenUser" always
        // matches the current user.
        controller.setVariable("venrnpVenUser", VenrnPortalUtil.isVendorPortalUser());
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Accepts every value and does not call the parent's validation; valueChange below
        // likewise does nothing.
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
    }

    public void controllerInitialized(ViewController controller) {
        if (controller instanceof ModuleController) {
            this.controller = (ModuleController) controller;
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // The parent's actionPerformed is not called; only the two commands below are handled.
        String actionCommand = vae.getActionCommand();

        if ("beforeVenrnpGenPurQuotReq".equals(actionCommand)) {
            FacesUtil.getAssistant().execute("chkModifiedStatus()");
        }
        else if ("venrnpGenPurQuotReq".equals(actionCommand)) {
            GenCodeSetting gcs = ModuleUtil.getGenCodeSetting("vqu");
            // Automatic code generation is required because each generated copy has its code
            // cleared in generatePurchaseQuotation.
            if (gcs != null && gcs.isUseAutoGen()) {
                // The dialog name is the command plus "Dialog", which is
                // "venrnpGenPurQuotReqDialog", the name dialogCallback matches.
                MacWebUtil.browseData("ven", true, actionCommand + "Dialog");
            }
            else {
                MessageUtil.postMessage(MessLib.getMess(CawContext.getUser().getLang(), "ce01_venrnp.enableVquCodeFormat"));
            }
        }

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("venrnpGenPurQuotReqDialog".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if (DialogObject.DialogStatus.OK.equals(status)) {
                purchaseEntityGenList = ListLib.newList();
                Object result = dialog.getReturn().getResult();
                if (result instanceof JSONArray) {
                    JSONArray lookupResult = (JSONArray) result;
                    if (lookupResult != null && lookupResult.size() > 0) {
                        for (int i = 0; i < lookupResult.size(); i++) {
                            JSONObject obj = (JSONObject) lookupResult.get(i);
                            if (obj != null) {
                                // Entries with an id of 0 or less are skipped. Each vendor causes
                                // a fresh read of the quotation, so three picked vendors mean
                                // three reads and up to three copies.
                                long venId = ConvertLib.toLong(obj.get("id"));
                                if (venId > 0) {
                                    SqlEntity entity = generatePurchaseQuotation(venId);
                                    if (entity != null) {
                                        purchaseEntityGenList.add(entity);
                                    }
                                }
                            }
                        }
                    }
                }
                // The confirmation is asked only when at least one copy was built.
                if (!purchaseEntityGenList.isEmpty()) {
                    String mess = CawGlobal.getMess("ce01_venrnp.msg.venrnpAskIfGenPurQuot");
                    WebUtil.askif("venrnpAskIfGenPurQuot", null, mess, "");
                }
            }
        }
        else if ("venrnpAskIfGenPurQuot".equals(dialogName)) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if (DialogObject.DialogStatus.YES.equals(status)) {
                if (purchaseEntityGenList != null && !purchaseEntityGenList.isEmpty()) {
                    // The current quotation's id is passed along with the copies to the save call.
                    long entityId = getEntity().getMainData().getLong(1, "id");
                    List<CheckMsg> msgs = VenrnpUtil.savePurchaseQuotation(entityId, purchaseEntityGenList);
                    if (msgs != null && msgs.size() > 0) {
                        // Each returned message is turned into an error and shown, and the method
                        // returns without the success message.
                        for (CheckMsg msg : msgs) {
                            msg.setType(MsgType.Error);
                            MessageUtil.postMessage(MessageUtil.createMessage(msg));
                        }
                        return;
                    }
                    else {
                        MessageUtil.postMessage(MessLib.getMess(CawContext.getUser().getLang(), "ce01_venrnp.successToGeneratePurcQuot"));
                    }
                }
            }
        }
    }

    @Override
    public SqlEntity getEntity() {
        if (controller == null) {
            return null;
        }
        return controller.getEntity();
    }

    /**
     * Reads the quotation by the current record's id, works on the copy from ClassLib.copyObject
     * and points it at the given vendor; returns null when the read finds nothing, which the
     * caller skips.
     */
    private SqlEntity generatePurchaseQuotation(long venId) {
        long entityId = getEntity().getMainData().getLong(1, "id");
        SqlEntity readEntity = VenrnpUtil.readPurchaseQuotation(entityId);
        if (readEntity == null) {
            return null;
        }

        SqlEntity saveEntity = ClassLib.copyObject(readEntity);
        SqlTable main = saveEntity.getMainData();
        SqlTable remvqu = saveEntity.getData("remvqu");

        // The source's id and code are cleared so the copy carries neither; the code comes from
        // the automatic generation checked before the dialog opened.
        main.setLong(1, "id", 0L);
        main.setLong(1, "venId", venId);
        main.setString(1, "code", "");

        // The currency is captured before assignVen because assignVen may change curId; comparing
        // afterwards shows whether the rate must be fetched again.
        long curId = main.getLong(1, "curId");
        MacBeanUtil.assignVen(main, "mainvqu", remvqu, "remvqu", venId);
        // A vendor in another currency takes that currency's rate of the quotation's date.
        if (main.getLong(1, "curId") != curId) {
            main.setValue(1, "rate", MacBeanUtil.getRate(main.getLong(1, "beId"), main.getLong(1, "curId"), main.getValueStr(1, "tDate")));
        }

        return saveEntity;
    }

}
