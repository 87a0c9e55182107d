package com.zaldator.erp.core.bean.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryUtil;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Remark templates picked into a document's remark field (the dialog remso_payTerm of the pTerm lookup). */
public class RemarkTemplateTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_remark");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_remark");
    }

    private static JSONObject template(long id, String desc) {
        // a record of the lookup, which gives the description in the user's language (desc__lang) too
        JSONObject record = new JSONObject();
        record.put("id", id);
        record.put("code", "PT" + id);
        record.put("desc", desc);
        record.put("desc__lang", desc);
        return record;
    }

    @Test
    public void eachPickedTemplateIsAddedOnceToTheField() {
        FacesAssistant.resetOffRequest();
        SqlTable remso = new SqlEntityEAO().newEntity(new SeCreateParam("oldso")).getData("remso");
        MacBeanUtil.loadRemark(remso, "remso_payTerm", template(1, "30 days"));
        assertEquals("30 days", remso.getString(1, "payTerm"));
        JSONArray two = new JSONArray();
        two.add(template(1, "30 days"));
        two.add(template(2, "cash"));
        MacBeanUtil.loadRemark(remso, "remso_payTerm", two);
        assertEquals("30 days30 days<br>cash<br>", remso.getString(1, "payTerm"));
    }

    @Test
    public void aTemplateIsAddedOnceWithTwoLanguagesOnAndAsAMultiFlowDefault() {
        FacesAssistant.resetOffRequest();
        SqlTable remso = new SqlEntityEAO().newEntity(new SeCreateParam("oldso")).getData("remso");
        // a second language in which data columns hold texts; the pay term column holds one text
        MessLib.getMessInfo().getLangs().put("fr", new MyMessLang(2, "fr", "Français", true));
        try {
            MacBeanUtil.loadRemark(remso, "remso_payTerm", template(1, "30 days"));
        } finally {
            MessLib.getMessInfo().getLangs().remove("fr");
        }
        assertEquals("30 days", remso.getString(1, "payTerm"));
        // a flow's remark default, looked up by its id, into the pay term of the document it makes
        MultiFactoryUtil.loadRemark(1L, remso, "remso_payTerm", template(2, "cash"), 1);
        assertEquals("30 dayscash", remso.getString(1, "payTerm"));
    }
}
