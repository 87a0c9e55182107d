/*
 * Drives the i18n field setting listener against a local HTTP server that answers the translation
 * existence path with true, reached through the web service root that setUp points at it. The test
 * builds its own module controller, bean rows, edit table model and grid, so the listener sees a
 * two-field consistency group for table pro. It unticks one field, reads the dialog the listener
 * queued as a script, and answers yes. It then unticks every row through a select-all change and
 * answers no. The server and root property must exist before any listener call, and the controller
 * is entered and released around the calls.
 */
package com.zaldator.erp.core.bean.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.i18n.I18nFieldSettingBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.WsFactory;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Switching off a field of a consistency group whose translations exist asks first; the answer switches the group. */
public class I18nFieldSettingListenerTest {

    /**
     * Shared by setUp and tearDown: created and started once for the class, stopped after all
     * tests.
     */
    private static HttpServer restRoot;

    @BeforeClass
    public static void setUp() throws Exception {
        // every column has translations
        restRoot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path, whatever its method or body, gets status 200 and the body
        // true; passing the exact byte count to sendResponseHeaders makes it a fixed-length
        // response rather than chunked.
        restRoot.createContext("/erp/rfws/i18nFieldSetting/checkI18nExist", exchange -> {
            byte[] body = "true".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        restRoot.start();
        // Port 0 let the system pick a free port, so the root can only be built after create, from
        // the port the server actually bound.
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + restRoot.getAddress().getPort() + "/erp/rfws");
    }

    @AfterClass
    public static void tearDown() {
        // stop(0) closes at once without waiting for open exchanges; the property is cleared so
        // later tests do not resolve services against a stopped server.
        restRoot.stop(0);
        System.clearProperty(WsFactory.ROOT_SETTING);
    }

    @Test
    public void switchingOffTranslatedFieldsAsksAndTheAnswerSwitchesTheirGroup() {
        FacesAssistant.resetOffRequest();
        // The param map comes from the global module registry and outlives this test, so the group
        // key added here is removed again in finally.
        Map<String, String> param = CawGlobal.getModule("i18nFieldSetting").getParam();
        param.put("i18nField_consist_pro", "pro.desc;pro.bDesc;");
        ModuleController controller = new ModuleController("i18nFieldSetting");
        I18nFieldSettingListener listener = new I18nFieldSettingListener();
        // The controller and bean are set directly on the listener's fields before any event
        // reaches it.
        listener.controller = controller;
        listener.sourceBean = new I18nFieldSettingBean();
        SqlTable rows = listener.sourceBean.getShowTable();
        for (String column : new String[] {"desc", "bDesc"}) {
            // Row 1 becomes pro.desc and row 2 pro.bDesc; both start enabled and in the enabled
            // set, so the group starts fully on.
            int rec = rows.addRow();
            rows.setValue(rec, "tableName", "pro");
            rows.setValue(rec, "colName", column);
            rows.setValue(rec, "colKey", "pro." + column);
            rows.setValue(rec, "enabled", true);
            listener.sourceBean.getEnabledColumns().add("pro." + column);
        }
        // The model is stored under showTable, the same name the grid carries as id and table
        // name, which ties the grid's events to these rows.
        EditTableModel model = new EditTableModel("showTable", controller);
        model.setTable(rows);
        controller.getTableModels().put("showTable", model);
        EditTable grid = new EditTable();
        grid.setId("showTable");
        grid.setTableName("showTable");
        // enter returns the controller that was current before, handed back to release in finally.
        ViewController previous = controller.enter();
        try {
            // the user unticks pro.desc
            rows.setValue(1, "enabled", false);
            // The grid names the changed cell (row id of row 1, column enabled) and the event
            // carries old value true and new value false.
            grid.setCellRowid(model.getRowId(1));
            grid.setCellColumnName("enabled");
            grid.setActionCommand("enabled");
            listener.valueChange(new ValueChangeEvent(new javax.faces.event.ValueChangeEvent(grid, true, false)));
            // Row 2 stays on: the group is not switched until the dialog is answered.
            assertTrue(rows.getBoolean(2, "enabled"));
            List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
            // The last queued script holds a JSON object between its first '(' and last ')'; its
            // id field finds the registered dialog.
            String script = scripts.get(scripts.size() - 1);
            CawDialog dialog = CawDialog.findDialog(
                    JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id"));
            assertEquals("i18nExistField", dialog.getDialogName());

            // Answering YES switches the whole group: row 2 turns off and both keys leave the
            // enabled set, leaving it empty.
            dialog.setReturn(new DialogObject(DialogObject.DialogStatus.YES, null));
            listener.dialogCallback(new ViewActionEvent(dialog, null, dialog.getDialogName()));
            assertFalse(rows.getBoolean(2, "enabled"));
            assertTrue(listener.sourceBean.getEnabledColumns().isEmpty());

            // the user unticks the whole table: asked again, and no keeps the fields on
            rows.setValue(1, "enabled", true);
            rows.setValue(2, "enabled", false);
            listener.new ActionListener().afterAction(new TableAction(TableAction.ActionType.selectAllChange, grid));
            rows.setValue(1, "enabled", false);
            rows.setValue(2, "enabled", false);
            // Counting scripts before the second call shows that it queues exactly one new dialog.
            int shown = scripts.size();
            listener.new ActionListener().afterAction(new TableAction(TableAction.ActionType.selectAllChange, grid));
            assertEquals(shown + 1, scripts.size());
            script = scripts.get(scripts.size() - 1);
            dialog = CawDialog.findDialog(
                    JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id"));
            // Answering NO puts both rows back on, although the user had unticked both.
            dialog.setReturn(new DialogObject(DialogObject.DialogStatus.NO, null));
            listener.dialogCallback(new ViewActionEvent(dialog, null, dialog.getDialogName()));
            assertTrue(rows.getBoolean(1, "enabled"));
            assertTrue(rows.getBoolean(2, "enabled"));
        } finally {
            // Restores the earlier controller even if an assertion fails, and drops the group key
            // from the shared param map.
            ViewController.release(previous);
            param.remove("i18nField_consist_pro");
        }
    }
}
