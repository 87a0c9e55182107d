/*
 * Creates a dedicated database and builds a bsRule entity for business entity 1 with two bsrulet
 * rules, each paired with one bsrulecond condition by footerKey. It calls updatCacheAfterSave
 * directly, with no save to the database, and then reads BsRuleUtil's cached settings under key 0
 * and under the entity's id 1. Each cache entry must hold only its own rule's single row.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.util.BsRuleUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A saved rule setting is cached: rules of modules without per-entity options under 0, the entity's own under its id. */
public class BsRuleSettingCheckerTest {

    /**
     * Per-class database name, shared by setUp and tearDown.
     */
    private static final String DB = "erp_test_bsrule_setting";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void eachCachedRuleKeepsItsOwnConditions() {
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("bsRule")).getEntity();
        entity.getMainData().setValue(1, "beId", 1L);
        SqlTable bsrulet = entity.getData("bsrulet");
        SqlTable bsrulecond = entity.getData("bsrulecond");
        // a delivery note rule, and a rule of no module that stays the entity's own, each with a condition
        String[][] rules = {{"dn", "k1"}, {"", "k2"}};
        for (String[] rule : rules) {
            int rec = bsrulet.addRow();
            bsrulet.setValue(rec, "module", rule[0]);
            bsrulet.setValue(rec, "footerKey", rule[1]);
            // Each condition is added in the same loop pass as its rule and takes the rule's
            // footerKey, which is what pairs them.
            bsrulecond.setValue(bsrulecond.addRow(), "footerKey", rule[1]);
        }
        SeSaveParam save = new SeSaveParam("bsRule");
        save.setSqlEntity(entity);
        // Called directly, the cache is filled without the entity ever being written to the
        // database.
        new BsRuleSettingChecker().updatCacheAfterSave(save);

        SqlTable shared = BsRuleUtil.getBsRuleSetting(0L).get(1);
        // One row per entry shows that k2's data did not land under key 0; the checks below show
        // the reverse for key 1.
        assertEquals(1, shared.size());
        assertEquals("k1", shared.getString(1, "footerKey"));
        SqlTable own = BsRuleUtil.getBsRuleSetting(1L).get(1);
        assertEquals(1, own.size());
        assertEquals("k2", own.getString(1, "footerKey"));
    }
}
