/*
 * Reads the texts of message codes through wsGetMessInfo, which takes a semicolon-separated list
 * of codes and answers a JSON SqlTable with one row for each code. A code with a row in mymess
 * gets its stored text. A code without one still gets a row, with id 0.
 */
package com.zaldator.core.ejb.bean.general.mess;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.TestResponses;

import com.alibaba.fastjson.JSON;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The texts of codes at mess/getMessInfo, read as the settings screens read them (FrozenConfBean). */
public class MessRestTest {

    private static final String DB = "erp_test_fwrest";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // Only the first of the two codes asked for has a row in mymess.
        CawDs.runUpdate("insert into mymess (code, en) values ('ce01_core.frozenType_01', 'Sales closed')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void codesComeAsRowsOfTheirTexts() {
        Response res = new MessEJB().wsGetMessInfo("ce01_core.frozenType_01;ce01_core.frozenType_02");

        assertEquals(200, res.getStatus());
        SqlTable messConfig = JSON.parseObject((String) res.getEntity(), SqlTable.class);
        // Both codes come back, in the order they were asked for.
        assertEquals(2, messConfig.size());
        assertEquals("ce01_core.frozenType_01", messConfig.getString(1, "code"));
        assertEquals("Sales closed", messConfig.getString(1, "en"));
        // frozenType_02 has no mymess row, so it comes back as a new row whose id is 0.
        assertEquals(0, messConfig.getLong(2, "id"));
        // a screen writes its own language column into a new row
        messConfig.setValue(messConfig.addRow(), "zh-TW", "x");
    }
}
