/*
 * Calls two of AcRepProvider's methods by reflection to check that a formula naming another row's
 * code in brackets counts that row's total as one value.
 */
package com.zaldator.erp.ac.ireport.provider.acrep;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import java.lang.reflect.Method;

import org.junit.Test;

/** A statement template row that names another calculated row takes that row's whole value. */
public class AcRepProviderTest {

    @Test
    public void rowOfRowsSubtractsTheWholeRow() throws Exception {
        SqlTable udf = new SqlTable();
        udf.addField(new SqlTableField("code", String.class));
        udf.addField(new SqlTableField("formula", String.class));
        udf.addRow();
        udf.setValue(1, "code", "NET");
        udf.setValue(1, "formula", "500 - 200 + 40");
        udf.addRow();
        udf.setValue(2, "code", "CHK");
        udf.setValue(2, "formula", "1000 - 40 - [NET]");
        AcRepProvider provider = new AcRepProvider();
        // getDeclaredMethod with setAccessible reaches these methods whatever their declared
        // access.
        Method loop = AcRepProvider.class.getDeclaredMethod("loopFormula", SqlTable.class, int.class, int.class, String.class);
        loop.setAccessible(true);
        loop.invoke(provider, udf, 1, 2, "formula");
        Method calc = AcRepProvider.class.getDeclaredMethod("calcFormula", String.class);
        calc.setAccessible(true);
        // NET is 500 - 200 + 40 = 340, so 1000 - 40 - 340 = 620; splicing NET's terms in without
        // brackets would give 1000 - 40 - 500 - 200 + 40 = 300.
        assertEquals(620.0, (Double) calc.invoke(provider, udf.getValueStr(2, "formula")), 0.001);
    }
}
