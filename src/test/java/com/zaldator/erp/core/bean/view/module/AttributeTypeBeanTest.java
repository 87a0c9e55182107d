package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.PageRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.naming.Context;

/**
 * The attribute type screen (coreAttType): a type with a required module line keeps its column type and sizes, whose
 * fields it makes read-only (a read-only field takes no posted value); a type with no such line leaves them editable.
 */
public class AttributeTypeBeanTest {

    private static final String DB = "erp_test_att_type";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        CawDs.runUpdate("insert into atttype (id, code, colType, numPoint, numDecimal) values (1, 'WEIGHT', 'number', 8, 2),"
                + " (2, 'NOTE', 'string', 0, 0); insert into atttypet (id, hId, itemNo, appModule, required)"
                + " values (1, 1, 1, 'pro', 1), (2, 2, 1, 'pro', 0)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    /** Whether the column type's field is read-only once the screen has the type of this id. */
    private static Object colTypeReadonly(long id) {
        FacesAssistant.resetOffRequest();
        AttributeTypeBean bean = new AttributeTypeBean();
        ViewController controller = ViewController.create(bean, Map.of("menuCode", "attType", "beId", "1"));
        controller.bind(bean);
        bean.getMainData().setValue(1, "id", id);
        UIInput colType = new UIInput();
        colType.setId("atttype_colType");
        colType.setRendererType(null);
        // the request of the page that shows the column type's field
        PageRequest.open(colType);
        ViewController previous = controller.enter();
        try {
            bean.afterRefresh(new ModuleAction(ModuleAction.ActionType.refresh, null));
        } finally {
            ViewController.release(previous);
            FacesContext.getCurrentInstance().release();
        }
        return colType.getAttributes().get("readonly");
    }

    @Test
    public void aRequiredTypeKeepsItsColumnType() {
        assertEquals(true, colTypeReadonly(1));
        assertEquals(false, colTypeReadonly(2));
    }
}
