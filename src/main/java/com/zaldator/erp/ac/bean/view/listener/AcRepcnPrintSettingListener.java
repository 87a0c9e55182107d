/*
 * Responds to the lifecycle and UI events of the print-setting view for the report named by
 * "acRepcn". Every handler does nothing unless the controller variable "providerModule" equals
 * "prtacrepcn". The settings are kept on the AcRepcnJrDto held in the controller variable
 * "reportDto". prepareData can clear the title and set today's date, then recomputes the formula
 * dates. Picking a record in "acRepcn" copies its titles and column type from the matching
 * acmainrepcn row. Lookups on acRepcn only offer rows whose coaSetId matches a befile row of the
 * current beId.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.ac.share.data.ireport.acrepcn.AcRepcnJrDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.List;

import javax.faces.component.UIComponent;

public class AcRepcnPrintSettingListener implements ModuleViewListener {

    /**
     * Set by controllerInitialized, which must run before any other method, since each one reads
     * controller variables through this field.
     */
    ViewController controller;

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = controller;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // A new record is reset (empty title, today's period date), while read and refresh keep
        // the values already stored in the report DTO.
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
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        // The same guard opens every handler: the listener only acts when providerModule is
        // exactly "prtacrepcn".
        if (MacUtil.isIn(providerModule, new String[]{"prtacrepcn"})) {
            if ("acRepcn".equals(event.getStSearch())) {
                long beId = ConvertLib.toLong(getBeId());
                // Adds a raw SQL exists condition with beId concatenated as a number. For example,
                // beId 12 keeps only acRepcn rows whose coaSetId also appears on a befile row with
                // beId 12.
                appendConds.add(ErpQueryUtil.simpleCond("exists (select null from befile as b where b.coaSetId = #acRepcn#.coaSetId and b.beId = " + beId + ")"));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String id = component.getId();
        String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        if (MacUtil.isIn(providerModule, new String[]{"prtacrepcn"})) {
            if (MacUtil.isIn(id, new String[]{"printsetting_provider"})) {
                // Switching the provider resets the settings as if the record were new.
                prepareData(true);
            } else if(id.equals("acRepcn")) {
                // Only the report type "acRepcn" maps to a source table. Any other type gives an
                // empty name, so the selection changes nothing.
                String tableName = getReportDto().getReportType().equals("acRepcn") ? "acmainrepcn" : "";
                if (!tableName.isEmpty()) {
                    SqlTable acmainrepcn = ErpQueryUtil.searchDataByCond(tableName,
                                                                         "id = " + ConvertLib.toLong(vce.getNewValue()));
                    if (acmainrepcn != null && acmainrepcn.size() > 0) {
                        // Titles are read from the first row through MacUtil.getI18nValueStr,
                        // while columnType is copied as a raw string.
                        getReportDto().setReportTitle(MacUtil.getI18nValueStr(acmainrepcn, tableName, 1, "repName"));
                        getReportDto().setLeftTitle(MacUtil.getI18nValueStr(acmainrepcn, tableName, 1, "leftName"));
                        getReportDto().setRightTitle(MacUtil.getI18nValueStr(acmainrepcn, tableName, 1, "rightName"));
                        getReportDto().setColumnType(acmainrepcn.getValueStr(1, "columnType"));
                        // Re-renders these components so the copied titles show without a full
                        // page refresh.
                        WebUtil.update("repTitle", "rightNo");
                    }
                }
            } else if (MacUtil.isIn(id, new String[]{"formatCombo"})) {
                // A format value of zero or below, such as no format chosen, resets title and
                // date. A positive id keeps them and only recomputes the formula dates.
                if (ConvertLib.toLong(vce.getNewValue()) <= 0) {
                    prepareData(true);
                } else {
                    prepareData(false);
                }
            } else if (MacUtil.isIn(id, new String[]{"prtRowNo"})) {
                WebUtil.update("leftNo", "rightNo");
            } else if (MacUtil.isIn(id, new String[]{"periodType"})) {
                WebUtil.update( "datePanel", "periodQuarter");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        if (MacUtil.isIn(providerModule, new String[]{"prtacrepcn"})) {
            if ("periodDateFunc".equals(command)) {
                // Flips the flag and redraws the two date inputs whose display depends on it.
                getReportDto().setShowPeriodDate(!getReportDto().isShowPeriodDate());
                WebUtil.update("yearDate", "monthDate");
            } else if ("periodDateFormula".equals(command)) {
                // The intersection cast makes the lambda serializable so it can be kept with the
                // dialog state. Only an OK close stores the edited formula; any other close leaves
                // it unchanged.
                FormulaUtil.openEditor(getReportDto().getPeriodDateFor(), (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        getReportDto().setPeriodDateFor(ConvertLib.toString(d.getReturn().getResult()));
                        WebUtil.update("yearDate", "monthDate");
                    }
                });
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        if (MacUtil.isIn(providerModule, new String[]{"prtacrepcn"})) {
            // After the record-reading dialog closes, the settings are refreshed without clearing
            // the title or date.
            if (dialog.getDialogName().equals("readRecordAction")) {
                prepareData(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void prepareData(boolean updateData) {
        String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
        if (MacUtil.isIn(providerModule, new String[]{"prtacrepcn"})) {
            long beId = getBeId();
            if (updateData) {
                getReportDto().setReportTitle("");
                getReportDto().setPeriodDate(DateLib.getCurDate());
            }
            if (getModule().equals("prtacrepcn")) {
                AcRepcnJrDto jrDto = getReportDto();
                FinanceUtil.resetAcRepcnFormulaDate(beId, jrDto);
                jrDto.setShowPeriodDate(true);
                WebUtil.setRendered(false, "periodMonthDateFunc", "periodYearDateFunc");
                WebUtil.update("periodMonthDate", "periodYearDate");
            }
        }
    }

    private AcRepcnJrDto getReportDto() {
        return (AcRepcnJrDto) controller.getVariable("reportDto");
    }

    private long getBeId() {
        // A beId of 0 on the report DTO counts as unset and falls back to the ViewData beId. For
        // example, DTO 0 and ViewData 5 give 5. If both are 0, or no ViewData is present, the
        // result is 0.
        long beId = ((ReportBaseDto) controller.getVariable("reportDto")).getBeId();

        Object viewDate = controller.getVariable("com.zaldator.web.viewData");
        if (viewDate != null && viewDate instanceof ViewData && beId == 0) {
            beId = ((ViewData) viewDate).getBeId();
        }
        return beId;
    }

    public String getModule() {
        // Controllers that are not a FrameController yield "", which makes prepareData skip its
        // date recomputation.
        if (controller instanceof FrameController) {
            return ((FrameController) controller).getModule();
        }
        return "";
    }
}
