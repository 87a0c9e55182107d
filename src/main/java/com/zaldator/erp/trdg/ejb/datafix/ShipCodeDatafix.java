/*
 * Deletes the coremultiflowfield rows that map shipCodeId to shipCodeId, in the Before_Db_StruFix
 * range. Any exception from the delete is discarded without logging, and run returns 0 either way.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;

public class ShipCodeDatafix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from coremultiflowfield");
        sb.append(" where tarFieldName = 'shipCodeId' and srcFieldName = 'shipCodeId' ");
        try{
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
        }
        return 0;
    }
}
