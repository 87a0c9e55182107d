/*
 * Calls VehicleChecker.routeChecker with a vehicle save built in memory, one vehroute row per
 * call. The database holds routes R1 and R2 and two schedules: VDS1 with no vehicle on R1, and
 * VDS2 on vehicle 5 with R2. A null result lets the save go on; otherwise getInfo_desc carries the
 * message.
 */
package com.zaldator.erp.vehd.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A vehicle's routes against the delivery schedules that use them (VehicleChecker.routeChecker): a new vehicle is not
 * taken for the schedules without a vehicle; a saved one keeps the routes its schedules use.
 */
public class VehicleCheckerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_vehicle");
        // VDS1 has vehicleId 0 and route 1; VDS2 belongs to vehicle 5 and uses route 2.
        CawDs.runUpdate("insert into route (id, code) values (1, 'R1'), (2, 'R2');"
                + " insert into mainvds (id, code, vehicleId, routeId) values (1, 'VDS1', 0, 1), (2, 'VDS2', 5, 2)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_vehicle");
    }

    /**
     * Only the vehroute sub table is filled, with one row holding the given route; an id of 0 is a
     * vehicle not yet saved.
     */
    private static SeSaveParam save(long id, long routeId) {
        SqlTable vehroute = new SqlTable();
        vehroute.setName("vehroute");
        vehroute.addField(new SqlTableField("routeId", Long.class));
        vehroute.setValue(vehroute.addRow(), "routeId", routeId);
        SqlEntity vehicle = new SqlEntity();
        vehicle.setSubDatas(Map.of("vehroute", vehroute));
        SeSaveParam save = new SeSaveParam("vehicle");
        save.setSqlEntity(vehicle);
        save.setEntityId(id);
        return save;
    }

    @Test
    public void aNewVehicleSavesAndASavedOneKeepsTheRoutesItsSchedulesUse() {
        // Id 0 with route 2 passes, so VDS1, whose vehicleId is 0, is not counted as this
        // vehicle's schedule.
        assertNull(new VehicleChecker().routeChecker(save(0, 2)));
        // Vehicle 5 keeping only route 1 drops route 2, which VDS2 uses, so the check fails with
        // both codes in the message.
        assertEquals("Route(R2) is used in Delivery schedule(VDS2) and cannot be changed",
                new VehicleChecker().routeChecker(save(5, 1)).getInfo_desc());
    }
}
