/*
 * Creates a dedicated database with one befile row that switches virtual departments on for entity
 * 1 and caches that row under erp_beGlobalSetting. The test calls checkVirDept on new, unsaved
 * entities of two modules: virDept returns no message and jl returns one.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With virtual departments on (the entity's enableVirDept), a top virtual department, which has none above it
 * (virDeptId 0), saves; a voucher without its virtual department is refused.
 */
public class ModuleCheckerVirDeptTest {

    private static final String DB = "erp_test_virdept";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into befile (id, beId, enableVirDept) values (1, 1, 1)");
        // Cached under key 1L, matching the beId that check gives each entity.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Removed so later test classes do not see virtual departments switched on.
        CawCache.remove("erp_beGlobalSetting", 1L);
        TestDatabase.drop(DB);
    }

    @Test
    public void aTopVirtualDepartmentSavesAndAVoucherNeedsOne() {
        assertNull(check("virDept"));
        assertNotNull(check("jl"));
    }

    /**
     * The entity is fresh and gets only beId 1, so every other field keeps the value createEntity
     * gave it.
     */
    private static CheckMsg check(String module) {
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam(module)).getEntity();
        entity.getMainData().setValue(1, "beId", 1L);
        SeSaveParam save = new SeSaveParam(module);
        save.setSqlEntity(entity);
        return new ModuleChecker().checkVirDept(save);
    }
}
