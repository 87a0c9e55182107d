package com.zaldator.erp.sggst.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The link keys of a tax report generation setting: a field line gets a key as its screen's data maps name it (left
 * padded to six characters), and the save keeps the data maps' sub footer rows of that key only.
 */
public class TaxRepGenSettingCheckerTest {

    private static SqlTable table(String name, String... fields) {
        SqlTable table = new SqlTable();
        table.setName(name);
        for (String field : fields) {
            table.addField(new SqlTableField(field, String.class));
        }
        return table;
    }

    @Test
    public void aFieldLineGetsThePaddedKeyItsSubFooterRowsUse() {
        SqlTable settingt = table("taxrepgensettingt", "component", "fieldName", "hfField", "udfString", "linkKey");
        int line = settingt.addRow();
        settingt.setValue(line, "component", "field");
        settingt.setValue(line, "fieldName", "SupplyValueSGD");
        SqlTable subFooter = table("taxrepgendatasubfooter", "footerKey", "linkKey", "fsOption", "mapField");
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("taxrepgensetting");
        entity.setMainData(table("taxrepgensetting", "fileFormat"));
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("taxrepgensettingt", settingt);
        subs.put("taxrepgendatamap", table("taxrepgendatamap", "footerKey"));
        subs.put("taxrepgendatasubfooter", subFooter);
        entity.setSubDatas(subs);
        SeSaveParam param = new SeSaveParam("taxRepGenSetting");
        param.setSqlEntity(entity);

        TaxRepGenSettingChecker checker = new TaxRepGenSettingChecker();
        checker.genLinkKey(param);
        assertEquals("     1", settingt.getString(1, "linkKey"));
        // the data maps' columns of the line (field_linkKey_1) give sub footer rows of its key, padded as the screen pads
        // it; saved again, the line keeps its key and the row of a key that no line has is gone
        for (String key : new String[] {"     1", "     7"}) {
            int row = subFooter.addRow();
            subFooter.setValue(row, "footerKey", "     1");
            subFooter.setValue(row, "linkKey", key);
            subFooter.setValue(row, "fsOption", "field");
            subFooter.setValue(row, "mapField", "art.preTaxDomAmt");
        }
        checker.genLinkKey(param);
        assertEquals("     1", settingt.getString(1, "linkKey"));
        assertEquals(1, subFooter.size());
        assertEquals("     1", subFooter.getString(1, "linkKey"));
    }
}
