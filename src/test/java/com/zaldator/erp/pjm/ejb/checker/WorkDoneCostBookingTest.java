/*
 * Builds a throwaway database, loads the module definitions once per JVM, and binds a project base
 * service whose tree read is a plain select on the tree's table. Each test inserts a two-level
 * cost tree and a transaction with its lines. It wraps the transaction's main row in an SqlEntity,
 * passes that through a SeSaveParam named by the module code, and calls a checker's
 * genAllPjCptForTran on a fresh connection. It then reads back the allpjcost rows for that
 * transaction. Both tests share the database, so they use distinct project, node and header ids.
 */
package com.zaldator.erp.pjm.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.pjm.ejb.eao.bean.PjmBaseEJB;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.server.PjmModuleProcessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;

/**
 * A saved work done (wdap) books each line's work done, its project's and its variation orders' (ttlwd), into the
 * project's costs (allpjcost) at the line's node of the cost tree and at each node above it, as pjmModule.xml names
 * the line table and its amount; a budget change books its tree's lines, each node once.
 */
public class WorkDoneCostBookingTest {

    private static final String DB = "erp_test_wd_cost";

    /**
     * Set only when this class loaded the module definitions itself, so tearDown removes the cache
     * entries this class added and leaves alone any another test class loaded.
     */
    private static boolean read;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the shipped pjmModule.xml, as the start reads it (once a JVM: a module read again is refused)
        read = PjmUtil.getPjModuleDto("wdap") == null;
        if (read) {
            new PjmModuleProcessor().process(null, ConfigUtil.readDocuments(PjmModuleProcessor.class.getClassLoader(), "/META-INF/pjmModule.xml"));
        }
        // a project's own booking, there before the first booking's empty table is taken
        CawDs.runUpdate("insert into allpjcost (tranType, tranId, pjId, costpjId, amt) values ('pjmf', 9, 9, 9, 900)");
        // The checker's tree lookup becomes a select on the tree type's table filtered by hId =
        // pjId, so it returns exactly the costpj rows each test inserted, with no further
        // processing.
        TestNaming.bind("ce01_pjm/ProjectBaseEJB", PjmBaseLocal.class, new PjmBaseEJB() {
            @Override
            public SqlTable getTreeWithOutAmtCalc(long pjId, TreeType type) {
                return CawDs.getSqlResult("select * from " + type.getTable() + " where hId = " + pjId);
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
        // The four module entries leave the pjm_pjmModule cache only when this class put them
        // there, so getPjModuleDto returns null again and a later class in the same JVM reads the
        // file itself.
        if (read) {
            CawCache.remove("pjm_pjmModule", "wdap");
            CawCache.remove("pjm_pjmModule", "wdar");
            CawCache.remove("pjm_pjmModule", "pjchg");
            CawCache.remove("pjm_pjmModule", "vo");
        }
    }

    @Test
    public void aWorkDonesLineIsBookedAtItsNodeAndTheNodesAbove() throws Exception {
        // Node 2 (Labour) sits at level 2 under node 1; the single costwd line points at node 2
        // with ttlwd 300 = wd 250 + vowd 50, the amount expected at both nodes.
        CawDs.runUpdate("insert into costpj (id, hId, treeId, parentId, level, bDesc) values (1, 1, 1, 0, 1, 'PJ1'), (2, 1, 2, 1, 2, 'Labour');"
                + " insert into mainwdap (id, beId, pjId, curId, rate, tDate) values (1, 1, 1, 1, 1, '2026-11-01');"
                + " insert into costwd (hId, pjId, costpjId, tDate, wd, vowd, ttlwd) values (1, 1, 2, '2026-11-30', 250, 50, 300)");
        SqlEntity workDone = new SqlEntity();
        workDone.setMainTableName("mainwdap");
        workDone.setMainData(CawDs.getSqlResult("select * from mainwdap where id = 1"));
        SeSaveParam param = new SeSaveParam("wdap");
        param.setSqlEntity(workDone);
        try (Connection conn = CawDs.getConnection()) {
            // A non-null return from the checker fails the test.
            assertNull(new PjmTranChecker().genAllPjCptForTran(param, conn));
        }
        // Filtering on this transaction's type and id keeps the pre-seeded pjmf row (tranId 9) out
        // of the count; ordering by costpjId puts node 1 in row 1 and node 2 in row 2.
        SqlTable cost = CawDs.getSqlResult("select costpjId, pjId, amt, tranFtTable from allpjcost where tranType = 'wdap' and tranId = 1 order by costpjId");
        assertEquals(2, cost.size());
        // SqlTable rows start at 1, which here equals the expected costpjId.
        for (int row = 1; row <= 2; row++) {
            assertEquals(row, cost.getLong(row, "costpjId"));
            assertEquals(1, cost.getLong(row, "pjId"));
            // The line's node and its parent both carry the full ttlwd of 300, not wd alone.
            assertEquals(300, cost.getDouble(row, "amt"), 0);
            // tranFtTable records which line table the amount came from.
            assertEquals("costwd", cost.getString(row, "tranFtTable"));
        }
    }

    @Test
    public void aBudgetChangesLinesAreBookedOnceAtTheirNodes() throws Exception {
        // Project 2's tree has node 3 on top and node 4 beneath; the change has one line per node,
        // 55 each, so booking each node once gives two rows of 55 rather than node 3 also taking
        // node 4's amount.
        CawDs.runUpdate("insert into costpj (id, hId, treeId, parentId, level, bDesc) values (3, 2, 1, 0, 1, 'PJ2'), (4, 2, 2, 1, 2, 'Bolts');"
                + " insert into mainpjchg (id, beId, pjId, curId, rate, tDate) values (1, 1, 2, 1, 1, '2026-11-01');"
                + " insert into costpjchg (hId, costpjId, amt) values (1, 3, 55), (1, 4, 55)");
        SqlEntity change = new SqlEntity();
        change.setMainTableName("mainpjchg");
        change.setMainData(CawDs.getSqlResult("select * from mainpjchg where id = 1"));
        SeSaveParam param = new SeSaveParam("pjchg");
        param.setSqlEntity(change);
        try (Connection conn = CawDs.getConnection()) {
            // The budget change goes through ProjectBaseChecker rather than PjmTranChecker, with
            // the same call and the same null expectation.
            assertNull(new ProjectBaseChecker().genAllPjCptForTran(param, conn));
        }
        SqlTable cost = CawDs.getSqlResult("select costpjId, pjId, amt from allpjcost where tranType = 'pjchg' and tranId = 1 order by costpjId");
        assertEquals(2, cost.size());
        for (int row = 1; row <= 2; row++) {
            // Row 1 is node 3 and row 2 node 4, hence row + 2.
            assertEquals(row + 2, cost.getLong(row, "costpjId"));
            assertEquals(2, cost.getLong(row, "pjId"));
            assertEquals(55, cost.getDouble(row, "amt"), 0);
        }
    }
}
