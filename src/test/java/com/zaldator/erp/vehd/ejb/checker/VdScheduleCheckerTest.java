package com.zaldator.erp.vehd.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The save of a delivery schedule: a line with a source takes the weight and volume of its own product rows and the
 * schedule's vehicle (which the vehicle summary groups on reopening); the header totals count those lines only.
 */
public class VdScheduleCheckerTest {

    /**
     * Makes an empty named table whose listed fields all share one type; fields of other types are
     * added afterwards.
     */
    private static SqlTable table(String name, Class<?> type, String... fields) {
        SqlTable table = new SqlTable();
        table.setName(name);
        for (String field : fields) {
            table.addField(new SqlTableField(field, type));
        }
        return table;
    }

    @Test
    public void aSourcedLineTakesItsProductsTotalsAndTheVehicle() {
        SqlTable main = table("mainvds", Double.class, "beId", "vehicleId", "ttlWeight", "ttlVol");
        main.addRow();
        // vehicleId is held as a Double because the helper gives every header field that type; the
        // checker's result is read back with getLong.
        main.setValue(1, "vehicleId", 7D);
        SqlTable vdst = table("vdst", Double.class, "sourceId", "vehicleId", "gw", "volume", "ttlgw", "ttlvolume", "ttlctn");
        vdst.addField(new SqlTableField("footerKey", String.class));
        vdst.addField(new SqlTableField("sourceType", String.class));
        // The footer keys are right-aligned to six characters, and the product rows below get the
        // same padded strings.
        for (String key : new String[] {"     1", "     2"}) {
            int row = vdst.addRow();
            vdst.setValue(row, "footerKey", key);
            // Only row 1 gets a source id, 5; row 2 stays 0.
            vdst.setValue(row, "sourceId", row == 1 ? 5D : 0D);
        }
        SqlTable vdsprot = table("vdsprot", Double.class, "beId", "proId", "gw", "volume", "ctn", "sourceId");
        vdsprot.addField(new SqlTableField("footerKey", String.class));
        vdsprot.addField(new SqlTableField("sourceType", String.class));
        for (String key : new String[] {"     1", "     2"}) {
            int row = vdsprot.addRow();
            vdsprot.setValue(row, "footerKey", key);
            vdsprot.setValue(row, "proId", 1D);
            // Each product row has gw 2.5, volume 0.5 and 4 cartons. The expected line figures, 10
            // and 2, are 2.5 × 4 and 0.5 × 4.
            vdsprot.setValue(row, "gw", 2.5);
            vdsprot.setValue(row, "volume", 0.5);
            vdsprot.setValue(row, "ctn", 4D);
        }
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("mainvds");
        entity.setMainData(main);
        // LinkedHashMap keeps vdst before vdsprot in the entity's sub tables.
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("vdst", vdst);
        subs.put("vdsprot", vdsprot);
        entity.setSubDatas(subs);
        SeSaveParam param = new SeSaveParam("vds");
        param.setSqlEntity(entity);

        // The checker works on these tables in place; the assertions read the same objects back.
        new VdScheduleChecker().dataChecker(param);
        assertEquals(7L, vdst.getLong(1, "vehicleId"));
        assertEquals(10D, vdst.getDouble(1, "gw"), 0);
        assertEquals(2D, vdst.getDouble(1, "volume"), 0);
        assertEquals(0L, vdst.getLong(2, "vehicleId"));
        assertEquals(10D, main.getDouble(1, "ttlWeight"), 0);
        assertEquals(2D, main.getDouble(1, "ttlVol"), 0);
    }
}
