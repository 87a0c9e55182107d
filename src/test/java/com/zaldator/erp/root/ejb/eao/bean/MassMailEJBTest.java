/*
 * Creates a test database, then runs MassMailEJB's column search with a where clause and checks
 * that the one column found is named as table and column joined by a dot. The setup runs before
 * the test and the teardown after it.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A mass mail's PDF group fields, kept as "table.column" in groupList, are found again as MassMailBean.prepareData asks for them. */
public class MassMailEJBTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void theGroupFieldsAreFoundByTableAndColumn() {
        MassMailEJB ejb = new MassMailEJB();
        // A bean made with new gets no injected fields, so its curdEAO is set here before the
        // search.
        ejb.curdEAO = new SqlTableCurdEAO();

        // The "1 = 2 or" branch is always false, so only the tableName and columnName pair picks
        // the row.
        SqlTable columns = ejb.searchColumnList("id != 0 and (1 = 2 or (tableName = 'mainartran' and columnName = 'cusId'))");

        assertEquals(1, columns.size());
        assertEquals("mainartran.cusId", columns.getString(1, "code"));
    }
}
