/*
 * Fills message columns of a stock query row from cached metadata. tranTypeMess comes from the
 * module named by tranType, exceptionUcOptionMess from the cached ucOption list, and statusMess
 * from the status option pattern. Each step runs only when its source field exists and writes only
 * on a match, so unmatched rows keep their prior values. pass returns true on every path.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.trdg.share.meta.ucoption.UcOption;

import java.util.List;

public class AllStockQueryHandler extends QueryRowHandler {

    @Override
    protected void init() {

    }

    @Override
    protected boolean pass(SqlTable rowData) {
        if (rowData.isFieldExist("tranType")) {
            Module module = CawGlobal.getModule(rowData.getString(1, "tranType"));
            // An unknown tranType leaves tranTypeMess unchanged instead of blanking it.
            if (module != null) {
                rowData.setString(1, "tranTypeMess", CawGlobal.getMess(module.getMess()));
            }
        }
        // A null option skips only the option lookup; the status step below still runs for that row.
        if (rowData.isFieldExist("exceptionUcOption")) {
            String option = rowData.getString(1, "exceptionUcOption");
            if (option != null){
                List<UcOption> ucOptionList = (List<UcOption>) CawCache.getObject("trdg_ucOption", "ucOption");
                for (UcOption ucOption : ucOptionList) {
                    // The first entry whose name equals the option wins, and later duplicates are
                    // never reached.
                    if (ucOption.getName().equals(option)) {
                        rowData.setString(1, "exceptionUcOptionMess", CawGlobal.getMess(ucOption.getMess()));
                        break;
                    }
                }
            }
        }
        if(rowData.isFieldExist("status") && rowData.isFieldExist("statusMess")){
            String status = rowData.getString(1, "status");
            // This early return ends only the status step, which is the last step, so the row is
            // still accepted.
            if (status == null || status.equals("")){
                return true;
            }
            OptionsPattern op = (OptionsPattern) CawCache.getObject("patternCache", "status");
            for(OptionItem oi : op.getItems()){
                // Matching uses the option value, so statusMess gets the translated label of the
                // first option whose value equals status.
                if (oi.getValue().equals(status)){
                    rowData.setString(1, "statusMess", CawGlobal.getMess(oi.getLabel()));
                    break;
                }
            }
        }
        return true;
    }
}
