/*
 * Installs a flow into entity 2 through each multi flow handler and checks how account field
 * defaults carry over. The flow maps from entity 1 to entity 2. An old account id becomes the id
 * in the target chart that has the same code, or 0 when the target chart lacks that code, and the
 * flow's check message is then not a pass. setUp seeds both entities and one account in each chart
 * of accounts set, caches each entity's global setting, and binds the search beans and
 * answer-false proxies by name. Two further tests install a bank rule and list the lookup values
 * that shared records need mapped.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.ac.share.interfaces.local.JlMultiFlowLocal;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.MultiFlowLocal;
import com.zaldator.erp.trdg.ejb.dataobject.CoreMultiFlowObjectHandler;
import com.zaldator.erp.trdg.ejb.dataobject.TradingFileObjectHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A journal flow, an account flow and a core flow installed into entity E2 (chart of accounts set 2), each with two
 * field defaults (t.chaccId): 1001, which set 2 holds, and 2001, which only set 1 holds; a bank rule installed there, and the
 * values that shared records list to map.
 */
public class MultiFlowObjectHandlerTest {

    private static final String DB = "erp_test_multiflowobject";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        // An anonymous subclass whose instance initializer fills the inherited search field with a
        // new SearchEJB before the bean is bound, since nothing else in this test sets it.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
        // The three flow beans are proxies from unused(), so a call on any of them returns false
        // instead of reaching a real bean.
        TestNaming.bind("ce01_ac/JlMultiFlowEJB", JlMultiFlowLocal.class, unused(JlMultiFlowLocal.class));
        TestNaming.bind("ce01_ac/AcMultiFlowEJB", AcMultiFlowLocal.class, unused(AcMultiFlowLocal.class));
        TestNaming.bind("ce01_core/MultiFlowEJB", MultiFlowLocal.class, unused(MultiFlowLocal.class));
        // E1 has id 1 and E2 id 2. Account code 1001 exists only in chart set 2 (id 32) and code
        // 2001 only in set 1 (id 33), which decides whether a default is found or lost in the
        // target's chart.
        CawDs.runUpdate("insert into dept (id, code, beDept) values (1, 'E1', 1), (2, 'E2', 1);"
                + " insert into chacc (id, code, coaSetId) values (32, '1001', 2), (33, '2001', 1)");
        // Entity n gets chart of accounts set n, so target entity 2 reads chart set 2.
        // enableAcMultiFlow is on for both entities, and enableVirDept is declared but left unset.
        // Each table is cached under the boxed Long beId, the keys tearDown removes.
        for (long beId = 1; beId <= 2; beId++) {
            SqlTable befile = new SqlTable();
            befile.addField(new SqlTableField("coaSetId", Long.class));
            befile.addField(new SqlTableField("enableAcMultiFlow", Boolean.class));
            befile.addField(new SqlTableField("enableVirDept", Boolean.class));
            int row = befile.addRow();
            befile.setValue(row, "coaSetId", beId);
            befile.setValue(row, "enableAcMultiFlow", true);
            CawCache.putObject("erp_beGlobalSetting", beId, befile);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.remove("erp_beGlobalSetting", 1L);
        CawCache.remove("erp_beGlobalSetting", 2L);
        TestDatabase.drop(DB);
    }

    @Test
    public void aJournalFlowTakesAnAccountDefaultOnlyFromTheTargetsChart() {
        assertOnlyTheTargetsAccount(new JlMultiFlowObjectHandler(), "jlmultiflow", accountDefaults("jlmultiflowfield"));
    }

    @Test
    public void anAccountFlowTakesAnAccountDefaultOnlyFromTheTargetsChart() {
        assertOnlyTheTargetsAccount(new AcMultiFlowObjectHandler(), "acmultiflow", accountDefaults("acmultiflowfield"));
    }

