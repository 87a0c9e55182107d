/*
 * Checks, on a throwaway database, that the start-up step copies a default VAT formula into the
 * per-business-entity formula cache for a department saved through SqlEntityEAO. The test saves a
 * department and takes its id. It then caches one default formula under vat_vatConfigDefFormula,
 * runs VatInitialized.contextInitialized, and reads the entity's formula map back from
 * vat_vatConfigBeFormula by that id.
 */
package com.zaldator.erp.vat.ejb.eao.bean;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The VAT formulas at the start: a business entity made on its screen has them again after a restart. */
public class VatInitializedTest {

    /**
     * Name of the database the class creates before its tests and drops after them.
     */
    private static final String DB = "erp_test_vatstart";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aBusinessEntityMadeOnItsScreenGetsItsFormulasAtTheStart() {
        SqlEntityEAO eao = new SqlEntityEAO();
        SqlEntity dept = eao.newEntity(new SeCreateParam("dept"));
        // The new entity must already carry beDept true on its main row; the last assertion reads
        // the same flag back from the saved row.
        assertTrue(dept.getMainData().getBoolean(1, "beDept"));
        dept.getMainData().setValue(1, "code", "BE1");
        SeSaveParam save = new SeSaveParam("dept");
        save.setSqlEntity(dept);
        // saveEntity returns the new record's id; a positive value means a row was written, and
        // this id is the key the entity's formulas are read under.
        long beId = eao.saveEntity(save);
        assertTrue(beId > 0);

        VatFormula formula = new VatFormula();
        formula.setfType("trdg");
        formula.setsField("vatPer");
        formula.seteField("preTaxUp");
        formula.setEnabled(true);
        formula.setStrFormula("up / (1 + vatPer / 100)");
        // The key joins fType, sField and eField with ~^~, giving trdg~^~vatPer~^~preTaxUp; the
        // entity's map is expected to hold the formula under the same key.
        CawCache.putObject("vat_vatConfigDefFormula", "trdg~^~vatPer~^~preTaxUp", formula);
        // Runs only after both the save and the cache put, so the department row and the default
        // formula both exist when start-up runs.
        new VatInitialized().contextInitialized();
        Map<String, VatFormula> beFormulas = CawCache.getObject("vat_vatConfigBeFormula", beId);
        assertNotNull(beFormulas);
        assertNotNull(beFormulas.get("trdg~^~vatPer~^~preTaxUp"));
        // The department row still has beDept true in the database after start-up has run.
        assertTrue(CawDs.getSqlResult("select beDept from dept where id = " + beId).getBoolean(1, "beDept"));
    }
}
