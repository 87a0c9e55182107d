/*
 * Runs ProjectBaseChecker's normalCheck on a project built in memory with a given id and date and
 * empty cost and price trees. It checks which budget changes and variation orders in the test
 * database lead to a refusal. The PjmBaseEJB bound under ce01_pjm/ProjectBaseEJB serves the
 * checker's project lookups.
 */
package com.zaldator.erp.pjm.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.pjm.ejb.eao.bean.PjmBaseEJB;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project may not be dated after its own budget changes and variation orders (mainpjchg / mainvo of its pjId); those
 * without a project (pjId 0) are no new project's own.
 */
public class ProjectDateCheckTest {

    private static final String DB = "erp_test_pj_date";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The project service is bound under ce01_pjm/ProjectBaseEJB for the checker's lookups.
        TestNaming.bind("ce01_pjm/ProjectBaseEJB", PjmBaseLocal.class, new PjmBaseEJB());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    private static List<CheckMsg> check(long id, String tDate) {
        SqlEntity project = new SqlEntity();
        project.setMainTableName("mainpj");
        // The main row comes from a select of literals: the given id, beId 1 and tDate cast to
        // datetime.
        project.setMainData(CawDs.getSqlResult("select " + id + " as id, 1 as beId, cast('" + tDate + "' as datetime) as tDate"));
        Map<String, SqlTable> trees = new HashMap<>();
        // hId -1 selects the trees' columns with no rows, so only the date rule has data to act
        // on.
        trees.put("costpj", CawDs.getSqlResult("select * from costpj where hId = -1"));
        trees.put("pricepj", CawDs.getSqlResult("select * from pricepj where hId = -1"));
        project.setSubDatas(trees);
        SeSaveParam param = new SeSaveParam("pjmf");
        param.setSqlEntity(project);
        return new ProjectBaseChecker().normalCheck(param);
    }

    @Test
    public void aProjectIsRefusedAfterItsOwnChangeNotAfterThoseWithoutAProject() throws Exception {
        // Change 1 and order 1 have no project (pjId 0) and change 2 belongs to project 5. All of
        // them are dated before 2026-12-10.
        CawDs.runUpdate("insert into mainpjchg (id, beId, pjId, code, tDate) values (1, 1, 0, 'W8CHX', '2026-11-21'), (2, 1, 5, 'W8CH5', '2026-11-20');"
                + " insert into mainvo (id, beId, pjId, code, tDate) values (1, 1, 0, 'W8VOX', '2026-11-22')");
        // A project with id 0 is not refused over the pjId-0 rows, although it is dated after
        // them.
        assertTrue(check(0, "2026-12-10").isEmpty());
        // Project 5 is refused once, for W8CH5 of 2026-11-20. The later pjId-0 rows of 21 and 22
        // November add no message.
        List<CheckMsg> refused = check(5, "2026-12-10");
        assertEquals(1, refused.size());
        assertEquals("Date earlier than: Pjchg W8CH5 is dated before this Project", refused.get(0).getInfo_desc());
    }
}