    @Test
    public void aCoreFlowTakesAnAccountDefaultOnlyFromTheTargetsChart() {
        SqlTable fields = table("coremultiflowfield", "footerKey", "tarTableName", "tarFieldName", "defValue", "autoMapping");
        // Old id 901 goes in row 1 and 900 in row 2, the rows the shared assertion reads back.
        // This flow names the target as table t and field chaccId in two columns, where the other
        // flows use one fieldName.
        for (long oldId = 901; oldId >= 900; oldId--) {
            int row = fields.addRow();
            fields.setValue(row, "tarTableName", "t");
            fields.setValue(row, "tarFieldName", "chaccId");
            fields.setValue(row, "defValue", String.valueOf(oldId));
        }
        assertOnlyTheTargetsAccount(new CoreMultiFlowObjectHandler(), "coremultiflow", fields);
    }

    /** A bank rule whose source field names no column of its table is refused, and not saved. */
    @Test
    public void aBankRuleWithAMissingSourceFieldIsNotInstalled() {
        // Both tables are read from the schema with limit 0, so they carry every column of
        // acbankrule and acbankrulet but no rows.
        SqlEntity rule = new SqlEntity();
        rule.setMainData(CawDs.getSqlResult("select * from acbankrule limit 0"));
        rule.getMainData().setValue(rule.getMainData().addRow(), "code", "BR1");
        SqlTable lines = CawDs.getSqlResult("select * from acbankrulet limit 0");
        // a field the exporting side has and this one lacks, with no journal field yet, which the save's checks let pass
        lines.setValue(lines.addRow(), "srcField", "acbankt.noSuchField");
        rule.setSubDatas(Map.of("acbankrulet", lines));
        DataObjectBaseDto dsDto = new DataObjectBaseDto();
        dsDto.setModuleType("acBankRule");
        dsDto.getEntitys().put(8L, rule);
        DsInstallDto install = new DsInstallDto();
        install.setId(8L);

        // Installs into entity 2 with an empty map and a null last argument. The refusal must show
        // in entity 8's message, and acbankrule must still be empty, so a refused rule leaves no
        // header row behind.
        Map<Long, CheckMsg> msgs = new AcBankRuleObjectHandler().install(2, dsDto, List.of(install), new HashMap<>(), null);
        assertFalse(msgs.get(8L).isPass());
        assertEquals(0, CawDs.getSqlResult("select id from acbankrule").size());
    }

    /**
     * Only lookup columns list their values to map: a trading file's module type (an option) none, a bank rule its
     * account and not its code (a text).
     */
    @Test
    public void onlyLookupValuesAreListedToMap() {
        // The module line holds the option value sales, which is no lookup, so the trading file
        // lists nothing and the result is an empty map.
        SqlTable lines = CawDs.getSqlResult("select * from moduletran limit 0");
        lines.setName("moduletran");
        lines.setValue(lines.addRow(), "moduleType", "sales");
        SqlTable file = CawDs.getSqlResult("select * from tradingfile limit 0");
        file.setName("tradingfile");
        file.addRow();
        DataObjectBaseDto tradingFile = shared(file);
        tradingFile.getEntitys().get(9L).setSubDatas(Map.of("moduletran", lines));
        assertEquals(Map.of(), new TradingFileObjectHandler().checkCodeMapping(2, tradingFile, null));

        SqlTable rule = CawDs.getSqlResult("select * from acbankrule limit 0");
        // Named so the table carries its module table's name, which the expected result uses as
        // its key.
        rule.setName("acbankrule");
        rule.setValue(rule.addRow(), "code", "BR1");
        // Row 1 is the row just added. accId 32 is listed as the string 32 under its column, while
        // the text code BR1 is not listed.
        rule.setValue(1, "accId", 32L);
        assertEquals(Map.of("acbankrule", Map.of("accId", Set.of("32"))), new AcBankRuleObjectHandler().checkCodeMapping(2, shared(rule), null));
    }

