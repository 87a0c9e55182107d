/*
 * Prints a report on a chosen record. initialized sets the report code, provider and DTO class,
 * then stores a fresh AcRepcnJrDto as the "reportDto" variable, which the form fills and the print
 * path reads. The four print commands check that a record is chosen and that at least one amount
 * option is ticked. They then pick a report code and pass the DTO to MacPrintUtil.printPdf.
 * lookupParameter limits the print-format lookup to formats of this provider.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.acrepcn.AcRepcnJrDto;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.view.MacModuleReportBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.util.HashSet;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acReportCnPrinting")
@ViewScoped
public class AcRepcnPrintingBean extends MacModuleReportBean {

	private static final long serialVersionUID = 4445698598714771512L;

	@Override
	public void initialized() {
		reportCode = "@ac_acrepcn_sql";
		provider = "com.zaldator.erp.ac.ireport.provider.acrepcn.AcRepcnProvider";
		reportDtoName = "com.zaldator.erp.ac.share.data.ireport.acrepcn.AcRepcnJrDto";
		super.initialized();

		AcRepcnJrDto reportDto = new AcRepcnJrDto();
		setVariable("reportDto", reportDto);

		controller.setVariable("providerCode", "@ac_acrepcn_sql");
		controller.setVariable("providerModule", getModule());
		super.afterInitialized();
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		// Restricts the print-format choices to layouts whose jrxml provider equals this bean's
		// provider string.
		if (compId.equals("printFormat")) {
			param.getAppendConds().add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		// The base handler runs first for every command; only the four print commands continue
		// here.
		if (isIn(command, "print", "printAsExcel", "printAsHtml", "printAsRtf")) {
			// An id of 0 means no record was chosen, which triggers the empty-input message.
			if (getReportDto().getAcRepcnId() != 0) {
				if(noChkFormulaType(getReportDto())){
					WebUtil.showMessage(CawGlobal.getMess("ce01_ac.chkAtLeastOneAmt"));
					return;
				}
				
				Set<Long> ids = new HashSet<Long>();
				ids.add(getReportDto().getAcRepcnId());
				AcRepcnJrDto AcRepcnJrDto1 = getReportDto();
				AcRepcnJrDto1.setBeId(getBeId());
				// Shadows the field. A "double" column type switches to the acrepcn2 code, and a
				// format id above 0 overrides both with that format's code.
				String reportCode = "@ac_acrepcn_sql";
				if(AcRepcnJrDto1.getColumnType().equals("double")){
					reportCode = "@ac_acrepcn2_sql";
				}
				long formatId = ConvertLib.toLong(getVariable("formatId"));
				if(formatId > 0){
					reportCode=StLookupLib.getDto("printFormat",formatId).getCode();
				}
				MacPrintUtil.printPdf(provider, reportCode, AcRepcnJrDto1, getViewBeanDelegate(),
						ids, MacPrintUtil.getAction(command));

			} else {
				WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("ce01_core.reportCode"));
			}
		}
	}

	private AcRepcnJrDto getReportDto() {
		return (AcRepcnJrDto) getVariable("reportDto");
	}

	/**
	 * Returns the beId field inherited from the base class, which setBeId also writes.
	 */
	@Override
	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}
	
	/**
	 * True when none of the eight balance options is ticked, and in that case printing is refused.
	 */
	private boolean noChkFormulaType(AcRepcnJrDto jrDto){
		return !jrDto.isYtd()
		&& !jrDto.isLytd()
		&& !jrDto.isCloseBal()
		&& !jrDto.isOpenBal()
		&& !jrDto.isOpenYBal()
		&& !jrDto.isOpenLYBal()
		&& !jrDto.isThisPeriodBal()
		&& !jrDto.isLastPeriodBal();
	}
}
