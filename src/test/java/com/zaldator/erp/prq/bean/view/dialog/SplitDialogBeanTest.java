/*
 * Opens the dialog from a frame controller with a quantity of 10, then builds the dialog's bean
 * through ViewController.create keyed by the dialog's key, so the bean reads the params the opener
 * passed. The split field is checked through controller.validateValue, and confirm is pressed
 * through actionPerformed. The opener then fires the dialog's callback by key, which hands the
 * close status and object to the test.
 */
package com.zaldator.erp.prq.bean.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.component.UICommand;
import javax.faces.component.UIInput;

/**
 * The split of a line of the requisition generation (prqSplitDialog, opened by PrqGenBean's splitBtn): the dialog
 * takes the line's quantity, refuses a split that would leave nothing or is negative, and answers the opener with
 * the split quantity.
 */
public class SplitDialogBeanTest {

    @Before
    public void setUp() {
        // Resets request state so controllers can be created outside a faces request.
        FacesAssistant.resetOffRequest();
    }

    @Test
    public void splitQuantityIsCheckedAndReachesTheOpener() {
        ViewController opener = new FrameController("prqGen");
        List<Object> answers = new ArrayList<>();
        CawDialog dialog = new CawDialog("/view/erp/prq/dialog/splitMrp.faces", "splitMrp");
        dialog.addParam("beId", 1L);
        dialog.addParam("qty", 10d);
        dialog.addParam("moduleName", "prqPr");
        // Records status and close object as one string, so a single assertion checks both once
        // the opener fires the callback.
        dialog.setCallback(closed -> answers.add(closed.getCloseStatus() + " " + closed.getCloseObject()));
        // The dialog opens with the opener as current controller; release in finally restores the
        // previous one even if open throws.
        ViewController previous = opener.enter();
        try {
            dialog.open(opener);
        } finally {
            ViewController.release(previous);
        }

        SplitDialogBean bean = new SplitDialogBean();
        ViewController controller = ViewController.create(bean, Collections.singletonMap("dialogId", dialog.getKey()));
        controller.bind(bean);
        assertEquals(10d, bean.getQty(), 0);

        UIInput splitQty = new UIInput();
        splitQty.setId("splitQty");
        // 10 equals the whole quantity and would leave nothing, -1 is negative, and 3 leaves 7 on
        // the line.
        assertFalse(controller.validateValue(new ValidateEvent(splitQty, 10d)));
        assertFalse(controller.validateValue(new ValidateEvent(splitQty, -1d)));
        assertTrue(controller.validateValue(new ValidateEvent(splitQty, 3d)));

        bean.setSplitQty(3d);
        UICommand confirm = new UICommand();
        confirm.setId("confirm");
        // Closes the dialog with OK and the split quantity set just above as its close object.
        controller.actionPerformed(confirm, "confirm");
        assertEquals(DialogObject.DialogStatus.OK, dialog.getCloseStatus());
        // The opener fires the callback by the dialog's key, which passes the closed dialog to the
        // lambda and adds "OK 3.0".
        opener.fireDialogCallback(dialog.getKey());
        assertEquals(List.of("OK 3.0"), answers);
    }
}
