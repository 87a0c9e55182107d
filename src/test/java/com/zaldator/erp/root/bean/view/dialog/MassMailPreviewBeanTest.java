/*
 * Drives MassMailPreviewBean's previewRecords against a stub mass mail service bound by name. The
 * stub's preview answers two email rows for records 5 and 6, and its previewRecords answers one
 * file name per row it receives, plus a folder name. The bean is bound to a preview dialog
 * carrying a one-row massmail parameter, both rows are ticked, and the test reads the folder from
 * the script the bean adds and looks that folder up in the session.
 */
package com.zaldator.erp.root.bean.view.dialog;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.root.ejb.eao.bean.MassMailEJB;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.config.CawDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/** The mass mail preview's Preview: the viewer (PrintFileServlet) finds the folder of the printed records in the session. */
public class MassMailPreviewBeanTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void thePreviewedFilesAreKeptInTheSessionForTheViewer() {
        FacesAssistant.resetOffRequest();
        SqlTable emails = new SqlTable();
        for (String field : new String[]{"tranId", "receiverId", "sendUserId"}) {
            emails.addField(new SqlTableField(field, Long.class));
        }
        for (String field : new String[]{"receiverType", "receiverEmail", "sendResult"}) {
            emails.addField(new SqlTableField(field, String.class));
        }
        // Records 5 and 6 become rows 1 and 2, each with an email receiver.
        for (long tranId = 5; tranId <= 6; tranId++) {
            int row = emails.addRow();
            emails.setValue(row, "tranId", tranId);
            emails.setValue(row, "receiverType", "email");
            emails.setValue(row, "receiverEmail", "ann@example.test");
        }
        // the mass mail service, answering the files of the ticked records as the print service writes them
        TestNaming.bind("ce01_root/MassMailEJB", MassMailLocal.class, new MassMailEJB() {
            @Override
            public CheckMsg preview(SqlTable massmail) {
                CheckMsg msg = new CheckMsg();
                // The email rows go back as JSON; the preview table ticked below has a row for
                // each of them.
                msg.setJsonStr(JSON.toJSONString(emails));
                return msg;
            }

            @Override
            public CheckMsg previewRecords(SqlTable massmail, SqlTable emailTable) {
                JSONArray fileNames = new JSONArray();
                // Iterating a SqlTable yields row numbers, so the names end in 1 and 2 while each
                // id is that row's tranId.
                for (int row : emailTable) {
                    fileNames.add(new JSONObject().fluentPut("fileName", "T2PJ" + row).fluentPut("id", emailTable.getLong(row, "tranId")));
                }
                JSONObject result = new JSONObject();
                result.put("jsObject", new JSONObject().fluentPut("fileDir", "a1b2c3").fluentPut("fileNames", fileNames));
                // reportDto is itself a JSON string, nested as a string value.
                result.put("reportDto", "{\"langCode\":\"en\"}");
                CheckMsg msg = new CheckMsg();
                // Unlike the answer of preview, this one is marked as passed.
                msg.setPass(true);
                msg.setJsonStr(result.toJSONString());
                return msg;
            }
        });
        SqlTable massmail = new SqlTable();
        massmail.addField(new SqlTableField("from", Long.class));
        massmail.addField(new SqlTableField("provider", String.class));
        massmail.addRow();
        CawDialog dialog = new CawDialog("/view/erp/root/dialog/massMailPreview.faces", "massMailPreview");
        dialog.addParam("massmail", massmail);
        MassMailPreviewBean bean = new MassMailPreviewBean();
        new DialogController(dialog).bind(bean);
        // Ticking selTran on both rows sends both records to previewRecords.
        bean.getPreviewTable().setValue(1, "selTran", true);
        bean.getPreviewTable().setValue(2, "selTran", true);

        bean.previewRecords();

        // The script's JSON argument carries fileDir, the key under which the session holds the
        // file map.
        String script = FacesAssistant.getCurrentInstance().getScripts().get(0);
        String fileDir = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("fileDir");
        // Each record id maps to the stub's file name with ".pdf" added: record 5 to the name
        // built from row 1, record 6 to the one from row 2.
        assertEquals("{5=T2PJ1.pdf, 6=T2PJ2.pdf}", String.valueOf((Map<?, ?>) FacesUtil.getSessionMap().get(fileDir)));
    }
}
