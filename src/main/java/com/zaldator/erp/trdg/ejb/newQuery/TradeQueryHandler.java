/*
 * Replaces codes in a query row with display text. If a row carries ce01Module, sourceType and
 * sourceTypeMess, it looks up sourceType in the business flow for that module. If that finds
 * nothing, it tries the module registered under the sourceType code. For the st and stlot modules
 * it also swaps the genType value for the label of the matching stOrigin option. pass returns true
 * in every case.
 */
package com.zaldator.erp.trdg.ejb.newQuery;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

public class TradeQueryHandler extends QueryRowHandler {

    @Override
    protected void init() {

    }

    @Override
    protected boolean pass(SqlTable rowData) {
        // All three fields must exist, and rows missing any one of them keep sourceTypeMess as
        // queried.
        if(rowData.isFieldExist("ce01Module") && rowData.isFieldExist("sourceType") && rowData.isFieldExist("sourceTypeMess")){
            BsFlow bsFlow = BsFlowUtil.getBsFlow(rowData.getString(1,"ce01Module"));
            // Starting empty means a missing flow or flow item leaves mess empty, which sends the
            // lookup to the module fallback below.
            String mess = "";
            if(bsFlow != null){
                BsFlowItem item = bsFlow.getSourceTypeList().get(rowData.getString(1,"sourceType"));
                if(item != null)
                    mess = item.getMess();
            }
            // The same sourceType code is tried as a module code when the flow gave no text or an
            // empty one.
            if(StringLib.isEmpty(mess)){
                Module module = CawGlobal.getModule(rowData.getString(1,"sourceType"));
                if(module != null)
                    mess = module.getMess();
            }
            // The key goes through CawGlobal.getMess even when both lookups failed and mess is
            // still empty.
            rowData.setString(1,"sourceTypeMess", CawGlobal.getMess(mess));
        }

        // set mess for genType
        if(rowData.isFieldExist("ce01Module") && rowData.isFieldExist("genType")  && MacUtil.isIn(rowData.getString(1,"ce01Module"), new String[]{"st", "stlot"})){
            // Only ce01Module values st or stlot reach here, and the cached stOrigin pattern is
            // fetched again for each row.
            OptionsPattern op = (OptionsPattern) CawCache.getObject("patternCache", "stOrigin");
            for (OptionItem oi : op.getItems()){
                // genType is overwritten in place with its label, so after this step the column
                // holds display text rather than the code. A genType with no matching option keeps
                // its code.
                if (oi.getValue().equals(rowData.getString(1, "genType"))){
                    rowData.setString(1, "genType", CawGlobal.getMess(oi.getLabel()));
                    break;
                }
            }
        }
        return true;
    }
}
