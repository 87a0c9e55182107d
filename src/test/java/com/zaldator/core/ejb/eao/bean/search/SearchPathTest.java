/*
 * Checks how SearchEJB.searchData resolves column paths: dotted names that begin with a search's
 * name and follow fields to further tables. Such paths can appear as extra fields, as the left
 * fields of conditions, as sort names, and inside raw conditions as #path#. The result table names
 * those columns by the full path. setUp fills one database for the whole class with small sets of
 * rows whose ids are chosen so that each assertion singles out one row. Two tests insert further
 * rows of their own.
 */
package com.zaldator.core.ejb.eao.bean.search;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Column paths that begin with the search's own name, as the beans and EJBs read them: the staff's
 * department (CoreMerpBeanUtil.getCnDeptId reads "staffInfo.dept.dept.id") and the unit rows of a
 * line's product (TradeModuleBean narrows the proUnit lookup by "proUnit.hId").
 */
public class SearchPathTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
        // Department 7 is the one staff 3 belongs to.
        CawDs.runUpdate("insert into dept (id, code, `desc`) values (7, 'D7', 'Sales dept')");
        // Staff 4 has department 0 and an empty description, so there is a row with no department
        // behind its path.
        CawDs.runUpdate("insert into staff (id, code, `desc`, dept) values (3, 'S3', 'Sam', 7), (4, 'S4', '', 0)");
        CawDs.runUpdate("insert into unit (id, code) values (1, 'PCS'), (2, 'BOX')");
        // Product 5 (hId) has two unit rows, for units 1 and 2; product 6 has one.
        CawDs.runUpdate("insert into price (id, hId, unitId) values (11, 5, 1), (12, 5, 2), (13, 6, 1)");
        CawDs.runUpdate("insert into maint (id, code) values (21, 'JV2'), (22, 'JV1'); insert into t (id, hId, domAmt) values (31, 21, 5), (32, 22, 6)");
        CawDs.runUpdate("insert into maint (id, beId, code, status) values (31, 1, 'JV31', 'Y'), (32, 1, 'JV32', '');"
                + " insert into t (id, hId, accId) values (41, 31, 1), (42, 32, 1)");
        // Statement 71 has one unreconciled line (81) and one reconciled line (82).
        CawDs.runUpdate("insert into acmainbanktran (id, code, refNo, status) values (71, 'BS71', 'ST-71', 'Y');"
                + " insert into acbanktrant (id, hId, amt, reconciled) values (81, 71, 500, 0), (82, 71, 300, 1)");
        // Both temporary vouchers are approved; 51 is unposted (U) and 52 is posted (P).
        CawDs.runUpdate("insert into actempvoucher (id, beId, code, status, postStatus) values (51, 1, 'TV51', 'Y', 'U'), (52, 1, 'TV52', 'Y', 'P');"
                + " insert into actempvoucheracc (id, hId) values (61, 51), (62, 52)");
        CawDs.runUpdate("insert into chacc (id, code, `desc`) values (9, '4000', 'Rent income'); insert into bjm (id, `desc`) values (8, 'Office rent');"
                + " insert into bjmt (id, hId, chaccId) values (81, 8, 9)");
        // Type 71 is required only in pro (row 92); set 75 holds type 71 and has regions 3 and 8;
        // region row 76 has no set behind it.
        CawDs.runUpdate("insert into atttype (id, code) values (71, 'SHADE'), (72, 'GRADE');"
                + " insert into atttypet (id, hId, appModule, required) values (91, 71, 'cus', 0), (92, 71, 'pro', 1), (93, 72, 'pro', 0);"
                + " insert into attset (id, code, appModule) values (75, 'KNIT', 'pro'); insert into attsett (id, hId, attTypeId) values (95, 75, 71);"
                + " insert into attsetregion (hId, regionId) values (75, 3), (75, 8), (76, 4)");
        // Product 5 has the packs CTN and DRUM; product 6 has BAG.
        CawDs.runUpdate("insert into packing (id, code) values (101, 'CTN'), (102, 'BAG'), (103, 'DRUM');"
                + " insert into propack (id, hId, packingUnitId) values (111, 5, 101), (112, 5, 103), (113, 6, 102)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void staffInfoAnswersTheStaffsDepartmentUnderItsPath() {
        StParameter param = new StParameter();
        param.setStSearch("staffInfo");

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(2, table.size());
        // Staff 3 reaches department 7 through the path staffInfo.dept.dept.
        assertEquals(7, table.getLong(1, "staffInfo.dept.dept.id"));
        assertEquals("D7", table.getString(1, "staffInfo.dept.dept.code"));
        // Staff 4 is still listed, and its department id reads 0.
        assertEquals(0, table.getLong(2, "staffInfo.dept.dept.id"));
        // the description in the user's language, which MultiRecBean.getDebtorName reads before desc
        assertEquals("Sam", table.getString(1, "desc__lang"));
    }

    @Test
    public void proUnitListsTheUnitRowsOfTheLinesProduct() {
        StParameter param = new StParameter();
        param.setStSearch("proUnit");
        FormatCond cond = new FormatCond();
        cond.setLeftField("proUnit.hId");
        cond.setOperator("=");
        // Limits the unit rows to those of product 5.
        cond.setRightField("5");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // a line's unitId is the product's unit row (price.id), shown by its unit's code
        assertEquals(2, table.size());
        // The rows are price rows: id 11 is unit 1 (PCS) and id 12 is unit 2 (BOX).
        assertEquals(11, table.getLong(1, "id"));
        assertEquals("PCS", table.getString(1, "proUnit.unitId.unit.code"));
        assertEquals(12, table.getLong(2, "id"));
        assertEquals("BOX", table.getString(2, "proUnit.unitId.unit.code"));
    }

    @Test
    public void aLinesPackingUnitLookupListsThePackingUnitsOfItsProductsPacks() {
        // TradeModuleBean limits a document line's packing unit cell (search packingUnit) by ProPackUtil
        SqlTable footer = new SqlTable();
        footer.addField(new SqlTableField("proId", Long.class));
        footer.addRow();
        // Row 1 of the footer is the line, and its product is 5.
        footer.setValue(1, "proId", 5L);
        StParameter param = new StParameter();
        param.setStSearch("packingUnit");
        // setlookupParameter narrows the packingUnit search for the packingUnitId cell of footer
        // row 1, using that row's product.
        ProPackUtil.setlookupParameter(param, "packingUnitId", footer, 1);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // Product 5's packs give CTN (101) and DRUM (103); BAG belongs to product 6 and is left
        // out.
        assertEquals(2, table.size());
        assertEquals("CTN", table.getString(1, "code"));
        assertEquals("DRUM", table.getString(2, "code"));
        // the lines whose cell it is, the consignment order's, delivery's and return's as the sales order's
        for (String line : new String[] { "sot", "consigncot", "consigncdnt", "consigncsrt" })
            assertEquals(line, "packingUnit", CawGlobal.getDDTable(line).getColumn().get("packingUnitId").getDefPattern());
    }

    @Test
    public void aConditionsAIsTheSearchedTableUnlessItNamesItsOwnA() {
        StParameter param = new StParameter();
        param.setStSearch("proUnit");
        FormatCond cond = new FormatCond();
        // VdScheduleBean.loadSubFooter narrows a line search by "a.hId"
        cond.setCondString("a.hId = 5");
        param.getAppendConds().add(cond);
        FormatCond own = new FormatCond();
        // Inside this subquery, a is declared as unit and keeps that meaning, while #proUnit#
        // names the searched table.
        own.setCondString("exists (select 1 from unit a where a.id = #proUnit#.unitId and a.code = 'BOX')");
        param.getAppendConds().add(own);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // Product 5's rows are narrowed to the one whose unit code is BOX, which is price row 12.
        assertEquals(1, table.size());
        assertEquals(12, table.getLong(1, "id"));
    }

    @Test
    public void aSortByANameTheLinesLackOrdersByTheSelectedColumnOfThatName() {
        // MfcRetrieveUtil.retrieveTData sorts the voucher lines (search mfct) by "code", their voucher's code
        StParameter param = new StParameter();
        param.setStSearch("mfct");
        // The extra field joins each line's voucher and selects its code.
        param.addExtraField("mfct.hId.maint.code");
        FormatSort sort = new FormatSort();
        // The lines have no column named code, so the sort goes by the selected column ending in
        // code, which is the voucher's code.
        sort.setColName("code");
        sort.setAscending(true);
        param.setFormat(new Format());
        param.getFormat().setSorts(List.of(sort));

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(4, table.size());
        assertEquals("JV1", table.getString(1, "mfct.hId.maint.code"));
        assertEquals(32, table.getLong(1, "id"));
    }

    @Test
    public void aSortByAJoinedTablesColumnJoinsThatTable() {
        // a format may sort the voucher lines by their voucher's code without showing it
        StParameter param = new StParameter();
        param.setStSearch("mfct");
        FormatSort sort = new FormatSort();
        sort.setColName("mfct.hId.maint.code");
        sort.setAscending(true);
        param.setFormat(new Format());
        param.getFormat().setSorts(List.of(sort));

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(4, table.size());
        assertEquals(32, table.getLong(1, "id"));
    }

    @Test
    public void aPathMayBeginWithTheSearchedTablesName() throws Exception {
        // PostPlBean and BankRecBean read the vouchers of lines searched as allt (st "a", table t) by "t.hId.maint"
        StParameter param = new StParameter();
        param.setStSearch("allt");
        // The path starts with t, the table's name, although the search is allt.
        param.getExtraFields().add("t.hId.maint.code");
        FormatCond cond = new FormatCond();
        cond.setLeftField("t.hId.maint.status");
        cond.setOperator("=");
        cond.setRightField("Y");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        assertEquals(41, table.getLong(1, "id"));
        assertEquals("JV31", table.getString(1, "t.hId.maint.code"));
    }

    @Test
    public void aSearchReadsItsOwnTableUnderItsStsName() {
        // BankRecBean loads the statement lines as acBankTrant (table acbanktrant) with conditions on "a", as the vouchers' lines of allt
        StParameter param = new StParameter();
        param.setStSearch("acBankTrant");
        // Here the path starts with acBankTrant, the search's own name for the table acbanktrant.
        param.getExtraFields().add("acBankTrant.hId.acBankTran.refNo");
        FormatCond cond = new FormatCond();
        cond.setCondString("a.reconciled = 0");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        assertEquals(81, table.getLong(1, "id"));
        assertEquals("ST-71", table.getString(1, "acBankTrant.hId.acBankTran.refNo"));
    }

    @Test
    public void postPlFindsTheUnpostedTemporaryVouchersOfItsBusinessEntity() {
        // PostPlBean stops posting P&L while a temporary voucher (alltempt) of the periods is not approved or not posted
        StParameter param = new StParameter();
        param.setStSearch("alltempt");
        param.getExtraFields().add("tempAcc.hId.tempVoucher.code");
        FormatCond unposted = new FormatCond();
        // The #path# placeholders stand for the joined voucher's table, and the OR is kept inside
        // this condition.
        unposted.setCondString("#tempAcc.hId.tempVoucher#.status <> 'Y' OR #tempAcc.hId.tempVoucher#.postStatus <> 'P'");
        FormatCond be = new FormatCond();
        be.setLeftField("tempAcc.hId.tempVoucher.beId");
        be.setOperator("=");
        // With the condition on business entity 1 as well, TV51 is unposted and counts, while TV52
        // is approved and posted and is left out.
        be.setRightField("1");
        param.getAppendConds().addAll(List.of(unposted, be));

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        assertEquals("TV51", table.getString(1, "tempAcc.hId.tempVoucher.code"));
    }

    @Test
    public void aMemoGivesTheAccountsItIsMappedTo() {
        // MacBeanUtil.loadAccIdFromBjm finds a line's account by the memo typed in its description (bjmt)
        StParameter param = new StParameter();
        param.setStSearch("bjmt");
        FormatCond cond = new FormatCond();
        cond.setLeftField("bjmt.hId.bjm.desc");
        cond.setOperator("=");
        cond.setRightField("Office rent");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        assertEquals(9, table.getLong(1, "chaccId"));
        assertEquals("Rent income", table.getString(1, "bjmt.chaccId.account.desc"));
    }

    @Test
    public void aLinesMemoLookupAfterAnAccountListsThatAccountsMemosAndThoseWithoutAccounts() throws Exception {
        // MacBeanUtil.loadBjmCondFromAcct: "bjm.id.tableBjmt.chaccId", the memo whose lines (table bjmt) hold the account
        CawDs.runUpdate("insert into bjm (id, `desc`) values (5, 'Water'), (6, 'Postage'); insert into bjmt (id, hId, chaccId) values (82, 6, 12)");
        StParameter param = new StParameter();
        param.setStSearch("bjm");
        // Narrows the memos for account 9, which lets through memos mapped to 9 (8) and memos
        // without accounts (5), but not 6.
        MacBeanUtil.loadBjmCondFromAcct(param, 9);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(2, table.size());
        assertEquals(5, table.getLong(1, "id"));
        assertEquals(8, table.getLong(2, "id"));
    }

    @Test
    public void aSettlementMethodsAccountsAreThoseItsPaymentRowsName() throws Exception {
        // SalesOrderBean / SalesInvoiceBean fill a payment row from the method picked (TradeBeanUtil.assignSettlemthAccount)
        CawDs.runUpdate("insert into chacc (id, code, `desc`) values (10, '1100', 'Till'); insert into settlemth (id, code, `desc`) values (5, 'CASH', 'Cash sale');"
                + " insert into paymentaccount (id, hId, accId) values (15, 5, 10)");
        // The rows inserted above make settlement method 5 (CASH) pay into account 10 through
        // payment row 15.
        StParameter param = new StParameter();
        param.setStSearch("settlemthAccount");
        FormatCond cond = new FormatCond();
        // The path goes from the account through its payment rows to their hId, the settlement
        // method.
        cond.setLeftField("settlemthAccount.id.paymentAccount.hId");
        cond.setOperator("=");
        cond.setRightField("5");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        assertEquals(10, table.getLong(1, "id"));
        // Extending the same path to the settlement method gives its description.
        assertEquals("Cash sale", table.getString(1, "settlemthAccount.id.paymentAccount.hId.settlemth.desc"));
    }

    @Test
    public void anAttributeTypesModuleLinesAreItsFooter() {
        // GenUplistBean and AttributeTypeBean find the types required in a module by "coreSearchAttType.id.attTypeFooter"
        StParameter param = new StParameter();
        param.setStSearch("coreSearchAttType");
        param.addExtraField("coreSearchAttType.id.attTypeFooter.appModule");
        FormatCond cond = new FormatCond();
        cond.setLeftField("coreSearchAttType.id.attTypeFooter.required");
        cond.setOperator("=");
        cond.setRightField("1");
        // Only footer row 92, where type 71 is required in pro, matches, so SHADE is listed once.
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        assertEquals("SHADE", table.getString(1, "code"));
        assertEquals("pro", table.getString(1, "coreSearchAttType.id.attTypeFooter.appModule"));
    }

    @Test
    public void aPathMayBeginWithAnotherSearchOfTheSameTable() {
        // AttributeRelationshipBean.loadAttributeTypeValues reads the types of a set searched as attSet by "coreSearchAttSet.id.attSetFooter"
        StParameter param = new StParameter();
        param.setStSearch("attSet");
        // The search is attSet, but the path starts with coreSearchAttSet, another search over the
        // same table.
        param.addExtraField("coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(1, table.size());
        // Set 75 holds type 71 only, so its code SHADE is the single value.
        assertEquals("SHADE", table.getString(1, "coreSearchAttSet.id.attSetFooter.attTypeId.attType.code"));
    }

    @Test
    public void anAttributeSetsRegionsAreItsLines() {
        // AttributeRelationshipBean.lookupParameter offers the regions of the relationship's set, "coreSearchAttSet.id.attSetRegion"
        StParameter param = new StParameter();
        param.setStSearch("coreSearchAttSet");
        param.addExtraField("coreSearchAttSet.id.attSetRegion.regionId");
        FormatCond cond = new FormatCond();
        cond.setLeftField("id");
        cond.setOperator("=");
        cond.setRightField("75");
        // Only set 75; the region row whose hId is 76 belongs to no set.
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // Set 75 has two regions, so the set is listed once for each of its region rows, 3 and 8.
        assertEquals(2, table.size());
        assertEquals(3, table.getLong(1, "coreSearchAttSet.id.attSetRegion.regionId"));
        assertEquals(8, table.getLong(2, "coreSearchAttSet.id.attSetRegion.regionId"));
    }
}
