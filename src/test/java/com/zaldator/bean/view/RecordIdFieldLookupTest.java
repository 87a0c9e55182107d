package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.lookup.LookupField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.naming.Context;

/**
 * Fields that hold another record's id, which the code reads as that record, are lookups of that record: the portal
 * user's customer, vendor and roles, the project file's default unit and flow type, the requisition's department,
 * document type and virtual department, the delivery schedule's staff, the location's entity and the external
 * voucher's currency and line account take a typed code as its record's id.
 */
public class RecordIdFieldLookupTest {

    private static final String DB = "erp_test_record_id_field";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        CawDs.runUpdate("insert into cus (id, code, `desc`) values (2, 'C2', 'Customer two');"
                + " insert into ven (id, code, `desc`) values (2, 'V2', 'Vendor two');"
                + " insert into role (id, code, `desc`) values (2, 'R2', 'Role two');"
                + " insert into unit (id, code) values (2, 'U2');"
                + " insert into flowtype (id, code, `desc`) values (2, 'F2', 'Flow two');"
                + " insert into doctype (id, code, `desc`) values (2, 'D2', 'Type two');"
                + " insert into virdept (id, code, `desc`) values (2, 'VD2', 'Virtual two');"
                + " insert into staff (id, code, `desc`) values (2, 'S2', 'Staff two');"
                + " insert into cur (id, code, `desc`) values (2, 'USD', 'US dollar');"
                + " insert into chacc (id, code, `desc`) values (2, 'A2', 'Account two');"
                + " insert into dept (id, code, `desc`, beDept) values (1, 'E1', 'One', 1), (2, 'E2', 'Two', 1)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aTypedCodeIsItsRecordsId() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ModuleBean bean = new ModuleBean();
        ModuleController screen = (ModuleController) ViewController.create(bean, Map.of("menuCode", "unit", "beId", "1"));
        screen.bind(bean);
        String[][] fields = { { "user", "cusrnpCustomer", "C2" }, { "user", "cusrnpRoleId", "R2" },
                { "user", "venrnpVendor", "V2" }, { "user", "venrnpRoleId", "R2" }, { "pjmfile", "defUnitId", "U2" },
                { "pjmfile", "defFlowTypeId", "F2" }, { "prqmainpr", "cnDeptId", "E2" }, { "prqmainpr", "doctypeId", "D2" },
                { "prqmainpr", "virDeptId", "VD2" }, { "mainvds", "staffId", "S2" }, { "loc", "beId", "E2" },
                { "extmaint", "curId", "USD" }, { "extt", "accId", "A2" } };
        ViewController previous = screen.enter();
        try {
            for (String[] column : fields) {
                LookupField field = new LookupField();
                field.setId(column[0] + "_" + column[1]);
                field.setLookupType(ScreenView.lookupType(column[0], column[1]));
                field.getAttributes().put("cawType", Long.class);
                assertEquals(column[1], 2L, new ScreenView.FieldConverter().getAsObject(null, field, column[2]));
            }
        } finally {
            ViewController.release(previous);
        }
    }
}
