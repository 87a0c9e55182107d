/*
 * Prepares journal views so that project fields mirror the analysis-code fields mapped to them.
 * footerCellVisible hides project-related columns of the t and extt footer tables when project
 * management is off for the business entity. prepareForData, for each footer row, copies the
 * mapped analysis-code value into pjId, voId and the cost and price tree id fields, or zeros a
 * field that has no mapping.
 */
package com.zaldator.erp.pjmac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjmac.share.PjmAcUtil;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.erp.sho.share.SHOUtil;

public class PjmViewJlListener extends BaseListener {

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {

        // The t footer belongs to viewJl and extt to viewExtJl, the same tables prepareForData
        // fills.
        if (tableName.equals("t")) {

            // hide project fields when project management is disabled
            long beId = controller.getBeId();

            if (!PjmUtil.enablePjm(beId) && PjmUtil.isPjmRelatedFields(columnName))
                return false;

            PjmUtil.enablePjm(beId);
        }

        if (tableName.equals("extt")) {

            // hide project fields when project management is disabled
            long beId = controller.getBeId();

            if (!PjmUtil.enablePjm(beId) && PjmUtil.isPjmRelatedFields(columnName))
                return false;

            PjmUtil.enablePjm(beId);
        }

        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public void prepareForData(ModuleAction action) {
        super.prepareForData(action);

        SqlTable jlFooter = null;
        // Only viewJl and viewExtJl pick a footer table; for any other module jlFooter stays null.
        if (this.getModule().equals("viewJl")) {
            jlFooter = controller.getEntity().getData("t");
        }

        if (this.getModule().equals("viewExtJl")) {
            jlFooter = controller.getEntity().getData("extt");
        }

        if (!SHOUtil.hasData(jlFooter))
            return;

        // Iterating the table yields row indexes, which the getters and setters below take.
        for (int rec : jlFooter) {
            String[] fieldNames = new String[]{
                    "pjId",
                    "voId",
                    PjmStaticVar.TreeConfig.TreeType.Cost.getIdField(),
                    PjmStaticVar.TreeConfig.TreeType.Price.getIdField()
            };

            // copy project values from their analysis code fields
            for (String fieldName : fieldNames) {
                String aiField = PjmAcUtil.getAiCodeFieldForPjm(fieldName);
                // A project field with no analysis-code mapping is reset to 0 rather than left
                // with stale data.
                if (StringLib.isEmpty(aiField)) {
                    jlFooter.setLong(rec, fieldName, 0L);
                } else {
                    jlFooter.setLong(rec, fieldName, jlFooter.getLong(rec, aiField));
                    // The cost and price tree fields also get a LevelNo companion, filled from the
                    // same analysis-code value; for example, the cost id field gets the cost id
                    // field name plus LevelNo.
                    if (MacUtil.isIn(fieldName, PjmStaticVar.TreeConfig.TreeType.Cost.getIdField(), PjmStaticVar.TreeConfig.TreeType.Price.getIdField())) {
                        jlFooter.setLong(rec, fieldName + "LevelNo", jlFooter.getLong(rec, aiField));
                    }
                }
            }
        }

    }
}
