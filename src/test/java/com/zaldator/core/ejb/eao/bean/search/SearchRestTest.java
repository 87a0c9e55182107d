/*
 * Seeds a throwaway database with three beperiod rows and binds an AccountPeriodSlave before any
 * test runs. The test then sends a StParameter to SearchEJB.wsSearchData as a JSON string, with
 * one appended condition, and expects a 200 response. It reads the response's String entity back
 * into a SqlTable.
 */
package com.zaldator.core.ejb.eao.bean.search;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.core.ejb.eao.search.slave.AccountPeriodSlave;

import com.alibaba.fastjson.JSON;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A lookup at search/searchData, sent and read as RootQueryUtil sends and reads it. */
public class SearchRestTest {

    /**
     * One constant names the database for both create and drop, so each run removes what it made.
     */
    private static final String DB = "erp_test_fwrest";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // Only beId 1 has monthlyEnable 1, so the condition monthlyEnable = 1 should leave exactly
        // the "monthly" row.
        CawDs.runUpdate("insert into beperiod (beId, accPrdType, monthlyEnable) values"
                + " (1, 'monthly', 1), (2, 'weekly', 0), (0, 'udf', 0)");
        // Binds the slave under this name, typed as SearchSlave, before the search in the test
        // runs.
        TestNaming.bind("ce01_core/AccountPeriodSlave", SearchSlave.class, new AccountPeriodSlave());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void bodyParameterGivesTheRowsAsATable() {
        StParameter param = new StParameter();
        param.setStSearch("accountPeriod");
        param.setNeedShow(true);
        FormatCond cond = new FormatCond();
        cond.setLeftField("accountPeriod.monthlyEnable");
        cond.setOperator("=");
        // The right side is the literal text "1", compared with the monthlyEnable column.
        cond.setRightField("1");
        param.getAppendConds().add(cond);

        // The whole parameter travels as one JSON string body, not as separate query values.
        Response res = new SearchEJB().wsSearchData(JSON.toJSONString(param));

        assertEquals(200, res.getStatus());
        SqlTable table = JSON.parseObject((String) res.getEntity(), SqlTable.class);
        // Rows are read from index 1, so getString(1, ...) is the single row that matched.
        assertEquals(1, table.size());
        assertEquals("monthly", table.getString(1, "accPrdType"));
    }
}
