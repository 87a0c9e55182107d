package com.zaldator.erp.ac.ejb.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import java.util.HashMap;

import org.junit.Test;

/** The outstanding invoices' balances handler run without hire-purchase data (no hpdata argument): rows keep their balance. */
public class OutInvBalanceHandlerTest {

    @Test
    public void withoutHpDataTheRowsPassUnchanged() {
        OutInvBalanceHandler handler = new OutInvBalanceHandler();
        handler.start(new HashMap<>(), null, null);
        SqlTable row = new SqlTable();
        row.addField(new SqlTableField("bal", Double.class));
        row.setValue(row.addRow(), "bal", 80d);
        assertTrue(handler.handle(row));
        assertEquals(80, row.getDouble(1, "bal"), 1e-9);
    }
}
