package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.ac.share.data.ireport.cmon.CmonJrDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValidateEvent;

import org.junit.Test;

import java.util.Date;
import java.util.Map;

import javax.faces.component.UIInput;

/**
 * The customer statement (menu acPrintCmon, module prtcmon) runs AcPrintSettingListener, which prepares the screen as
 * it opens: its dates are typed, which the print keeps (FinanceUtil.resetCMonFormulaDate), a typed start after the
 * typed end is refused, and the debtors are picked in the lookup of the debtor type.
 */
public class PrintCmonScreenTest {

    @Test
    public void typedDatesReachThePrint() {
        FacesAssistant.resetOffRequest();
        ViewBean bean = new ViewBean();
        FrameController controller = (FrameController) ViewController.create(bean,
                Map.of("menuCode", "acPrintCmon", "beId", "1"));
        CmonJrDto dto = new CmonJrDto();
        // as PrintCmonBean sets them
        controller.setVariable("reportDto", dto);
        controller.setVariable("providerModule", controller.getModule());
        controller.bind(bean);

        Date asAt = DateLib.parseDate("2026-03-31");
        dto.seteDate(asAt);
        FinanceUtil.resetCMonFormulaDate(dto);
        assertEquals(asAt, dto.geteDate());

        dto.setRepType("activity");
        UIInput start = new UIInput();
        start.setId("sdateDate");
        assertFalse(controller.validateValue(new ValidateEvent(start, DateLib.parseDate("2026-04-01"))));
        assertNotNull(controller.getVariable("debtorLookupType"));
    }
}
