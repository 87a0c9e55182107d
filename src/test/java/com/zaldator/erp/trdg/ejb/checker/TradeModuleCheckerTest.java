package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The zero quantity check of a trading save (TradeModuleChecker.checkSetting) in a business entity whose trading setting
 * neither saves nor removes lines without quantity: the product bar codes, whose lines keep theirs in barCodeQty, save as
 * "Generate from the stock" fills them; a sales order's line of quantity 0 is refused.
 */
public class TradeModuleCheckerTest {

    private static final String DB = "erp_test_trade_module";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        SqlTable tradingfile = new SqlTable();
        tradingfile.addField(new SqlTableField("saveWhenZeroQty", Boolean.class));
        tradingfile.addField(new SqlTableField("removeZeroQty", Boolean.class));
        tradingfile.addRow();
        tradingfile.setValue(1, "saveWhenZeroQty", false);
        tradingfile.setValue(1, "removeZeroQty", false);
        Map<String, SqlTable> setting = new HashMap<>();
        setting.put("tradingfile", tradingfile);
        CawCache.putObject("trdg_tradingSetting", 1L, setting);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.remove("trdg_tradingSetting", 1L);
        TestDatabase.drop(DB);
    }

    /** A new record of the module with one line of product 5 and no quantity. */
    private static CheckMsg save(String module, String footer) throws Exception {
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam(module)).getEntity();
        entity.getMainData().setValue(1, "beId", 1L);
        entity.getMainData().setValue(1, "tDate", DateLib.parseDate("2026-12-17"));
        int row = entity.getData(footer).addRow();
        entity.getData(footer).setValue(row, "proId", 5L);
        SeSaveParam param = new SeSaveParam(module);
        param.setSqlEntity(entity);
        return new TradeModuleChecker().checkSetting(param);
    }

    @Test
    public void generatedBarCodesSaveWithoutQuantityAndAnOrdersLineWithoutIsRefused() throws Exception {
        assertNull(save("proBarCode", "probarcodet"));
        assertNotNull(save("oldso", "sot"));
    }

    /** The consignment order, delivery and return register the trading checks, so their lines without quantity are refused. */
    @Test
    public void aConsignmentOrdersDeliverysOrReturnsLineWithoutQuantityIsRefused() throws Exception {
        for (String[] module : new String[][] {{"consignCo", "consigncot"}, {"consignCdn", "consigncdnt"}, {"consignCsr", "consigncsrt"}}) {
            assertTrue(module[0], CawGlobal.getModule(module[0]).getChecker().containsKey(TradeModuleChecker.class.getName()));
            assertNotNull(module[0], save(module[0], module[1]));
        }
    }
}
