/*
 * Opens the column lookup as a screen does and checks both directions. MacWebUtil.browseData, run
 * while a controller for menu stkConf is entered, adds a script that opens a dialog. The dialog
 * found from that script carries the table lookup page and its parameters. A result set on the
 * dialog and fired through the controller then reaches the screen's dialogCallback.
 */
package com.zaldator.erp.trdg.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The table and column lookups that the inventory and availability configurations open from their "..." buttons
 * (MacWebUtil.browseData of a lookup type): the screen's lookupParameter knows them as lookups from a button
 * (lookupAddon) and its dialogCallback takes the picked column from the dialog "lookup".
 */
public class ColumnLookupTest {

    /** A screen that keeps the lookups its dialogs answer. */
    static class Screen extends ViewBean {
        private static final long serialVersionUID = 1L;
        /**
         * Columns picked in lookup dialogs closed with OK, in arrival order; the test expects
         * exactly one.
         */
        final List<String> answered = new ArrayList<>();

        @Override
        public void dialogCallback(ViewActionEvent vae) {
            CawDialog dialog = (CawDialog) vae.getSource();
            // A cancelled lookup or a dialog of another name adds nothing.
            if ("lookup".equals(dialog.getDialogName()) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // The result is cast to JSONObject, as the test sets it below; a result of another
                // type would throw ClassCastException.
                answered.add(((JSONObject) dialog.getReturn().getResult()).getString("columnName"));
            }
        }
    }

    @Test
    public void columnLookupFromAButtonAnswersAsTheLookup() {
        FacesAssistant.resetOffRequest();
        Screen screen = new Screen();
        ViewController controller = ViewController.create(screen, Collections.singletonMap("menuCode", "stkConf"));
        controller.bind(screen);
        // enter returns the controller that was current before, and release restores it in the
        // finally block even if browseData throws.
        ViewController previous = controller.enter();
        try {
            MacWebUtil.browseData("columnList");
        } finally {
            ViewController.release(previous);
        }
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        // The last script is taken as the one browseData added.
        String script = scripts.get(scripts.size() - 1);
        // The text between its first '(' and last ')' is the JSON of the opened dialog, whose id
        // finds the dialog.
        JSONObject opened = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        CawDialog dialog = CawDialog.findDialog(opened.getString("id"));
        assertEquals("/view/dialog/tablelookup.faces", dialog.getUrl());
        assertEquals("columnList", dialog.getParams().get("lookupType"));
        assertEquals("lookupAddon", dialog.getParams().get("from"));

        JSONObject picked = new JSONObject();
        picked.put("tableName", "dnt");
        picked.put("columnName", "qty");
        dialog.setReturn(new DialogObject(DialogObject.DialogStatus.OK, picked));
        // The dialog's key routes the return to the bound screen's dialogCallback, which records
        // "qty".
        controller.fireDialogCallback(dialog.getKey());
        assertEquals(Collections.singletonList("qty"), screen.answered);
    }
}
