/*
 * A before-save check for a vehicle. It refuses the save when a schedule (mainvds) still uses this
 * vehicle on a route that is no longer in the vehicle's vehroute rows. It builds a list of the
 * route ids being kept, asks the database for schedules of this vehicle whose route is outside
 * that list, and reports the first match by route code and schedule code.
 */
package com.zaldator.erp.vehd.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;

public class VehicleChecker {

    @EntityCheck(actionBreaker = true, range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg routeChecker(SeSaveParam saveParam) {
        // A new vehicle (id 0) has no schedules yet; a schedule without a vehicle holds vehicleId 0 too.
        if (saveParam.getEntityId() <= 0) return null;
        SqlEntity sqlEntity = saveParam.getSqlEntity();
        SqlTable vehroute = sqlEntity.getData("vehroute");
        // The list starts with "0" so the SQL "not in" list is never empty; routes 5 and 7 give
        // "0,5,7". With no routes left, every route of the vehicle's schedules counts as removed.
        String routeList = "0";

        for (int i = 1; i <= vehroute.size(); i++) {
            routeList += "," + vehroute.getLong(i, "routeId");
        }

        // check any delete route is select by mainvds, return routeCode and vdsCode
        String sql = "select a.code as vdsCode, b.code as routeCode from mainvds a, route b where " +
                "a.vehicleId = " + saveParam.getEntityId() + " and a.routeId not in (" + routeList + ") and a.routeId = b.id;";
        SqlTable result = CawDs.getSqlResult(sql);

        // Only the first conflicting row is reported, even if several schedules are affected.
        if (result != null && result.size() > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            // The message template has its %xxxx% placeholder replaced with the route label and
            // code, and its %yyyy% placeholder with the schedule label and code.
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModifyInyyyy").replace("%xxxx%", CawGlobal.getMess("ce01_vehd.route") + "(" + result.getString(1, "routeCode") + ")")
                    .replace("%yyyy%", CawGlobal.getMess("ce01_vehd.vds") + "(" + result.getString(1, "vdsCode") + ")"));
            return msg;
        }

        return null;
    }
}
