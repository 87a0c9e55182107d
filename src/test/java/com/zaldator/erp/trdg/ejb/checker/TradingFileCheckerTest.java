/*
 * Tests TradingFileChecker.checkData against a database that already holds a tradingfile row for
 * business entity 1. Setup binds a MacSearchEJB under the name ce01_core/MacSearchEJB, so lookups
 * by that name reach it, and then inserts the row. The test builds a new trading file for the same
 * entity and expects the refusal for an existing record.
 */
package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trading settings check (TradingFileChecker.checkData): a business entity has one trading
 * settings record, so a new one for an entity that has it already is refused.
 */
public class TradingFileCheckerTest {

    private static final String DB = "erp_test_tradingfile";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The anonymous subclass's instance initializer sets the bean's curdEAO to a new
        // SqlTableCurdEAO before the bean is bound.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // The insert comes after the binding, and it is the one existing record the new file must
        // collide with.
        CawDs.runUpdate("insert into tradingfile (beId) values (1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aSecondTradingFileOfAnEntityIsRefused() throws Exception {
        // The file is created through the entity action so it has the module's tables, and only
        // beId is set, to the entity that already has a record.
        SqlEntity file = new CawEntityCurdAction().createEntity(new SeCreateParam("tradingFile")).getEntity();
        file.getMainData().setValue(1, "beId", 1L);
        SeSaveParam param = new SeSaveParam("tradingFile");
        param.setSqlEntity(file);
        CheckMsg msg = new TradingFileChecker().checkData(param);
        assertNotNull(msg);
        // The message's id is compared with the error id of DATATRAN_EXISTALREADY, not with its
        // message key.
        assertEquals(CawError.DATATRAN_EXISTALREADY.getErrorId(), msg.getId());
    }
}
