/*
 * Backs a print page for the cusbp report. On setup it names the report code, the provider class
 * and the DTO class, then stores a fresh DTO and a formatId of 0 as view variables. On any print
 * command it puts the current beId into that DTO, picks the format code from the chosen jrxml
 * record or falls back to the default code, and passes everything to MacPrintUtil.printPdf.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.view.MacModuleReportBean;
import com.zaldator.erp.core.share.data.ireport.cusbp.CusBpJrDto;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.util.HashSet;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "corePrintCusBp")
@ViewScoped
public class PrintCusBpBean extends MacModuleReportBean {

  private static final long serialVersionUID = -3560572461570960186L;

  @Override
  protected void initialized() {
    // These are assigned before super.initialized() runs, and afterInitialized is called only once
    // the view variables are stored.
    reportCode = "@core_cusbp_sql";
    provider = "com.zaldator.erp.core.ireport.provider.cusbp.CusBpProvider";
    reportDtoName = "com.zaldator.erp.core.share.data.ireport.cusbp.CusBpJrDto";

    super.initialized();
    CusBpJrDto reportDto = new CusBpJrDto();
    setVariable("reportDto", reportDto);
    // A formatId of 0 means no format chosen, so actionPerformed keeps the default code.
    setVariable("formatId", 0L);

    super.afterInitialized();
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();

    if (compId.equals("printFormat")) {
      // Limits the format lookup to jrxml records whose provider column equals this bean's
      // provider class name.
      param.getAppendConds().add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
    }
  }

  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    boolean result = super.validateValue(ve);

    return result;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);

    UIComponent component = vce.getComponent();
    if (component.getId().equals("beList")) {
      // A change to beList re-renders the fpCriteria component.
      WebUtil.update(new String[] {"fpCriteria"});
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    String command = vae.getActionCommand();
    // The four commands differ only in the output action that MacPrintUtil.getAction derives from
    // the command.
    if (this.isIn(command, "print", "printAsExcel", "printAsHtml", "printAsRtf")) {

      // prepare report data
      CusBpJrDto reportDto = (CusBpJrDto) getVariable("reportDto");
      reportDto.setBeId(getBeId());

      // The id set passed to printPdf holds only 0L.
      Set<Long> ids = new HashSet<>();
      ids.add(0L);

      String formatCode = "@core_cusbp_sql";
      // A positive formatId is resolved to its jrxml row, and that row's code replaces the
      // default. If no row is found, the default stays.
      if (ConvertLib.toLong(getVariable("formatId")) > 0) {
        SqlTable jrxml = ErpQueryUtil.searchDataByCond("jrxml", "id = " + ConvertLib.toLong(getVariable("formatId")));
        if (jrxml != null && jrxml.size() > 0) {
          formatCode = jrxml.getValueStr(1, "code");
        }
      }

      MacPrintUtil.printPdf(provider, formatCode, reportDto,
          getViewBeanDelegate(), ids, MacPrintUtil.getAction(command));
    }
  }

  @Override
  public long getBeId() {

    return beId;
  }

  @Override
  public void setBeId(long beId) {
    this.beId = beId;
  }

}
