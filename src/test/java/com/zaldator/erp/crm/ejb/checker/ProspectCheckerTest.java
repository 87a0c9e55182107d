package com.zaldator.erp.crm.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.Map;

import org.junit.Test;

/**
 * A prospect (module prospect of ce01_crm) saved with three contact lines: the lines without an item number get their
 * row's, a line that has one keeps it, so that the prospect label lists the contacts in their order.
 */
public class ProspectCheckerTest {

    @Test
    public void contactLinesWithoutItemNumbersAreNumberedInTheirOrder() {
        SqlTable cust = new SqlTable();
        cust.setName("cust");
        cust.addField(new SqlTableField("itemNo", Integer.class));
        cust.addField(new SqlTableField("man", String.class));
        for (String man : new String[] {"Ann", "Bob", "Cy"}) {
            cust.setValue(cust.addRow(), "man", man);
        }
        cust.setValue(3, "itemNo", 7);
        SqlEntity prospect = new SqlEntity();
        prospect.setSubDatas(Map.of("cust", cust));
        SeSaveParam save = new SeSaveParam("prospect");
        save.setSqlEntity(prospect);

        new ProspectChecker().resolveItemNo(save);
        assertEquals(1, cust.getInteger(1, "itemNo"));
        assertEquals(2, cust.getInteger(2, "itemNo"));
        assertEquals(7, cust.getInteger(3, "itemNo"));
    }
}
