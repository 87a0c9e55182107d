/*
 * Prints one journal voucher through printPdf, which takes the DTO as JSON text plus its class
 * name, then checks the JSON answer and the PDF on disk. The class setup creates the database,
 * calls TestResponses.install, points the PDF folder at target/print, inserts voucher 42 and sets
 * user 7. The teardown clears the user and drops the database.
 */
package com.zaldator.ireport.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.ac.share.data.ireport.jl.JlJrDto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collections;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A journal voucher printed at jrPrint/printPdf, sent and read as MacPrintUtil sends and reads it. */
public class JrPrintRestTest {

    /**
     * PrintSettingRestTest uses the same database name, and each class creates and drops it in its
     * own class setup and teardown.
     */
    private static final String DB = "erp_test_fwrest";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
        CawDs.runUpdate("insert into dept (id, code, `desc`) values (1, 'HQ', 'Zenith Trading Ltd');"
                + " insert into maint (id, code, beId, tDate) values (42, 'JV-0042', 1, '2024-06-01')");
        // the user of the session whose cookie the call carries
        UserDto user = new UserDto();
        user.setUid(7L);
        CawContext.setUser(user);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawContext.clearUser();
        TestDatabase.drop(DB);
    }

    @Test
    public void voucherPrintsToTheFileTheAnswerNames() {
        JlJrDto dto = new JlJrDto();
        dto.setReportCode("Jl");
        dto.setBeId(1L);
        dto.addIdSet("main", Collections.singleton(42L));

        // The DTO is sent as a JSON string together with JlJrDto's class name, the form printPdf
        // takes.
        Response res = new CawJrPrintEJB().printPdf(JSON.toJSONString(dto), JlJrDto.class.getName(), "jl", true);

        assertEquals(200, res.getStatus());
        // The entity is JSON text listing the printed files and their folder.
        JSONObject answer = JSONObject.parseObject((String) res.getEntity());
        JSONObject file = answer.getJSONArray("fileNames").getJSONObject(0);
        assertEquals("JV-0042", file.getString("fileName"));
        // Each file entry also carries the id of the record it printed, here voucher 42.
        assertEquals(42L, file.getLongValue("id"));
        assertTrue(new File(System.getProperty("caw.path.jboss"), "ir/reportPdf/" + answer.getString("fileDir") + "/JV-0042.pdf").isFile());
        // the log is skipped as asked
        assertEquals(0, CawDs.getSqlResult("select id from printinfo").size());
    }
}
