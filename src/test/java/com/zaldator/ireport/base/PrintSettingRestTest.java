/*
 * Calls PrintSettingEJB's web methods directly and reads each Response body as text, converting it
 * with ConvertLib or parsing it as a SqlTable. The class setup creates the database and inserts
 * one printcountsetting row: entity 1, menu so, provider SoProvider, direct print on, setting 5.
 * It also sets user 7. Every expected value follows from that one row or from its absence.
 */
package com.zaldator.ireport.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.util.TestResponses;

import com.alibaba.fastjson.JSON;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The print settings at printSetting/..., answered as MacPrintUtil and MacModuleReportBean read
 * them: direct print and the default setting of a screen's documents, and a user's own default.
 */
public class PrintSettingRestTest {

    /**
     * JrPrintRestTest uses the same name, and each class creates and drops the database itself.
     */
    private static final String DB = "erp_test_fwrest";
    private final PrintSettingEJB ejb = new PrintSettingEJB();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        CawDs.runUpdate("insert into printcountsetting (beId, menuCode, module, provider, directPrint, printSetting)"
                + " values (1, 'so', 'so', 'SoProvider', 1, 5)");
        UserDto user = new UserDto();
        user.setUid(7L);
        CawContext.setUser(user);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawContext.clearUser();
        TestDatabase.drop(DB);
    }

    /**
     * Every call passes through here, so any status other than 200 fails the test before the body
     * is read.
     */
    private static String body(javax.ws.rs.core.Response res) {
        assertEquals(200, res.getStatus());
        return (String) res.getEntity();
    }

    @Test
    public void screenSettingsSayDirectPrintAndTheDefault() {
        assertTrue(ConvertLib.toBoolean(body(ejb.wsIsDirectPrint(1, "so", "SoProvider"))));
        // Entity 2 has no settings row, so the answer reads as false.
        assertFalse(ConvertLib.toBoolean(body(ejb.wsIsDirectPrint(2, "so", "SoProvider"))));
        assertEquals(5, (long) ConvertLib.toLong(body(ejb.wsLoadGlobalDefaultFormat(1, "so", "SoProvider"))));
        // Menu po has no row, so the default setting comes back as 0.
        assertEquals(0, (long) ConvertLib.toLong(body(ejb.wsLoadGlobalDefaultFormat(1, "po", "SoProvider"))));
    }

    @Test
    public void userDefaultIsLoadedChangedAndSavedBack() {
        // Even with no saved user default, the answer holds a row 1 with settingId 0.
        SqlTable table = JSON.parseObject(body(ejb.wsLoadUserDefFormat(1, "so", "prtso")), SqlTable.class);
        assertEquals(0, table.getLong(1, "settingId"));

        table.setLong(1, "settingId", 9);
        body(ejb.wsSaveUserDefFormat(JSON.toJSONString(table)));
        table = JSON.parseObject(body(ejb.wsLoadUserDefFormat(1, "so", "prtso")), SqlTable.class);
        // The reloaded row carries uid 7, the user set in CawContext, as well as the saved
        // settingId.
        assertEquals(9, table.getLong(1, "settingId"));
        assertEquals(7, table.getLong(1, "uid"));

        table.setLong(1, "settingId", 0);
        body(ejb.wsSaveUserDefFormat(JSON.toJSONString(table)));
        // Saving settingId 0 leaves the row in place with that value, so the count finds exactly
        // one such row.
        assertEquals(1, CawDs.getSqlResult("select id from userdefprint where settingId = 0").size());
    }
}