    /**
     * Wraps a main table as the only entity of a DTO, under id 9, the key
     * onlyLookupValuesAreListedToMap uses to attach sub data.
     */
    private static DataObjectBaseDto shared(SqlTable main) {
        SqlEntity entity = new SqlEntity();
        entity.setMainData(main);
        DataObjectBaseDto dto = new DataObjectBaseDto();
        dto.getEntitys().put(9L, entity);
        return dto;
    }

    private static void assertOnlyTheTargetsAccount(ModuleObjectHandler handler, String main, SqlTable fields) {
        // Both default rows get footer key k1, which ties them to the single transfer row below.
        fields.setValue(1, "footerKey", "k1");
        fields.setValue(2, "footerKey", "k1");
        // table() types srcBeId and tarBeId as Long because their names end in BeId. The one
        // transfer row goes from entity 1 to entity 2.
        SqlTable trans = table(main + "trans", "footerKey", "srcBeId", "tarBeId");
        trans.setValue(trans.addRow(), "footerKey", "k1");
        trans.setValue(1, "srcBeId", 1L);
        trans.setValue(1, "tarBeId", 2L);
        SqlEntity flow = new SqlEntity();
        flow.setMainData(table(main, "code"));
        flow.getMainData().setValue(flow.getMainData().addRow(), "code", "F1");
        flow.setSubDatas(Map.of(main + "trans", trans, main + "field", fields));
        DataObjectBaseDto dsDto = new DataObjectBaseDto();
        // The module type comes from the handler itself, so one helper serves the journal, account
        // and core flow handlers.
        dsDto.setModuleType(handler.getModuleName());
        dsDto.getEntitys().put(7L, flow);
        // Old ids to codes: entities 1 and 2 map to the seeded E1 and E2, and accounts 901 and 900
        // map to codes 1001 and 2001.
        dsDto.getCodeMappingLookupField().put("beId", List.of(dto(1, "E1"), dto(2, "E2")));
        dsDto.getSysAddDependce().put("chacc", List.of(dto(901, "1001"), dto(900, "2001")));
        DsInstallDto install = new DsInstallDto();
        install.setId(7L);
        List<DsInstallDto> insList = new ArrayList<>();
        insList.add(install);

        // Installs into entity 2, which writes the mapped ids back into the fields table that the
        // checks below read.
        Map<Long, CheckMsg> msgs = handler.install(2, dsDto, insList, new HashMap<>(), null);
        // 901 maps to code 1001, which is id 32 in chart set 2. 900 maps to code 2001, which set 2
        // lacks, so the row gets 0 and not set 1's id 33.
        assertEquals("32", fields.getValueStr(1, "defValue"));
        assertEquals("0", fields.getValueStr(2, "defValue"));
        assertFalse(msgs.get(7L).isPass());
    }

    /** The field defaults of a journal or account flow, which name the field as fieldName. */
    private static SqlTable accountDefaults(String name) {
        SqlTable fields = table(name, "footerKey", "fieldName", "defValue");
        for (long oldId = 901; oldId >= 900; oldId--) {
            int row = fields.addRow();
            fields.setValue(row, "fieldName", "t.chaccId");
            fields.setValue(row, "defValue", String.valueOf(oldId));
        }
        return fields;
    }

    /**
     * A dynamic proxy of the interface whose handler answers false to every method, enough for
     * beans that must be bound but whose results these tests never check.
     */
    private static <T> T unused(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> false));
    }

    /**
     * Builds an empty named table whose columns ending in BeId are Long and all others String, for
     * example srcBeId Long and footerKey String.
     */
    private static SqlTable table(String name, String... stringFields) {
        SqlTable table = new SqlTable();
        table.setName(name);
        for (String field : stringFields) {
            table.addField(new SqlTableField(field, field.endsWith("BeId") ? Long.class : String.class));
        }
        return table;
    }

    /**
     * A lookup entry that pairs an old id with a code, the form the code mapping lists use.
     */
    private static StLookupDto dto(long id, String code) {
        StLookupDto dto = new StLookupDto();
        dto.setId(id);
        dto.setCode(code);
        return dto;
    }
}
