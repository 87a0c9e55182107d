/*
 * Creates a test database, registers search beans under the names SearchEJB and
 * ce01_core/MacSearchEJB, inserts one customer shipping row whose code holds an apostrophe, and
 * asks TradingHandler.getIdByCode to map that code to its id for a sales order entity.
 */
package com.zaldator.erp.trdg.stCodeHandler;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The import's code to id lookup of the trading modules (TradingHandler.getIdByCode), on the tests' database. */
public class TradingHandlerTest {

    private static final String DB = "erp_test_trdg_handler";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        // The MacSearchEJB subclass sets its search and curdEAO fields in an instance initializer,
        // as nothing else fills them in this test.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void anImportedShippingCodeWithAnApostropheFindsItsId() throws Exception {
        // The doubled quote is SQL escaping, so the stored shipCode is O'NEIL; hId 5 matches the
        // order's cusId below.
        CawDs.runUpdate("insert into cusship (id, hId, shipCode) values (31, 5, 'O''NEIL')");
        SqlTable main = new SqlTable();
        main.addField(new SqlTableField("cusId", Long.class));
        main.setValue(main.addRow(), "cusId", 5L);
        SqlEntity order = new SqlEntity();
        order.setModuleType("oldso");
        order.setMainData(main);
        Map<String, Long> ids = new TradingHandler().getIdByCode("salesShipCode", "oldso", Collections.singletonList("O'NEIL"), 1L, null,
                order, "mainso", "shipCodeId", 1, null);
        // The returned map is keyed by the code exactly as passed, apostrophe included.
        assertEquals(Long.valueOf(31), ids.get("O'NEIL"));
    }
}
