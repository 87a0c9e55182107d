/*
 * Checks the program's global registries without a running server: message codes resolved to text,
 * module and data-dictionary definitions, filter groups turned into SQL where-fragments, installed
 * applications and the navigation menu. One test builds a throwaway database on a local server
 * from the db/schema.sql resource and compares the sot table's columns with the dictionary's
 * column keys. The menu test removes an entry from the global menu, and that removal shows in
 * CawGlobal's own lookups afterwards.
 */
package com.zaldator.core.share.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FieldMode;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacMenuUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.trdg.ejb.checker.AvailConfCheckerUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class CawGlobalTest {

    @Test
    public void messageCodesResolveToTheirText() {
        // A single message code resolves to its text.
        CheckMsg msg = SHOUtil.createSimpleErrorChkMsg("ce01_core.emptyInput");
        assertFalse(msg.isPass());
        assertEquals("Empty input", msg.getInfo_desc());
        // a text made of codes, and a text that is no code
        assertEquals("Need input Qty", SHOUtil.createSimpleErrorChkMsg("#needInput# #ce01_core.qty#").getInfo_desc());
        assertEquals("Parameters date error", SHOUtil.createSimpleErrorChkMsg("Parameters date error").getInfo_desc());
    }

    @Test
    public void moduleAndTableDefinitionsMatchTheSchemaTheDatabaseIsMadeFrom() throws Exception {
        // The oldso module keeps mainso as its main table and names its footer through the
        // mainFooter parameter; the footer links back to the main row by hId.
        Module so = CawGlobal.getModule("oldso");
        assertEquals("mainso", so.getMainTable());
        assertEquals("sot", so.getParam().get("mainFooter"));
        MdTable footer = so.getTable().get("sot");
        assertEquals(MdTable.cpnType_table, footer.getCpnType());
        assertEquals("hId", footer.getHpk());

        // The dictionary gives primitive Java types and marks proId as a foreign key with pattern
        // pro, and the pro table records the reverse reference under sot.fk_proId.
        DdTable sot = CawGlobal.getDDTable("sot");
        assertEquals("id", sot.getPk());
        assertEquals(long.class, sot.getColumn().get("hId").getJavaType());
        assertEquals(double.class, sot.getColumn().get("qty").getJavaType());
        assertEquals("pro", sot.getColumn().get("proId").getDefPattern());
        assertTrue(sot.isFkColumn("proId"));
        assertTrue(CawGlobal.getDDTable("pro").getRefFk().containsKey("sot.fk_proId"));

        String url = "jdbc:mariadb://127.0.0.1:3306/";
        // allowMultiQueries lets the whole schema file run in a single execute call.
        try (Connection conn = DriverManager.getConnection(url + "?allowMultiQueries=true", "root", "");
                Statement st = conn.createStatement()) {
            // Dropping first lets a run start clean even if an earlier failed run left the
            // database behind, since the final drop is reached only when the assertion passes.
            st.execute("drop database if exists erp_test_registry");
            st.execute("create database erp_test_registry");
            st.execute("use erp_test_registry");
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("db/schema.sql")) {
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Set<String> dbColumns = new LinkedHashSet<>();
            try (ResultSet rs = st.executeQuery("select column_name from information_schema.columns"
                    + " where table_schema = 'erp_test_registry' and table_name = 'sot' order by ordinal_position")) {
                while (rs.next()) {
                    dbColumns.add(rs.getString(1));
                }
            }
            // LinkedHashSet keeps the column order for a failure message, but set equality
            // compares membership only, so a difference in column order does not fail this check.
            assertEquals(new LinkedHashSet<>(sot.getColKeys()), dbColumns);
            st.execute("drop database erp_test_registry");
        }
    }

    @Test
    public void lookupConditionsBecomeSql() {
        // This is an or group of three criteria. The quote in a'1 is doubled and the value
        // upper-cased, footer columns take the ff. prefix and main columns mm., and the empty IN
        // list drops out of the group, leaving two terms inside its parentheses.
        FilterGroupDto filter = new FilterGroupDto(FilterGroupDto.FilterMode.or);
        filter.addCriteria(new FilterCriteriaDto("sot.refCode", Operators.CONTAINS, "a'1"));
        filter.addCriteria(new FilterCriteriaDto("sot.proId", Operators.IN, new Long[] {3L, 4L}));
        // an empty list (a batch screen's ids before any is chosen) filters nothing
        filter.addCriteria(new FilterCriteriaDto("sot.hId", Operators.IN, new Long[0]));
        StParameter param = new StParameter();
        param.setStSearch("oldso");
        param.setAppendConds(StLookupLib.filter2Cond(filter));
        // group builds a one-criterion group, and get(0) takes its single condition, which is then
        // appended as its own and-term.
        param.getAppendConds().add(StLookupLib.filter2Cond(group("mainso.code", Operators.EQUAL, "SO1")).get(0));
        // a value worked out by a formula
        FormatCond byFormula = StLookupLib.filter2Cond(group("mainso.code", Operators.UNEQUAL, "'SO' + (1 + 1)")).get(0);
        // Once marked as a formula, the right side is worked out first, so 'SO' + (1 + 1) gives
        // N'SO2' in the expected text.
        byFormula.setRightFieldMode(FieldMode.value_formula.value());
        param.getAppendConds().add(byFormula);

        Module so = CawGlobal.getModule(param.getStSearch());
        StringBuilder where = new StringBuilder();
        for (FormatCond cond : param.getAppendConds()) {
            // Each condition is appended with a leading "and"; the main table and footer name tell
            // getCondition which prefix, mm. or ff., a column gets.
            AvailConfCheckerUtil.getCondition(where, cond, so.getMainTable(), so.getParam().get("mainFooter"));
        }
        assertEquals("and ( ff.refCode like N'%A''1%' or  ff.proId in ( 3,4 )) and  mm.code = N'SO1' and  mm.code <> N'SO2' ",
                where.toString());
    }

    @Test
    public void aStoredConditionReadFromItsJsonBecomesSql() {
        // as an availability source keeps it (availsourceconf.condFormula): groups and criteria nested
        FilterGroupDto filter = JSON.parseObject("{\"mode\":\"or\",\"criterias\":[{\"mode\":\"and\",\"criterias\":["
                + "{\"field\":\"sot.refCode\",\"value\":\"A\",\"operator\":\"EQUAL\"},"
                + "{\"field\":\"mainso.code\",\"value\":\"SO1\",\"operator\":\"UNEQUAL\"}]},"
                + "{\"field\":\"sot.refCode\",\"value\":\"B\",\"operator\":\"EQUAL\"}]}", FilterGroupDto.class);
        // The operators come from their names in the JSON, and the inner and-group becomes a
        // parenthesis nested inside the outer or-group, giving two levels of brackets.
        StringBuilder where = new StringBuilder();
        for (FormatCond cond : StLookupLib.filter2Cond(filter)) {
            AvailConfCheckerUtil.getCondition(where, cond, "mainso", "sot");
        }
        assertEquals("and (( ff.refCode = N'A' and  mm.code <> N'SO1') or  ff.refCode = N'B') ", where.toString());
    }

    @Test
    public void theMenuTreeAndTheInstalledApplications() {
        // ce01_ac is installed and ce01_bom is not.
        assertNotNull(AppManager.getApp("ce01_ac"));
        assertNull(AppManager.getApp("ce01_bom"));

        // searchMenuFolder returns the folder that holds the given menu code.
        MenuItemConfig folder = MacMenuUtil.searchMenuFolder("acRepcash");
        assertEquals("financeSetUp", folder.getCode());
        // the class report's print screen stands where AcInitialized takes it out without licence flag G
        assertEquals("generalLedger", MacMenuUtil.searchMenuFolder("prtacrepcn").getCode());
        // the voucher view opens on the journal voucher's page, whose bean prints it
        assertEquals("acJournalVoucher", CawGlobal.getNavMenu("viewJl").getSrc());
        assertTrue(CawGlobal.getUdfMenu().getMenuKeys().contains("acRepcash"));
        // The removal reaches the navigation menu, the folder tree and the user-defined menu keys
        // alike, as the three checks after it show.
        MacMenuUtil.removeMenu("acRepcash");
        assertNull(CawGlobal.getNavMenu("acRepcash"));
        assertNull(MacMenuUtil.searchMenuFolder("acRepcash"));
        assertFalse(CawGlobal.getUdfMenu().getMenuKeys().contains("acRepcash"));
    }

    /**
     * Builds a group with no mode given, holding one criterion.
     */
    private static FilterGroupDto group(String field, Operators op, String value) {
        FilterGroupDto group = new FilterGroupDto();
        group.addCriteria(new FilterCriteriaDto(field, op, value));
        return group;
    }
}
