/*
 * Serves as both dialog and module view listener for the print setting form. Init fills the
 * language combos and a beList that starts with a "--" entry of value 0, then picks the starting
 * beId. prepareData runs after refresh, after reads with a true status, and on provider or
 * settingInfo changes. It turns the record's settingInfo JSON into a report settings object kept
 * in the "reportDto" controller variable. The sort order dialog edits that object, and beforeSave
 * writes it back as JSON together with the chosen beId.
 */
package com.zaldator.erp.core.bean.listener;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.PrintUtil;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.config.BtnSelectItem;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Map;

import javax.faces.component.UIComponent;

@SuppressWarnings("Duplicates")
public class PrintSettingListener implements DialogViewListener, ModuleViewListener {
    ViewController controller;

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = controller;

        // langCodeList gets every language that is not expired; sayTotallangList gets only the en,
        // tw and cn ones among them, sharing the same option objects.
        ArrayList<ComboOption> langCodeList = new ArrayList<>();
        ArrayList<ComboOption> sayTotallangList = new ArrayList<>();
        Map<String, MyMessLang> langs = WebUtil.getMessLang();
        for (MyMessLang lang : langs.values()) {
            if (lang.isExpired()) {
                continue;
            }
            ComboOption option = new ComboOption();
            option.setValue(lang.getKey());
            option.setLabel(lang.getDesc());
            option.setType("option");
            langCodeList.add(option);



            if (MacUtil.isIn(lang.getKey(), new String[]{MessLib.sys_en, MessLib.sys_tw, MessLib.sys_cn})) {
                sayTotallangList.add(option);
            }
        }
        // A combo missing from the page is skipped without error; the controller variables below
        // still carry both lists.
        UIComponent component = WebUtil.findComponent("langCode");
        if (component != null) {
            ((InputCombo) component).setDataOption(langCodeList);
        }
        component = WebUtil.findComponent("sayTotallang");
        if (component != null) {
            ((InputCombo) component).setDataOption(sayTotallangList);
        }
        controller.setVariable("langCodeList", langCodeList);
        controller.setVariable("sayTotallangList", sayTotallangList);

        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        // Starts from the user's default beId and keeps it only if beList contains it.
        long beId = MacBeanUtil.getDefBeId();
        if (beList != null) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            //Fail to match tag user default be, then use first be in the list;
            if (!match && beList != null && beList.size() > 0) {
                // beList.get(0) is a real entry here, because the "--" option is inserted only
                // after this step.
                beId = ConvertLib.toLong(beList.get(0).getValue());
            }
            // The "--" option with value 0 goes in front after matching, so the default beId never
            // resolves to it, and validateValue refuses it when picked.
            BtnSelectItem emptyOption = new BtnSelectItem();
            emptyOption.setValue(0L);
            emptyOption.setDescription("--");
            ((ArrayList) beList).add(0, emptyOption);
            controller.setVariable("beList", beList);
        }
        // Set even when no beList was built, in which case the default beId is kept unchanged.
        controller.setVariable("beId", beId);

        if (controller instanceof FrameController) {
            ((FrameController) controller).setBeId(beId);
        }

        MacBeanUtil.refreshPrtTextFormatInfo(controller, "prtTextFormat");
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        // On a language change, the formatCombo label is read again through CawGlobal.getMess,
        // then the text format info is refreshed.
        if ("langChanged".equals(command)) {
            UIComponent component = WebUtil.findComponent("formatCombo");
            if (component != null) {
                ((InputCombo) component).setLabel(CawGlobal.getMess("ce01_root.printOptions"));
            }
            MacBeanUtil.refreshPrtTextFormatInfo(controller, "prtTextFormat");
        } else if ("sortOrder".equals(command)) {
            // Opens the sort order dialog with the fields and current values of the reportDto that
            // prepareData stored; dialogCallback takes its result.
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/sortOrderSetting.faces", "sortOrderSetting");
            MacModuleReportDto jrDto = (MacModuleReportDto) controller.getVariable("reportDto");
            dialog.addParam("sortOrderFields", jrDto.getSortOrderFields());
            dialog.addParam("sortOrderValues", jrDto.getSortOrderValues());
            WebUtil.showDialog(dialog);
        } else if (MacUtil.isIn(command, new String[]{"afterRefreshSettingUI"})) {
            MacBeanUtil.refreshPrtTextFormatInfo(controller, "prtTextFormat");
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        // Only an OK close of sortOrderSetting is taken; the returned list replaces the sort order
        // values in the same reportDto, which beforeSave later serializes.
        if (dialog.getDialogName().equals("sortOrderSetting") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            MacModuleReportDto jrDto = (MacModuleReportDto) controller.getVariable("reportDto");
            jrDto.setSortOrderValues((ArrayList) dialog.getReturn().getResult());
            WebUtil.update("sortOrderLabel");
        }
    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String id = component.getId();
        if ("beList".equals(id)) {
            // Value 0 is the "--" entry added at init and is refused.
            if (ConvertLib.toLong(ve.getNewValue()) == 0L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if ("prtSayTotal".equals(id)) {
            WebUtil.update("sayTotallang");
        } else if ("beList".equals(id)) {
            // A new beId is applied to the frame. The loaded record is detached by clearing its
            // code (when it has an id) and setting the controller id to 0. The client then gets
            // the beId as a callback parameter and the whole form is redrawn.
            long beId = ConvertLib.toLong(vce.getNewValue());
            if (controller instanceof FrameController) {
                ((FrameController) controller).setBeId(beId);
            }
            SqlEntity entity = ((ModuleController) controller).getEntity();
            if (entity != null && entity.getMainData().getLong(1, "id") != 0) {
                entity.getMainData().setValue(1, "code", "");
            }
            ((ModuleController) controller).setId(0L);
            FacesUtil.getAssistant().addCallbackParam("beId", beId);
            WebUtil.update("@form", vce.getComponent());
            // The choice is also recorded as the default beId through MacBeanUtil.
            MacBeanUtil.setDefBeId(beId);
        } else if (MacUtil.isIn(id, new String[]{"providerCombo", "formatCombo", "prtTextFormat"})) {
            MacBeanUtil.refreshPrtTextFormatInfo(controller, "prtTextFormat");
        } else if (id.equals("printsetting_provider")) {
            prepareData();
            FacesAssistant.getCurrentInstance().execute("myView.triggerAction('afterRefreshSettingUI');");
        } else if (id.equals("printsetting_settingInfo")) {
            prepareData();
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        if (controller instanceof ModuleController) {
            // beId is written to the record only when the beList component is on the page, taken
            // from the "beId" controller variable.
            UIComponent component = WebUtil.findComponent("beList");
            if (component != null) {
                SqlEntity entity = ((ModuleController) controller).getEntity();
                if (entity != null) {
                    entity.getMainData().setValue(1, "beId", ConvertLib.toLong(controller.getVariable("beId")));
                }
            }
            // the report's settings, as the setting's dialogs (sort order) left them
            if (controller.getVariable("reportDto") != null) {
                ((ModuleController) controller).getEntity().getMainData().setValue(1, "settingInfo", JSON.toJSONString(controller.getVariable("reportDto")));
            }
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        // The status parameter defaults to false, so a read without a true status leaves reportDto
        // as it was.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData();
    }

    public void prepareData() {
        if (controller instanceof ModuleController) {
            UIComponent component = WebUtil.findComponent("beList");
            // Mirrors beforeSave: the record's beId is copied into the variable only when beList
            // is shown.
            if (component != null) {
                SqlEntity entity = ((ModuleController) controller).getEntity();
                if (entity != null) {
                    controller.setVariable("beId", entity.getMainData().getLong(1, "beId"));
                }
            }
            // the record's settings (settingInfo) as an object of its provider's report settings class (of the
            // setting's business entity where they name none), and the provider's module, which the listeners of the
            // module's reports read
            SqlTable printSetting = ((ModuleController) controller).getEntity() == null ? null : ((ModuleController) controller).getEntity().getMainData();
            CawReport report = printSetting == null ? null : CawGlobal.getReportByProviderCode(printSetting.getString(1, "provider"));
            // Starts from a default object named by the provider's report; without a record or a
            // matching report, reportDto becomes null.
            IreportParam reportDto = report == null ? null : PrintUtil.initReportDtoByName(report.getReportDto());
            // Empty settingInfo keeps the defaults; otherwise the JSON is parsed into the same
            // concrete class as the default object.
            if (reportDto != null && !printSetting.getString(1, "settingInfo").isEmpty()) {
                reportDto = JSON.parseObject(printSetting.getString(1, "settingInfo"), reportDto.getClass());
            }
            // A settings object with beId 0 takes the record's beId.
            if (reportDto != null && reportDto.getBeId() == 0) {
                reportDto.setBeId(printSetting.getLong(1, "beId"));
            }
            controller.setVariable("reportDto", reportDto);
            // providerModule is the empty string when no report matched.
            controller.setVariable("providerModule", report == null ? "" : report.getModule());
        }
        MacBeanUtil.refreshPrtTextFormatInfo(controller, "prtTextFormat");
    }
}
