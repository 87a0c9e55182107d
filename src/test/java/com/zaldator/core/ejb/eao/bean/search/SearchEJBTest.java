/*
 * Tests SearchEJB and StLookupLib against a database made once for the class. The lookups covered
 * are accountPeriod over beperiod, columnList over the database's own columns, and the
 * business-entity lookups over dept. setUp adds three beperiod rows and registers the two search
 * slaves and SearchEJB itself with TestNaming under fixed names. The tests check result rows and
 * counts, and the select SQL that getSelectSql builds and callers embed in their own queries. The
 * dept tests each insert rows with their own ids and narrow by those ids, so they do not depend on
 * each other.
 */
package com.zaldator.core.ejb.eao.bean.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.slave.AccountPeriodSlave;
import com.zaldator.erp.core.ejb.eao.search.slave.TableSearchSlave;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

public class SearchEJBTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
        // Three periods for the business entities 1, 2 and 0; only entity 1's has monthlyEnable 1.
        CawDs.runUpdate("insert into beperiod (beId, accPrdType, monthlyEnable) values"
                + " (1, 'monthly', 1), (2, 'weekly', 0), (0, 'udf', 0)");
        // The slaves are registered under names of the form ce01_core/ followed by the class name,
        // and SearchEJB under its own name.
        TestNaming.bind("ce01_core/AccountPeriodSlave", SearchSlave.class, new AccountPeriodSlave());
        TestNaming.bind("ce01_core/TableSearchSlave", SearchSlave.class, new TableSearchSlave());
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void lookupIsAnsweredWithTheColumnsItsSlaveAsksFor() {
        StParameter param = new StParameter();
        param.setStSearch("accountPeriod");
        param.setBeId(1);
        // needCount asks for the total row count, which getTotalRows answers.
        param.setNeedCount(true);

        SearchResult result = new SearchEJB().searchData(param);

        SqlTable table = result.getResultTable();
        // rows of business entity 1 and of all entities (0); accPrdType is the field AccountPeriodSlave adds
        assertEquals(2, result.getTotalRows());
        assertEquals(2, table.size());
        assertEquals("monthly", table.getString(1, "accPrdType"));
        assertEquals(1, table.getLong(1, "beId"));
        // Each row also carries the column st_id, which holds the same value as its id.
        assertEquals(table.getLong(1, "id"), table.getLong(1, "st_id"));
        assertEquals("udf", table.getString(2, "accPrdType"));
    }

    @Test
    public void conditionsOfTheCallerNarrowTheLookup() {
        StParameter param = new StParameter();
        param.setStSearch("accountPeriod");
        FormatCond cond = new FormatCond();
        // The left field names a column by its search's name, accountPeriod, and not by the table
        // beperiod.
        cond.setLeftField("accountPeriod.monthlyEnable");
        cond.setOperator("=");
        cond.setRightField("1");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // No business entity is set here, so only the condition narrows the lookup: of the three
        // rows, only entity 1's has monthlyEnable 1.
        assertEquals(1, table.size());
        assertEquals("monthly", table.getString(1, "accPrdType"));
        // The select starts with the id column alone, aliased as id.
        assertTrue(new SearchEJB().getSelectSql(param).startsWith("select accountPeriod.`id` as `id`"));
    }

    @Test
    public void theIdsOfASearchAreOneColumnThatTheCallersSelectIn() {
        StParameter param = new StParameter();
        param.setStSearch("accountPeriod");
        // the label screens' procedures (get_cuslabel) and the stock procedures take them as "id in (...)"
        SqlTable count = CawDs.getSqlResult("select count(*) as n from beperiod where id in ("
                + new SearchEJB().getSelectSql(param) + ")");
        // With no business entity and no condition, all three beperiod rows are selected.
        assertEquals(3, count.getInteger(1, "n"));
    }

    @Test
    public void columnsToAddAreTheDatabasesColumnsWithTheirDictionaryLabels() {
        StParameter param = new StParameter();
        param.setStSearch("columnList");
        FormatCond cond = new FormatCond();
        // A raw condition string on the columnList search's own fields, which narrows it to two
        // columns of cus.
        cond.setCondString("tableSchema = database() and tableName = 'cus' and columnName in ('code', 'desc')");
        param.getAppendConds().add(cond);

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        assertEquals(2, table.size());
        assertEquals("code", table.getString(1, "columnName"));
        assertEquals("ce01_core.code", table.getString(1, "messCode"));
        // In this search, the field code holds the column's label in the dictionary, and messCode
        // holds the label's message code.
        assertEquals("Cus-Code", table.getString(1, "code"));
    }

    @Test
    public void aConditionWithOrStaysWithinItsOwnParentheses() {
        StParameter param = new StParameter();
        param.setStSearch("columnList");
        FormatCond cond = new FormatCond();
        cond.setCondString("tableSchema = database() and tableName = 'cus'");
        param.getAppendConds().add(cond);
        cond = new FormatCond();
        // If this OR were not enclosed in parentheses, it would override the first condition and
        // let in columns of other tables; the result of 2 shows it stays enclosed.
        cond.setCondString("columnName = 'code' or columnName = 'desc'");
        param.getAppendConds().add(cond);

        assertEquals(2, new SearchEJB().searchData(param).getResultTable().size());
    }

    @Test
    public void theUserScreenFindsTheBusinessEntitiesItIsGivenAsItsMenuLooksThemUp() throws Exception {
        CawDs.runUpdate("insert into dept (id, code, `desc`, beDept) values (1, 'B1', 'Business one', 1), (2, 'B2', 'Two', 1),"
                + " (3, 'B3', 'Three', 1)");
        FormatCond cond = new FormatCond();
        // CusrnpUserListener.resetBeRightList: the user's business entities that the search finds
        cond.setCondString("a.id in(1,3)");

        // getSearchDto answers a map keyed by id, and the copied key set checks both which ids are
        // found and their order.
        assertEquals(List.of(1L, 3L), List.copyOf(StLookupLib.getSearchDto("beId_all", List.of(cond), 0L, "user", true).keySet()));
    }

    @Test
    public void theBusinessEntityLookupListsOnlyTheDepartmentsThatAreBusinessEntities() throws Exception {
        // Both departments are inside the condition's ids, but only 4 is marked beDept.
        CawDs.runUpdate("insert into dept (id, code, `desc`, beDept) values (4, 'HQ', 'Head office', 1), (5, 'D10', 'Sales dept', 0)");
        FormatCond cond = new FormatCond();
        cond.setCondString("a.id in(4,5)");

        assertEquals(List.of(4L), List.copyOf(StLookupLib.getSearchDto("beId", List.of(cond), 0L, "user", true).keySet()));
    }
}
