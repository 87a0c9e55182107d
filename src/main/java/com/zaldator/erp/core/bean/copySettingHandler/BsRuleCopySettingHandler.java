/*
 * Before a copy, cuts the entity's bsrulet rows down to those whose ruleNo already exists in the
 * rule setting fetched from the erp/bsrule/getRuleSetting service for toBeId. The rows stay as
 * they are if the entity has no bsrulet table or the service returns null.
 */
package com.zaldator.erp.core.bean.copySettingHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class BsRuleCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
        SqlTable bsrulet = entity.getData("bsrulet");
        if (bsrulet != null){
            List<SqlTable> result = ErpQueryUtil.getWsDataList("erp/bsrule/getRuleSetting/"+ toBeId);
            SqlTable myTable = null;
            if (result != null) {
                // Only the first table in the service result is used as the lookup source.
                myTable = result.get(0);
            }
            if (myTable != null) {
                TableStaticIndexAdapter myTableIndex =
                        MacUtil.getStaticIndex(myTable, new String[] {"ruleNo"});
                // Rows are numbered from 1 and walked from last to first, so deleting row i never
                // shifts a row that is still to be checked.
                for (int i=bsrulet.size();i>=1;i--) {
                    int rec = myTableIndex.seek(MacUtil.getIndexStr(bsrulet, i, new String[] {"ruleNo"}));
                    // A seek result of zero or less means that this row's ruleNo has no match in
                    // the target's rule table.
                    if(rec <= 0){
                        bsrulet.deleteRow(i);
                    }
                }
            }
        }
        return null;
    }
}
