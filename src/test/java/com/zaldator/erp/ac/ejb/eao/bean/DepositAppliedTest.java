package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.core.ejb.eao.bean.util.ErpQueryEJB;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A deposit that a receipt of a multi receipt applies: customer 7 received 300 in advance (receipt 6); receipt 8, which
 * multi receipt 3 made, settles invoice 5 (500) with 400 from the bank and 100 of that deposit. The deposit footers'
 * check finds the deposit by its key (getDepositReceipt, as MultiRecChecker asks it for each debtor) with 200 left, the
 * deposit lookup's filter gives what is left leaving out the multi receipt's own receipt, and the lookup lists it.
 */
public class DepositAppliedTest {

    private static final String DB = "erp_test_depoapplied";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into chacc (id, code, isCorrAccAR) values (1101, '1100', 1), (4001, '4000', 0), (1201, '1200', 0);"
                + " insert into cus (id, code, `desc`) values (7, 'C007', 'Kowloon Trading'), (9, 'C009', 'Shatin Stores');"
                + " insert into mainrecreg (id, code, multiRecId) values (6, 'RR0006', 0), (8, 'MR0003-C007', 3);"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values"
                + " (1, 1, 'JV0001', '2026-11-10', 'Y', 'recReg', 6), (2, 1, 'JV0002', '2026-11-12', 'Y', 'arTran', 5),"
                + " (3, 1, 'JV0003', '2026-11-20', 'Y', 'recReg', 8);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, debtorType, cusId) values"
                + " (1, 1, 1201, -1, 300, 300, 1, '', 0), (1, 2, 1101, 1, 300, 300, 1, 'cus', 7),"
                + " (2, 1, 1101, -1, 500, 500, 1, 'cus', 7), (2, 2, 4001, 1, 500, 500, 1, '', 0),"
                + " (3, 1, 1201, -1, 400, 400, 1, '', 0), (3, 2, 1101, -1, 100, 100, 1, 'cus', 7), (3, 3, 1101, 1, 500, 500, 1, 'cus', 7);"
                + " insert into accdfrefsource (sourceType, sourceId, sourceLot, tranType, tranId) values"
                + " ('arTran', 5, '', 'recReg', 8), ('recReg', 6, '', 'recReg', 8);"
                + " insert into recregt (hId, sTranType, sTranId, amt, domAmt, curId) values (8, 'arTran', 5, 500, 500, 1);"
                + " insert into recregdepo (hId, sTranType, sTranId, depoAmt, curDomDepoAmt, curId) values (8, 'recReg', 6, 100, 100, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aDepositAppliedByAMultiReceiptsReceiptIsLeftWithTheRest() {
        SqlTable depoList = new SqlTable();
        for (String field : new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"}) {
            depoList.addField(new SqlTableField(field, field.endsWith("Id") ? Long.class : String.class));
        }
        int row = depoList.addRow();
        depoList.setValue(row, "sTranType", "recReg");
        depoList.setValue(row, "sTranId", 6L);
        depoList.setValue(row, "refType", "");
        depoList.setValue(row, "sorId", 0L);
        depoList.setValue(row, "lot", "");
        String orderList = MacXMLUtil.buildXmlString(depoList, new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"},
                new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"});
        // asked for another debtor of the multi receipt, as the check asks for each
        SqlTable left = new ErpQueryEJB().getDepositReceipt(1, 0, "(`aiType`) values ('cus')", 9, 0, "2026-11-30", orderList,
                "recReg", true, "").get(0);
        assertEquals(1, left.size());
        assertEquals(200, left.getDouble(1, "balAmt"), 1e-9);

        String outstand = "select calc_fin_outstand2('depo', 'multiRec', %d, 'recReg', 6, '', 0, '', '2026-11-30') as bal";
        assertEquals(200, CawDs.getSqlResult(String.format(outstand, 0)).getDouble(1, "bal"), 1e-9);
        assertEquals(300, CawDs.getSqlResult(String.format(outstand, 3)).getDouble(1, "bal"), 1e-9);

        SqlTable lookup = CawDs.getSqlResult("select amt, AIId from v_depoapp where side = 'ar' and sTranType = 'recReg' and sTranId = 6");
        assertEquals(1, lookup.size());
        assertEquals(300, lookup.getDouble(1, "amt"), 1e-9);
        assertEquals(7, lookup.getLong(1, "AIId"));
    }
}
