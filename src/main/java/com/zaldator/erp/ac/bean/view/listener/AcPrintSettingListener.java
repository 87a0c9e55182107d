/*
 * Handles view lifecycle, lookup, validation, value-change, action and dialog events for a report
 * print-setting screen, branching each time on the controller variable "providerModule". For
 * "prtcmon" it edits the CmonJrDto held in the "reportDto" variable: it keeps debtor type,
 * grouping flags, sort order, deposit flags and formula dates consistent, and it publishes combo
 * options and labels back as controller variables for the page. For "jl" or "viewJl" it manages
 * the prtAI options of a JlJrDto through a dialog. prepareData is the shared refresh path used
 * after create, read, refresh and several changes. controllerInitialized must run before any other
 * callback, because every method reads the stored controller.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.ac.share.data.ireport.cmon.CmonJrDto;
import com.zaldator.erp.ac.share.data.ireport.jl.JlJrDto;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

public class AcPrintSettingListener implements ModuleViewListener {

  /**
   * Set once in controllerInitialized and read by every other method, so any event arriving before
   * initialization fails with a NullPointerException.
   */
  ViewController controller;

  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
  }

  @Override
  public void afterCreated(ModuleAction action) {
    // Create, read and refresh all rebuild the combo options, labels and formula dates through
    // prepareData, so a newly loaded report starts from a consistent screen.
    prepareData(true);
  }

  @Override
  public void afterRead(ModuleAction action) {
    prepareData(false);
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData(false);
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    // The appended conditions are applied to the lookup query. Adding "groupCo = 1" restricts the
    // debtorList lookup to group companies, but only while the prtcmon debtor type is "groupCo".
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));

    if (MacUtil.isIn(providerModule, "prtcmon") && "debtorList".equals(event.getComponentId())
        && getReportDto().getDebtorType().equals("groupCo")) {
      appendConds.add(ErpQueryUtil.simpleCond("groupCo = 1"));
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    Object value = ve.getNewValue();

    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    // The range check runs only when both start and end dates are shown. A start date must not be
    // after the end date, and an end date must not be before the start date. Equal dates pass both
    // checks, and any other component is accepted.
    if (MacUtil.isIn(providerModule, "prtcmon") && getReportDto().isShowSDate()
        && getReportDto().isShowEDate()) {
      if ("sdateDate".equals(component.getId())) {
        return ((Date) value).compareTo(getReportDto().geteDate()) <= 0;
      } else if ("edateDate".equals(component.getId())) {
        return ((Date) value).compareTo(getReportDto().getsDate()) >= 0;
      }
    }

    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    String id = component.getId();

    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    if (MacUtil.isIn(providerModule, "prtcmon")) {
      // A change of print-setting provider reloads the whole setup, as a fresh create does.
      if (MacUtil.isIn(id, "printsetting_provider")) {
        prepareData(true);
      } else if (id.equals("beList")) {
        // The new entity id is stored before updateDebtorTypeOptions runs, because that method
        // reads it back through getBeId to decide which debtor types are offered. The chosen
        // debtors are cleared along with it.
        long beId = ConvertLib.toLong(vce.getNewValue());
        getReportDto().setBeId(beId);
        getReportDto().setDebtorList(new ArrayList<>());
        updateDebtorTypeOptions();
        // With a positive curdSetId the full prepareData runs, which also resets formula dates.
        // Otherwise only the formula dates are reset.
        if (ConvertLib.toLong(controller.getVariable("curdSetId")) > 0) {
          prepareData(true);
        } else {
          resetCmonFormulaDate();
        }
        WebUtil.update("debtorType", "debtorList");

      } else if (id.equals("repType")) {
        // Changing the report type puts every CmonJrDto default back, then redraws the whole panel
        // so all fields show the new values.
        initCmonJrDto();
        WebUtil.update("acPrintSetting");

      } else if (id.equals("debtorType")) {
        String debtorType = ConvertLib.toString(vce.getNewValue());
        // "groupCo" groups by group company and hides customer grouping. Any other type does the
        // reverse and takes its lookup type from the matching AIType, falling back to
        // "approvedSalesCus" when none matches. The sort order chosen here is the first value in
        // the list updateSortOrderOptions builds for that type.
        if (debtorType.equals("groupCo")) {
          controller.setVariable("debtorListLabel", CawGlobal.getMess("ce01_core.groupCo"));
          controller.setVariable("debtorLookupType", "approvedSalesCus");
          MacWebUtil.updateMessInfo("groupCus", "ce01_ac.prtcmonGroupCusInfo");
          getReportDto().setGroupCo(true);
          getReportDto().setGroupCus(false);
          getReportDto().setGroupShipCode(false);
          getReportDto().setSortOrder("groupCo");
        } else {
          controller.setVariable("debtorListLabel", CawGlobal.getMess("ce01_core.debtor"));
          AIType curAIType = AITypeUtil.getAIType(debtorType);
          if (curAIType != null) {
            controller.setVariable("debtorLookupType", curAIType.getLookupType());
          } else {
            controller.setVariable("debtorLookupType", "approvedSalesCus");
          }
          MacWebUtil.updateMessInfo("groupCus", "");
          getReportDto().setGroupCo(false);
          getReportDto().setGroupCus(true);
          getReportDto().setGroupShipCode(false);
          getReportDto().setSortOrder("cus");
        }
        getReportDto().setDebtorList(new ArrayList<>());
        updateSortOrderOptions();
        WebUtil.update("acPrintSetting");

      } else if (id.equals("groupCo")) {
        // groupCo and groupCus are kept opposite to each other, and groupShipCode is cleared in
        // both cases.
        if (ConvertLib.toBoolean(vce.getNewValue())) {
          getReportDto().setGroupCus(false);
          getReportDto().setGroupShipCode(false);
        } else {
          getReportDto().setGroupCus(true);
          getReportDto().setGroupShipCode(false);
        }
        WebUtil.update("groupCus", "groupShipCode");

      } else if (id.equals("groupCus")) {
        // The opposite link from groupCus back to groupCo holds only when the debtor type is
        // "groupCo". For other types groupCus changes on its own.
        if (getReportDto().getDebtorType().equals("groupCo")) {
          if (ConvertLib.toBoolean(vce.getNewValue())) {
            getReportDto().setGroupCo(false);
            getReportDto().setGroupShipCode(false);
          } else {
            getReportDto().setGroupCo(true);
            getReportDto().setGroupShipCode(false);
          }
          WebUtil.update("groupCo", "groupShipCode");
        }

      } else if (id.equals("exNilBal")) {
        // Turning exNilBal on forces exNoTran on. Turning it off leaves exNoTran unchanged, but
        // the field is redrawn either way.
        if (ConvertLib.toBoolean(vce.getNewValue())) {
          getReportDto().setExNoTran(true);
        }
        WebUtil.update("exNoTran");

      } else if (id.equals("showAging")) {
        WebUtil.update("acPrintSetting");

      } else if (id.equals("calcAccording")) {
        WebUtil.update("acPrintSetting");

      } else if (id.equals("ptOption")) {
        // Option 1 sets period bounds 0, 1, 2, 3, 3, and any other value sets 0, 30, 60, 90, 90.
        // In both sets the fifth bound equals the fourth.
        if (ConvertLib.toInteger(vce.getNewValue()) == 1) {
          getReportDto().setPeriod1To(0);
          getReportDto().setPeriod2To(1);
          getReportDto().setPeriod3To(2);
          getReportDto().setPeriod4To(3);
          getReportDto().setPeriod5To(3);
        } else {
          getReportDto().setPeriod1To(0);
          getReportDto().setPeriod2To(30);
          getReportDto().setPeriod3To(60);
          getReportDto().setPeriod4To(90);
          getReportDto().setPeriod5To(90);
        }
        WebUtil.update("acPrintSetting");

      } else if (id.equals("edate2")) {
        // The settle end date follows the end date whenever edate2 changes.
        getReportDto().setSettleEDate(ClassLib.copyObject(getReportDto().geteDate()));
        WebUtil.update("settleedate");

      } else if (MacUtil.isIn(id, "formatCombo")) {
        prepareData(true);

      } else if (MacUtil.isIn(component.getId(), "showDepoDetail", "showDepoMoveDetail")) {
        // The deposit detail flags and deposit summary flags exclude each other. Switching one
        // group on clears the other and redraws the affected checkboxes.
        if (getReportDto().isPrtDepoDetail()) {
          getReportDto().setPrtDepo(false);
          WebUtil.update("showDepoBal", "showDepoMove");
        }

      } else if (MacUtil.isIn(component.getId(), "showDepoBal", "showDepoMove")) {
        if (getReportDto().isPrtDepo()) {
          getReportDto().setPrtDepoDetail(false);
          WebUtil.update("showDepoDetail", "showDepoMoveDetail");
        }

      }
    } else if (MacUtil.isIn(providerModule, "jl", "viewJl") && MacUtil.isIn(id, "prtAI")) {
      // Turning prtAI on clears prtGrid, so the two are not both selected. The settings panel is
      // redrawn whether prtAI is turned on or off.
      if (ConvertLib.toBoolean(vce.getNewValue())) {
        JlJrDto jrDto = (JlJrDto) controller.getVariable("reportDto");
        jrDto.setPrtGrid(false);
        WebUtil.update("prtGrid");
      }
      WebUtil.update("prtAISettingPanel");
    }

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();

    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    if (MacUtil.isIn(providerModule, "prtcmon")) {
      if ("langChanged".equals(command)) {
        // After a language switch the debtor list label is fetched again so it shows in the new
        // language.
        boolean groupCo = getReportDto().getDebtorType().equals("groupCo");
        controller.setVariable("debtorListLabel",
            CawGlobal.getMess(groupCo ? "ce01_core.groupCo" : "ce01_core.debtor"));
      } else if ("create".equals(command)) {
        prepareData(true);

      } else if ("sdateFunc".equals(command)) {
        // Each "...Func" command toggles whether the matching date is shown, and each "...Formula"
        // command edits the matching formula text.
        getReportDto().setShowSDate(!getReportDto().isShowSDate());
        WebUtil.update("sdate");
      } else if ("sdateFormula".equals(command)) {
        // The intersection cast makes the lambda serializable, so the callback can be stored with
        // the dialog state. The formula changes only when the editor closes with OK, so a
        // cancelled edit keeps the old text.
        FormulaUtil.openEditor(getReportDto().getsDateFor(), (DialogCallback & Serializable) d -> {
          if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
            getReportDto().setsDateFor(ConvertLib.toString(d.getReturn().getResult()));
            WebUtil.update("sdate");
          }
        });
      } else if ("edateFunc".equals(command)) {
        getReportDto().setShowEDate(!getReportDto().isShowEDate());
        WebUtil.update("edate");
      } else if ("edateFormula".equals(command)) {
        FormulaUtil.openEditor(getReportDto().geteDateFor(), (DialogCallback & Serializable) d -> {
          if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
            getReportDto().seteDateFor(ConvertLib.toString(d.getReturn().getResult()));
            WebUtil.update("edate");
          }
        });
      } else if ("sedateFunc".equals(command)) {
        getReportDto().setShowSeDate(!getReportDto().isShowSeDate());
        WebUtil.update("settleedate");
      } else if ("sedateFormula".equals(command)) {
        FormulaUtil.openEditor(getReportDto().getSeDateFor(), (DialogCallback & Serializable) d -> {
          if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
            getReportDto().setSeDateFor(ConvertLib.toString(d.getReturn().getResult()));
            WebUtil.update("settleedate");
          }
        });
      } else if ("iedateFunc".equals(command)) {
        getReportDto().setShowIeDate(!getReportDto().isShowIeDate());
        WebUtil.update("edate2");
      } else if ("iedateFormula".equals(command)) {
        FormulaUtil.openEditor(getReportDto().getIeDateFor(), (DialogCallback & Serializable) d -> {
          if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
            getReportDto().setIeDateFor(ConvertLib.toString(d.getReturn().getResult()));
            WebUtil.update("edate2");
          }
        });
      }
    } else if (MacUtil.isIn(providerModule, "jl", "viewJl") && "prtAISetting".equals(command)) {
      // The dialog receives the effective entity id and the current setting. Its result comes back
      // through dialogCallback under the name "prtAISetting".
      CawDialog dialog = new CawDialog("/view/erp/ac/dialog/prtAISetting.faces", "prtAISetting");
      JlJrDto jrDto = (JlJrDto) controller.getVariable("reportDto");
      dialog.addParam("beId", getBeId());
      dialog.addParam("prtAISetting", jrDto.getPrtAISetting());
      WebUtil.showDialog(dialog);
    }

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    CawDialog dialog = (CawDialog) vae.getSource();

    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    if (MacUtil.isIn(providerModule, "prtcmon")) {
      // Reading a record through the "readRecordAction" dialog rebuilds the screen without a
      // new-record setup.
      if (dialog.getDialogName().equals("readRecordAction")) {
        prepareData(false);
      }
    } else if (MacUtil.isIn(providerModule, "jl", "viewJl") && dialog.getDialogName().equals("prtAISetting") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
      JlJrDto jrDto = (JlJrDto) controller.getVariable("reportDto");
      jrDto.setPrtAISetting((ArrayList) dialog.getReturn().getResult());
    }
  }

  private void prepareData(boolean updateData) {
    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    if (MacUtil.isIn(providerModule, "prtcmon")) {
      // Both option lists are rebuilt first, because the debtor type offers depend on the entity
      // and the sort offers depend on the debtor type.
      updateDebtorTypeOptions();
      updateSortOrderOptions();

      String debtorType = getReportDto().getDebtorType();
      boolean groupCo = debtorType.equals("groupCo");
      controller.setVariable("debtorListLabel",
          CawGlobal.getMess(groupCo ? "ce01_core.groupCo" : "ce01_core.debtor"));

      if (debtorType.equals("groupCo")) {
        controller.setVariable("debtorListLabel", CawGlobal.getMess("ce01_core.groupCo"));
        controller.setVariable("debtorLookupType", "approvedSalesCus");
        MacWebUtil.updateMessInfo("groupCus", "ce01_ac.prtcmonGroupCusInfo");

      } else {
        controller.setVariable("debtorListLabel", CawGlobal.getMess("ce01_core.debtor"));
        // For debtor types other than "groupCo", the lookup type comes from the matching AIType,
        // with "approvedSalesCus" as the fallback, the same rule valueChange uses.
        AIType curAIType = AITypeUtil.getAIType(debtorType);
        if (curAIType != null) {
          controller.setVariable("debtorLookupType", curAIType.getLookupType());
        } else {
          controller.setVariable("debtorLookupType", "approvedSalesCus");
        }
        MacWebUtil.updateMessInfo("groupCus", "");
      }

      // When both deposit flags are set, the detail flag is kept and the summary flag is cleared.
      if (getReportDto().isPrtDepoDetail()) {
        getReportDto().setPrtDepo(false);
      }

      resetCmonFormulaDate();
    }
  }

  private void resetCmonFormulaDate() {
    // Runs only when the frame module is "prtcmon". For a controller that is not a
    // FrameController, getModule returns "", so nothing happens.
    if (getModule().equals("prtcmon")) {
      CmonJrDto jrDto = getReportDto();
      FinanceUtil.resetCMonFormulaDate(jrDto);
      // After the formula dates are recomputed, all four dates are forced visible and their toggle
      // buttons are hidden, so the toggles cannot hide them again until the page changes this.
      jrDto.setShowSDate(true);
      jrDto.setShowEDate(true);
      jrDto.setShowIeDate(true);
      jrDto.setShowSeDate(true);
      WebUtil.setRendered(false, "iedateFunc", "sedateFunc", "edateFunc", "sdateFunc");
      WebUtil.update("sdate", "edate", "edate2", "settleedate");
    }
  }

  private CmonJrDto getReportDto() {
    return (CmonJrDto) controller.getVariable("reportDto");
  }

  private long getBeId() {
    // The report's own entity id is used first. When it is 0, the id comes from the view data, but
    // only if that variable holds a ViewData. Otherwise 0 is returned.
    long beId = ((ReportBaseDto) controller.getVariable("reportDto")).getBeId();
    Object viewDate = controller.getVariable("com.zaldator.web.viewData");
    if (viewDate != null && viewDate instanceof ViewData && beId == 0) {
      beId = ((ViewData) viewDate).getBeId();
    }
    return beId;
  }

  private void updateDebtorTypeOptions() {
    ArrayList<ComboOption> debtorTypeOptions = new ArrayList<>();
    // When other AR/AP is enabled for the entity, one option is built per item of the "dAIType"
    // pattern. Otherwise the only option is "cus". In both cases "groupCo" is appended last, so
    // the list always has at least two entries.
    if (FinanceUtil.isEnabledOtherARAP(getBeId())) {
      OptionsPattern pattern = CawGlobal.getPattern("dAIType");
      for (OptionItem opt : pattern.getItems()) {
        ComboOption option = new ComboOption();
        option.setValue(opt.getValue());
        option.setValueExpression("label", new MessAttributeDecorator(opt.getLabel()));
        option.setType("option");
        debtorTypeOptions.add(option);
      }
    } else {
      ComboOption option = new ComboOption();
      option.setValue("cus");
      option.setValueExpression("label", new MessAttributeDecorator("ce01_core.cus"));
      option.setType("option");
      debtorTypeOptions.add(option);
    }

    ComboOption option = new ComboOption();
    option.setValue("groupCo");
    option.setValueExpression("label", new MessAttributeDecorator("ce01_core.groupCo"));
    option.setType("option");
    debtorTypeOptions.add(option);

    controller.setVariable("debtorTypeOptions", debtorTypeOptions);
  }

  private void updateSortOrderOptions() {
    ArrayList<ComboOption> sortOrderOptions = new ArrayList<>();

    // The value and label arrays are parallel and must keep the same length and order. Only the
    // first entry depends on the debtor type, "cus" or "groupCo", and the "cus" value is labelled
    // with the debtor-type message.
    String[] sortOrderValue = {"cus", "region", "stateLevel", "staff"};
    String[] sortOrderLabel = {"ce01_core.debtorType", "ce01_core.region", "ce01_core.stateLevel",
        "ce01_core.staff"};

    if (getReportDto().getDebtorType().equals("groupCo")) {
      sortOrderValue = new String[] {"groupCo", "region", "stateLevel", "staff"};
      sortOrderLabel = new String[] {"ce01_core.groupCo", "ce01_core.region",
          "ce01_core.stateLevel", "ce01_core.staff"};
    }

    for (int i = 0; i < sortOrderValue.length; i++) {
      ComboOption option = new ComboOption();
      option.setValue(sortOrderValue[i]);
      option.setValueExpression("label", new MessAttributeDecorator(sortOrderLabel[i]));
      option.setType("option");
      sortOrderOptions.add(option);
    }

    controller.setVariable("sortOrderOptions", sortOrderOptions);
  }

  private void initCmonJrDto() {
    // Start date is the empty time and end date is today, with the settle end date taken from the
    // end date. Because the end date is set first, the settle end date gets the new end date.
    getReportDto().setsDate(DateLib.getEmptyTime());
    getReportDto().seteDate(DateLib.getCurDate());
    getReportDto().setSettleEDate(ClassLib.copyObject(getReportDto().geteDate()));

    // The sort options are rebuilt before the sort order is set, so the chosen value "groupCo" or
    // "cus" is the first entry of the list.
    updateSortOrderOptions();

    if (getReportDto().getDebtorType().equals("groupCo")) {
      getReportDto().setSortOrder("groupCo");
    } else {
      getReportDto().setSortOrder("cus");
    }

    getReportDto().setPrtLogo(true);
    getReportDto().setPrtEOE(true);
    getReportDto().setPrtNonapproved(true);

    // These defaults keep the deposit flags exclusive, with detail on and summary off.
    getReportDto().setPrtDepo(false);
    getReportDto().setPrtDepoDetail(true);

    getReportDto().setShowCpDate(false);
    getReportDto().setShowCusName(true);
    getReportDto().setExNilBal(true);
    getReportDto().setMoveType("net");

    getReportDto().setPrtStateDesc(false);
    getReportDto().setPrtOpening(false);

    getReportDto().setGroupSerial(false);
    getReportDto().setExNoTran(true);
    getReportDto().setShowAging(false);
    // ptOption 2 goes with the bounds 0, 30, 60, 90, 90 below, which are the same bounds
    // valueChange sets for any option other than 1.
    getReportDto().setPtOption(2);
    getReportDto().setCalcDate(1);

    getReportDto().setPeriod1To(0);
    getReportDto().setPeriod2To(30);
    getReportDto().setPeriod3To(60);
    getReportDto().setPeriod4To(90);
    getReportDto().setPeriod5To(90);
  }

  public String getModule() {
    if (controller instanceof FrameController) {
      return ((FrameController) controller).getModule();
    }
    return "";
  }

}
