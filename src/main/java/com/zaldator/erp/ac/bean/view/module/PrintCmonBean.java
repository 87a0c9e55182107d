/*
 * Runs the cmon report page: initialized sets the report code, provider and report dto class
 * before the parent setup, then stores a fresh dto and the provider module, and only then calls
 * afterInitialized. Print commands stamp the current business entity on the dto and pass it to
 * printPdf, with the output action taken from the command.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.share.data.ireport.cmon.CmonJrDto;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.view.MacModuleReportBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.HashSet;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPrintCmon")
@ViewScoped
public class PrintCmonBean extends MacModuleReportBean {
    private static final long serialVersionUID = -1084074649837182449L;

    @Override
    protected void initialized() {
        // These must be set before super.initialized, which runs after them and may read them.
        reportCode = "@ac_cmon_sql";
        provider = "com.zaldator.erp.ac.ireport.provider.cmon.CmonProvider";
        reportDtoName = "com.zaldator.erp.ac.share.data.ireport.cmon.CmonJrDto";

        super.initialized();

        setVariable("reportDto", new CmonJrDto());
        setVariable("providerModule", getModule());

        super.afterInitialized();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        if (compId.equals("printFormat")) {
            // The print format lookup shows only layouts belonging to this bean's provider.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // The four print commands share one path; MacPrintUtil.getAction maps each command to its
        // output action, and the id set holds only 0.
        if (isIn(command, new String[]{"print", "printAsExcel", "printAsHtml", "printAsRtf"})) {
            Set<Long> ids = new HashSet<>();
            ids.add(0L);

            CmonJrDto reportDto = (CmonJrDto)controller.getVariable("reportDto");
            reportDto.setBeId(getBeId());
            MacPrintUtil.printPdf(
                    provider,
                    getReportCode(),
                    reportDto,
                    getViewBeanDelegate(),
                    ids,
                    MacPrintUtil.getAction(command)
            );
        }
    }
}
