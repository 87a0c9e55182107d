/*
 * Saves an acRepcn template through AcrepcnChecker.checkEntityValue with the service flag set and
 * one detail row of group 5. The test then checks that the global acCnUdfPositionType pattern is
 * rebuilt with exactly two places, above and below that group.
 */
package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

import org.junit.Test;

/**
 * A class report template (acRepcn) saved through a service (EXTDATE_RUN_CHECK) with one detail row of group 5: the
 * position list offers the places above and below that group.
 */
public class AcrepcnCheckerTest {

    @Test
    public void aServiceSaveRebuildsThePositionListFromTheDetailRows() {
        // The detail table carries only the two group fields the position list is built from.
        SqlTable acrepcnt = new SqlTable();
        acrepcnt.setName("acrepcnt");
        acrepcnt.addField(new SqlTableField("groupFieldId", Long.class));
        acrepcnt.addField(new SqlTableField("groupFieldCode", String.class));
        int row = acrepcnt.addRow();
        acrepcnt.setValue(row, "groupFieldId", 5L);
        acrepcnt.setValue(row, "groupFieldCode", "G5");
        SqlEntity entity = new SqlEntity();
        entity.setSubDatas(Map.of("acrepcnt", acrepcnt));
        SeSaveParam save = new SeSaveParam("acRepcn");
        save.setSqlEntity(entity);
        // The EXTDATE_RUN_CHECK flag in the param's JSON marks this as a service save.
        save.getJsonParam().put("EXTDATE_RUN_CHECK", true);

        new AcrepcnChecker().checkEntityValue(save);
        // The cast goes through Object because the declared return type of getPattern cannot be
        // cast to OptionsPattern directly.
        OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("acCnUdfPositionType");
        assertEquals(2, pattern.getItems().size());
        // Item values read "<place>.<groupFieldId>", so group 5 gives "above.5" first and
        // "below.5" second.
        assertEquals("above.5", pattern.getItems().get(0).getValue());
        assertEquals("below.5", pattern.getItems().get(1).getValue());
    }
}
