/*
 * Replaces the cached route module with a copy that keeps its name, app, main table and tables but
 * only its ModuleChecker entry. The test saves a route with three lines N, S and E through
 * CawEntityCurdAction, reloads it by the returned id and checks that itemNo runs 1 to 3 in entry
 * order. tearDown puts the original definition back into the module cache before dropping the
 * database.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A route (module route of ce01_vehd) saved with two lines: ModuleChecker numbers its lines in
 * their order, as it does for the ce01_core modules, so that the delivery schedule reads the
 * route's order (VdsEJB's routeItemNo).
 */
public class ModuleCheckerItemNoTest {

    private static final String DB = "erp_test_itemno";
    /**
     * The original definition read in setUp, kept so tearDown can restore it.
     */
    private static Module defined;
    /**
     * An instance field, created again for each test instance JUnit builds.
     */
    private final CawEntityCurdAction action = new CawEntityCurdAction();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the route module as the program defines it, checked here by its ModuleChecker alone
        defined = CawGlobal.getModule("route");
        Module route = new Module();
        route.setName(defined.getName());
        route.setApp(defined.getApp());
        route.setMainTable(defined.getMainTable());
        // putAll copies the map's entries, so the copy and the original share the same table
        // objects.
        route.getTable().putAll(defined.getTable());
        // Only the ModuleChecker entry is carried over, so no other checker of the module runs on
        // save.
        route.getChecker().put(ModuleChecker.class.getName(), defined.getChecker().get(ModuleChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "route", route);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Restores the original so later test classes see the full route module.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "route", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void routeLinesAreNumberedInTheirOrder() {
        SqlEntity entity = action.createEntity(new SeCreateParam("route")).getEntity();
        entity.getMainData().setValue(1, "code", "R1");
        SqlTable routet = entity.getData("routet");
        for (String code : new String[] {"N", "S", "E"}) {
            routet.setValue(routet.addRow(), "code", code);
        }
        SeSaveParam save = new SeSaveParam("route");
        save.setSqlEntity(entity);
        // updateEntity runs the remaining checker and saves; isPass reports whether the save went
        // through.
        CheckResult saved = action.updateEntity(save);
        assertTrue(saved.isPass());

        SeReadParam read = new SeReadParam("route");
        // The reload uses the id the save returned, so the lines come back from the database, not
        // from the entity built above.
        read.setEntityId(saved.getEntityId());
        routet = action.loadEntity(read).getEntity().getData("routet");
        assertEquals(3, routet.size());
        for (int row = 1; row <= 3; row++) {
            // Each line's itemNo equals its position, and row 3 being E confirms the order matches
            // entry order.
            assertEquals(row, routet.getInteger(row, "itemNo"));
        }
        assertEquals("E", routet.getString(3, "code"));
    }
}
