/*
 * Walks the invoice-range dialog from opening to answer without a servlet request. A register
 * screen opens the dialog, a controller bound to the dialog's id checks and sets the ranges, OK
 * closes it, and fireDialogCallback hands the closed dialog to Register. validateValue only
 * reports whether a value would pass, so each accepted value is also written with setVariable
 * before OK.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.component.UICommand;
import javax.faces.component.UIInput;

/**
 * The invoice ranges that a receipt or payment loads its outstanding invoices in (acLoadInvoice, opened as
 * "loadArInvoice" by its page's button): a range whose end comes before its start is refused, and OK hands the
 * ranges back to the register that opened the dialog.
 */
public class LoadInvoiceDialogTest {

    /** The register's view: it keeps what the dialog answered. */
    static class Register extends ViewBean {
        private static final long serialVersionUID = 1L;
        final List<CawDialog> answers = new ArrayList<>();

        @Override
        public void dialogCallback(ViewActionEvent event) {
            answers.add((CawDialog) event.getSource());
        }
    }

    /**
     * The id names the field whose value the ValidateEvent checks.
     */
    private static UIInput input(String id) {
        UIInput input = new UIInput();
        input.setId(id);
        return input;
    }

    @Test
    public void rangesAreCheckedAndAnswerTheRegister() {
        FacesAssistant.resetOffRequest();
        Register register = new Register();
        ViewController screen = ViewController.create(register, Map.of("menuCode", "recReg"));
        screen.bind(register);
        ViewController previous = screen.enter();
        try {
            WebUtil.showDialog(new CawDialog("/view/erp/ac/dialog/loadInvoice.faces", "loadArInvoice"));
        } finally {
            ViewController.release(previous);
        }
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        String script = scripts.get(scripts.size() - 1);
        // The key is the id in the JSON argument of the last script that showDialog emitted.
        String key = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id");

        LoadInvoiceDialogBean dialog = new LoadInvoiceDialogBean();
        // Binding under dialogId ties the bean to the dialog opened above, whose answer later
        // reaches the register.
        ViewController ranges = ViewController.create(dialog, Collections.singletonMap("dialogId", key));
        ranges.bind(dialog);
        // The ranges start open: every invoice date up to today, any due date, any staff.
        assertEquals(DateLib.getCurDate(), ranges.getVariable("endDate"));
        assertEquals(0L, ranges.getVariable("sStaffId"));

        ranges.setVariable("startDate", DateLib.parseDate("2026-12-01"));
        // An end date one day before the start is refused, and one later in the same month is
        // accepted. Neither call stores the date, hence the setVariable that follows.
        assertFalse(ranges.validateValue(new ValidateEvent(input("endDate"), DateLib.parseDate("2026-11-30"))));
        assertTrue(ranges.validateValue(new ValidateEvent(input("endDate"), DateLib.parseDate("2026-12-31"))));
        ranges.setVariable("endDate", DateLib.parseDate("2026-12-31"));
        ranges.setVariable("eDueDate", DateLib.parseDate("2027-01-31"));
        // A due-date start one day after the due-date end is refused, so sDueDate keeps its
        // opening value.
        assertFalse(ranges.validateValue(new ValidateEvent(input("sDueDate"), DateLib.parseDate("2027-02-01"))));

        UICommand ok = new UICommand();
        ok.setId("btn_ok");
        ranges.actionPerformed(ok, "btn_ok");
        // OK closes the dialog but calls nothing on the register until the screen fires the
        // callback with the key.
        assertTrue(register.answers.isEmpty());
        screen.fireDialogCallback(key);
        assertEquals(1, register.answers.size());
        CawDialog answered = register.answers.get(0);
        assertEquals("loadArInvoice", answered.getDialogName());
        assertEquals(DialogObject.DialogStatus.OK, answered.getCloseStatus());
        Map<?, ?> result = (Map<?, ?>) answered.getReturn().getResult();
        assertEquals(DateLib.parseDate("2026-12-01"), result.get("startDate"));
        assertEquals(DateLib.parseDate("2027-01-31"), result.get("eDueDate"));
        // The open staff range, which is sStaffId 0 in the dialog, comes back as an empty code and
        // a null id.
        assertEquals("", result.get("sStaffCode"));
        assertNull(result.get("sStaffId"));
    }
}
