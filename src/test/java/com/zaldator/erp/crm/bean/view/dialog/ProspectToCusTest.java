/*
 * Drives the prospectToCus dialog without a browser. The prospect screen opens the dialog with a
 * new prospect entity and an empty JSON object, and the dialog id is read from the script that
 * showDialog emits. A ProspectToCus controller created under that id then receives a set change, a
 * value lookup, a field change and confirm. Confirm is expected to write the chosen set and its
 * attribute fields into the same JSON object the screen passed in.
 */
package com.zaldator.erp.crm.bean.view.dialog;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.entity.AttTypeField;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.LookupAction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.component.UICommand;
import javax.faces.component.UIInput;
import javax.faces.event.ValueChangeEvent;

/**
 * A prospect copied to a customer (the prospectToCus dialog) with a customer set whose types the prospect's table
 * lacks: the set gives their fields, a value field's lookup lists the values of its type, and confirm hands the set
 * and the value picked to the copy.
 */
public class ProspectToCusTest {

    private static final String DB = "erp_test_prospect_to_cus";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty("caw.ws.root", "http://127.0.0.1:1/erp/rfws");
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        // The instance initializer sets the inherited search and curdEAO fields itself before the
        // object is bound.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // Type 1 (K7KNOT) has values 1 and 3, and type 2 (K7HUE) has value 2. Set 1, for module
        // cus, lists type 1 and then type 2 by priority.
        CawDs.runUpdate("insert into atttype (id, code, colType) values (1, 'K7KNOT', 'lookup'), (2, 'K7HUE', 'lookup');"
                + " insert into attvalue (id, attTypeId, code) values (1, 1, 'K7BOWL'), (2, 2, 'K7RED'), (3, 1, 'K7HITCH');"
                + " insert into attset (id, appModule, code) values (1, 'cus', 'K7SETK');"
                + " insert into attsett (id, hId, itemNo, attTypeId, priority) values (1, 1, 1, 1, 1), (2, 1, 2, 2, 2)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aSetOfTypesOfCustomersOnlyTakesTheirValues() throws Exception {
        FacesAssistant.resetOffRequest();
        ViewBean prospectScreen = new ViewBean();
        ViewController screen = ViewController.create(prospectScreen, Map.of("menuCode", "prospect"));
        screen.bind(prospectScreen);
        SqlEntity prospect = new SqlEntityEAO().newEntity(new SeCreateParam("prospect"));
        prospect.getMainData().setValue(1, "curId", 4L);
        JSONObject paramObject = new JSONObject();
        // enter makes the prospect screen current while the dialog is shown and returns the
        // controller that was current before. That controller is restored in finally even if
        // showing fails.
        ViewController previous = screen.enter();
        try {
            CawDialog opened = new CawDialog("/view/erp/crm/dialog/prospectToCus", "prospectToCus");
            opened.addParam("entity", prospect);
            opened.addParam("paramObject", paramObject);
            WebUtil.showDialog(opened);
        } finally {
            ViewController.release(previous);
        }
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        // The last script added is the dialog's. The JSON between its first "(" and its last ")"
        // is parsed for the id.
        String script = scripts.get(scripts.size() - 1);
        String key = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id");

        ProspectToCus bean = new ProspectToCus();
        // Creating the controller with that id as dialogId ties it to the entity and paramObject
        // given when the dialog was opened.
        ViewController dialog = ViewController.create(bean, Collections.singletonMap("dialogId", key));
        dialog.bind(bean);
        dialog.setVariable("cusCode", "K7CUS");
        UIInput set = new UIInput();
        set.setId("prospect_toCusAttSetId");
        // Choosing set 1 in prospect_toCusAttSetId gives one field per type of the set, each named
        // udfAT plus the type's code.
        dialog.valueChange(new com.zaldator.web.ValueChangeEvent(new ValueChangeEvent(set, null, 1L)));

        StParameter param = new StParameter();
        param.setStSearch("attValue_udfATK7KNOT");
        // The dialog conditions param in place, so the search that follows returns only K7KNOT's
        // values. K7BOWL and K7HITCH come back, and K7RED, which belongs to K7HUE, does not.
        dialog.lookupParameter(new LookupDecorateEvent("udfAttField_value",
                new LookupAction("attValue_udfATK7KNOT", "udfAttField_value", "value", 1, param), param));
        SqlTable offered = new SearchEJB().searchData(param).getResultTable();
        assertEquals("K7BOWL,K7HITCH", String.join(",", offered.getStringArray("code")));

        // the pick in the knot field's lookup ("...") names its field
        UIInput knot = new UIInput();
        knot.setId("udfAttField_udfATK7KNOT");
        // Value 3 (K7HITCH) is picked in the field named after the knot type.
        dialog.valueChange(new com.zaldator.web.ValueChangeEvent(new ValueChangeEvent(knot, null, 3L)));
        UICommand confirm = new UICommand();
        confirm.setId("confirm");
        dialog.actionPerformed(confirm, "confirm");
        // Confirm fills paramObject. attSetValue is set 1, and the first entry of
        // attTypeFieldsList is the knot field, the first of the set, holding value 3.
        assertEquals(1L, paramObject.get("attSetValue"));
        AttTypeField knotField = ((List<AttTypeField>) paramObject.get("attTypeFieldsList")).get(0);
        assertEquals("udfATK7KNOT", knotField.getFieldName());
        assertEquals(3L, knotField.getFieldValue());
    }
}
