/*
 * Before an entity is imported, handles the "vds" module of the ce01_vehd app. It takes the main
 * footer table, whose name comes from the module's "mainFooter" parameter, and the "vdsprot"
 * table. It passes both to TradeUtil.assignImportFooterKey, matched on sourceType and sourceId.
 */
package com.zaldator.erp.vehd.entityHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class VehdHandler extends EntityHandlerAdapter {

    @Override
    public void handlerEntityBeforeImport(SqlEntity entity) {
        String moduleName = entity.getModuleType();
        if (!MacUtil.matchAppModule(moduleName, "ce01_vehd")) {
            return;
        }
        Module module = CawGlobal.getModule(moduleName);
        // The null check guards the module.getParam() call below.
        if(module!=null && moduleName.equals("vds")) {
            SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
            SqlTable proTable = entity.getData("vdsprot");
            TradeUtil.assignImportFooterKey(mainFooter, new String[]{"sourceType", "sourceId"}, proTable, new String[]{"sourceType", "sourceId"});
        }

    }
}
