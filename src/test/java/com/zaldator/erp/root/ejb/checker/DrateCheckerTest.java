package com.zaldator.erp.root.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.root.ejb.datafix.DrateDataFix;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An exchange rate of US dollars (2) to Hong Kong dollars (1) saved as the exchange-rate screen saves it (module drate,
 * checked by its DrateChecker) is the rate that documents and revaluations find on its dates (get_rate over v_curt).
 * The start's data fix (DrateDataFix) leaves a currency pair one rate, under its right code.
 */
public class DrateCheckerTest {

    private static final String DB = "erp_test_drate";
    private static Module defined;
    private final CawEntityCurdAction action = new CawEntityCurdAction();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        defined = CawGlobal.getModule("drate");
        Module drate = new Module();
        drate.setName(defined.getName());
        drate.setApp(defined.getApp());
        drate.setMainTable(defined.getMainTable());
        drate.getTable().putAll(defined.getTable());
        drate.getChecker().put(DrateChecker.class.getName(), defined.getChecker().get(DrateChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "drate", drate);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.putObject(CawGlobal.MODULE_CACHE, "drate", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void aSavedRateIsFoundOnItsDatesOpeningAtItsAverage() throws Exception {
        SqlEntity entity = action.createEntity(new SeCreateParam("drate")).getEntity();
        entity.getMainData().setValue(1, "code", "USD(HKD)");
        entity.getMainData().setValue(1, "curId", 2L);
        entity.getMainData().setValue(1, "domCurId", 1L);
        SqlTable curt = entity.getData("curt");
        // January as the screen adds it (opening rate 1, DrateListener): the rate opens at its average
        int rec = curt.addRow();
        curt.setValue(rec, "startDate", DateLib.parseDate("2024-01-01"));
        curt.setValue(rec, "openRate", 1);
        curt.setValue(rec, "avgRate", 7.75);
        curt.setValue(rec, "closeRate", 7.9);
        SeSaveParam save = new SeSaveParam("drate");
        save.setSqlEntity(entity);
        assertTrue(action.updateEntity(save).isPass());

        SqlTable march = CawDs.getSqlResult("call get_rate(1, 2, 1, '2024-03-31')");
        assertEquals(1, march.size());
        assertEquals(7.75, march.getDouble(1, "openRate"), 1e-9);
        assertEquals(7.9, march.getDouble(1, "closeRate"), 1e-9);
        assertEquals(0, CawDs.getSqlResult("call get_rate(1, 2, 1, '2023-12-31')").size());
        // trdg_rate (the price and PO amount checkers) reads it through the drate (curt.hId), not a currency's id,
        // for business entity 1, whose domestic currency is HKD
        CawDs.runUpdate("insert into befile (id, beId, domCurId) values (1, 1, 1)");
        SqlTable rates = CawDs.getSqlResult("select trdg_rate(1, 2, '2024-03-31') usd, trdg_rate(1, 2, '2023-12-31') early, trdg_rate(1, 1, '2024-03-31') hkd");
        assertEquals(7.75, rates.getDouble(1, "usd"), 1e-9);
        assertEquals(1, rates.getDouble(1, "early"), 1e-9);
        assertEquals(1, rates.getDouble(1, "hkd"), 1e-9);
    }

    @Test
    public void theDataFixKeepsOneRateOfAPairWhoseRatesAllHaveAWrongCode() throws Exception {
        CawDs.runUpdate("insert into cur (id, code) values (3, 'EUR'), (4, 'GBP');"
                + " insert into drate (id, code, curId, domCurId) values (11, 'EUR-GBP', 3, 4), (12, 'EURGBP', 3, 4)");
        new DrateDataFix().run();
        SqlTable rates = CawDs.getSqlResult("select id, code from drate where curId = 3 and domCurId = 4");
        assertEquals(1, rates.size());
        assertEquals("EUR(GBP)", rates.getString(1, "code"));
    }
}
