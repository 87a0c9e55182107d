/*
 * Loads the lock-date definitions from lockDate.xml, then runs the configuration bean's private
 * createLockDate step twice by reflection and checks the frozentype rows and one message row. It
 * expects three rows after two runs, so a repeated start must not add the types again. The test
 * database is created at the start of the test and dropped once all tests have run.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.server.LockDateProcessor;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Test;

/** The start writes the frozen types of lockDate.xml into frozentype, with their messages. */
public class ErpConfigurationLockDateTest {

    private static final String DB = "erp_test_settings";

    @AfterClass
    public static void tearDown() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement stmt = conn.createStatement()) {
            // The connection URL names no schema, so the test database can be dropped from it.
            stmt.execute("drop database if exists " + DB);
        }
    }

    @Test
    public void startWritesTheFrozenTypesOnce() throws Exception {
        TestDatabase.create(DB);
        // The processor runs first so the definitions are in place when createLockDate runs; null
        // is passed as its first argument.
        new LockDateProcessor().process(null,
                ConfigUtil.readDocuments(getClass().getClassLoader(), "/META-INF/lockDate.xml"));
        // the step of initErpConfig that reads the chkDate cache
        Method createLockDate = ErpConfigurationEJB.class.getDeclaredMethod("createLockDate");
        // createLockDate is private, so it must be made accessible before invoke.
        createLockDate.setAccessible(true);
        createLockDate.invoke(new ErpConfigurationEJB());
        createLockDate.invoke(new ErpConfigurationEJB());

        SqlTable types = CawDs.getSqlResult("select code, `desc`, updType from frozentype order by code");
        assertEquals(3, types.size());
        // Row numbers start at 1 and follow the order by code, so row 2 holds the second code.
        assertEquals("upStkCost", types.getValueStr(2, "updType"));
        assertEquals("Lock date ac", types.getValueStr(3, "desc"));
        SqlTable mess = CawDs.getSqlResult("select en from mymess where code = 'ce01_core.frozenType_03'");
        assertEquals("Lock date ac", mess.getValueStr(1, "en"));
    }
}
