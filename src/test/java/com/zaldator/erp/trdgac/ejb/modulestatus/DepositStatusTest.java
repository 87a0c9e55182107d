/*
 * Seeds one purchase order and one sales order with deposits, plus payment and receipt registers
 * whose deposit rows point at them, some voided through expired 1. The first test asks
 * PODepositStatus and SODepositStatus whether a given status applies. The second installs a
 * one-status configuration in ErpXmlCache and CawCache and runs ModuleStatusEJB.manualUpdate
 * twice, first with a trigger refusing every update to mainpo and then without it. Its finally
 * block restores both caches.
 */
package com.zaldator.erp.trdgac.ejb.modulestatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.core.ejb.eao.bean.ModuleStatusEJB;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An order's deposit status counts the deposit rows of the payments and receipts not voided: purchase order 1 (deposit
 * 20) has 8 paid by voided payment 1 and 12 by payment 2; sales order 1 (deposit 30) only 30 received by voided receipt 1.
 * The status update screen's manual update (ModuleStatusEJB) gives the order the status it stored.
 */
public class DepositStatusTest {

    private static final String DB = "erp_test_depositstatus";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into mainpo (id, beId, code, deposit) values (1, 1, 'PO1', 20);"
                + " insert into mainpayreg (id, beId, code, expired) values (1, 1, 'PY1', 1), (2, 1, 'PY2', 0);"
                + " insert into payregt (hId, beId, settleType, sTranType, sTranId, amt) values"
                + " (1, 1, 'deposit', 'po', 1, 8), (2, 1, 'deposit', 'po', 1, 12);"
                + " insert into mainso (id, beId, code, deposit) values (1, 1, 'SO1', 30);"
                + " insert into mainrecreg (id, beId, code, expired) values (1, 1, 'RC1', 1);"
                + " insert into recregt (hId, beId, settleType, sTranType, sTranId, amt) values (1, 1, 'deposit', 'oldso', 1, 30)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void voidedPaymentsAndReceiptsCountNoDeposit() {
        PODepositStatus po = new PODepositStatus();
        // Only payment 2's 12 of the deposit of 20 counts, so the order is not fully paid but
        // partially paid.
        assertFalse(po.manualUpdate(1, "po", 1, "depositStatus", "fullyPaid", "po,payReg", ""));
        assertTrue(po.manualUpdate(1, "po", 1, "depositStatus", "partiallyPaid", "po,payReg", ""));
        SODepositStatus so = new SODepositStatus();
        // The only receipt, for 30, is voided, so nothing counts: not yet received holds and fully
        // received does not.
        assertTrue(so.manualUpdate(1, "oldso", 1, "depositStatus", "notYetReceived", "oldso,recReg", ""));
        assertFalse(so.manualUpdate(1, "oldso", 1, "depositStatus", "fullyReceived", "oldso,recReg", ""));
    }

    @Test
    public void aManualUpdateTheDatabaseRefusesKeepsTheStatusTheOrderHolds() throws Exception {
        // configuration 1 of the order's deposit status: partly paid is status 3
        ModuleStatusOptionStatus partly = new ModuleStatusOptionStatus();
        partly.setStatusName("partiallyPaid");
        partly.setRefModules("po,payReg");
        partly.setHelper(PODepositStatus.class);
        ModuleStatusOptionField field = new ModuleStatusOptionField();
        field.setFieldName("depositStatus");
        field.addStatus(partly);
        ModuleStatus status = new ModuleStatus();
        status.setName("po");
        status.addField(field);
        // Keeps whatever the cache held for po, possibly null, so the finally block can put it
        // back or remove the entry.
        Object defined = ErpXmlCache.getInstance().getCacheObject("erp_moduleStatus", "po");
        ErpXmlCache.getInstance().putCache("erp_moduleStatus", "po", status);
        SqlTable conf = new SqlTable();
        for (String column : new String[] {"fieldStatus", "moduleFilter", "statusOption"}) {
            conf.addField(new SqlTableField(column, String.class));
        }
        conf.addField(new SqlTableField("enabled", Boolean.class));
        conf.addField(new SqlTableField("statusId", Long.class));
        conf.setValue(conf.addRow(), "fieldStatus", "partiallyPaid");
        conf.setValue(1, "enabled", true);
        conf.setValue(1, "statusId", 3L);
        // The status configuration under key 1 is a list whose second table holds the enabled
        // partiallyPaid row mapping to status id 3, after an empty first table.
        CawCache.putObject("erp_moduleStatusConf", 1L, List.of(new SqlTable(), conf));

        try {
            // Every update of mainpo raises SQLSTATE 45000, so the status write fails and
            // manualUpdate is expected to return 0 rather than 3.
            CawDs.runUpdate("create trigger mainpo_refused before update on mainpo for each row signal sqlstate '45000'");
            assertEquals(0, new ModuleStatusEJB().manualUpdate(1, "po", 1, "depositStatus", 0, 1));
            CawDs.runUpdate("drop trigger mainpo_refused");
            // Without the trigger the same call returns 3, partly paid, and the column holds 3
            // afterwards.
            assertEquals(3, new ModuleStatusEJB().manualUpdate(1, "po", 1, "depositStatus", 0, 1));
            assertEquals(3, CawDs.getSqlResult("select depositStatus from mainpo where id = 1").getLong(1, "depositStatus"));
        } finally {
            CawCache.remove("erp_moduleStatusConf", 1L);
            // A null earlier value means po had no entry, so the entry is removed rather than set
            // to null.
            if (defined == null) {
                ErpXmlCache.getInstance().removeCacheObject("erp_moduleStatus", "po");
            } else {
                ErpXmlCache.getInstance().putCache("erp_moduleStatus", "po", defined);
            }
        }
    }
}
