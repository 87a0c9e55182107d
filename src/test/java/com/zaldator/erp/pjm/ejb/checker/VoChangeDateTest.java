/*
 * Saves VO changes through CawEntityCurdAction under a copy of the vochg module that keeps only
 * ProjectBaseChecker from the registered checkers. setUp builds that copy and puts it in the
 * module cache; tearDown puts the registered module back before dropping the database. The project
 * service is bound with a tree read that takes rows straight from the tree table, and the SHO
 * search service is bound too. The test creates a change against order 3 at two dates. It expects
 * the earlier date to be refused and the same-day change to be saved with the order's project and
 * currency.
 */
package com.zaldator.erp.pjm.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.pjm.ejb.eao.bean.PjmBaseEJB;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.sho.ejb.eao.bean.SHOSearchEJB;
import com.zaldator.erp.sho.share.SHOStaticVar;
import com.zaldator.erp.sho.share.interfaces.local.SearchUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;

/**
 * A VO change (module vochg) saved with the checkers that module.xml gives it is refused when dated before its
 * variation order, and one dated on the order's day takes the order's project and currency (ProjectBaseChecker).
 */
public class VoChangeDateTest {

    private static final String DB = "erp_test_vochg_date";
    /**
     * The registered vochg module, kept so tearDown can put it back in the cache.
     */
    private static Module defined;
    /**
     * A new action for each test instance. It creates and updates entities under the cached
     * module.
     */
    private final CawEntityCurdAction action = new CawEntityCurdAction();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("ce01_pjm/ProjectBaseEJB", PjmBaseLocal.class, new PjmBaseEJB() {
            @Override
            public SqlTable getTreeWithOutAmtCalc(long pjId, TreeType type) {
                // The tree is read with a plain select of the tree type's table by hId.
                return CawDs.getSqlResult("select * from " + type.getTable() + " where hId = " + pjId);
            }
        });
        TestNaming.bind(SHOStaticVar.appName + "/SHOSearchEJB", SearchUtil.class, new SHOSearchEJB());
        defined = CawGlobal.getModule("vochg");
        // A new Module gets the registered name, app, main table and tables, so the save works on
        // the same tables.
        Module vochg = new Module();
        vochg.setName(defined.getName());
        vochg.setApp(defined.getApp());
        vochg.setMainTable(defined.getMainTable());
        vochg.getTable().putAll(defined.getTable());
        // of the checkers that module.xml registers, the project one
        vochg.getChecker().putAll(defined.getChecker());
        // Of the copied checkers, only the entry keyed by ProjectBaseChecker's class name remains.
        vochg.getChecker().keySet().retainAll(Collections.singleton(ProjectBaseChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "vochg", vochg);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Puts the registered module back in the cache before the database is dropped.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "vochg", defined);
        TestDatabase.drop(DB);
    }

    private SeSaveParam change(String tDate) throws Exception {
        SqlEntity entity = action.createEntity(new SeCreateParam("vochg")).getEntity();
        // The date is part of the code, so the two saves carry different codes.
        entity.getMainData().setValue(1, "code", "J7WN" + tDate);
        entity.getMainData().setValue(1, "beId", 1L);
        entity.getMainData().setValue(1, "voId", 3L);
        entity.getMainData().setValue(1, "tDate", DateLib.parseDate(tDate));
        SeSaveParam save = new SeSaveParam("vochg");
        save.setSqlEntity(entity);
        return save;
    }

    @Test
    public void aChangeDatedBeforeItsOrderIsRefusedOneOnItsDayTakesItsProject() throws Exception {
        // Project 5 is dated 2026-12-01. Order 3 of project 5 is dated 2026-12-21, with currency 1
        // and rate 1.
        CawDs.runUpdate("insert into mainpj (id, beId, code, curId, rate, tDate) values (5, 1, 'J7PJ', 1, 1, '2026-12-01');"
                + " insert into mainvo (id, beId, pjId, code, curId, rate, tDate) values (3, 1, 5, 'J7VO', 1, 1, '2026-12-21')");
        // 2026-12-12 is before the order's 2026-12-21, so the save is refused.
        CheckResult early = action.updateEntity(change("2026-12-12"));
        assertFalse(early.isPass());
        assertEquals("T date earlier than VO", early.getMsgs().get(0).getInfo_desc());

        CheckResult onItsDay = action.updateEntity(change("2026-12-21"));
        // On failure, the check's messages are shown as the assertion text.
        assertTrue(onItsDay.getShowInfos(), onItsDay.isPass());
        SqlTable saved = CawDs.getSqlResult("select pjId, curId from mainvochg where voId = 3");
        // A single row for order 3, so the refused change was not saved. Its pjId 5 and curId 1
        // come from the order, not from the change as built.
        assertEquals(1, saved.size());
        assertEquals(5, saved.getLong(1, "pjId"));
        assertEquals(1, saved.getLong(1, "curId"));
    }
}
