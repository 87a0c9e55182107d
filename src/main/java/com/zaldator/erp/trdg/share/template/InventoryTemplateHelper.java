/*
 * Configures inventory-template modules, menus and data-dictionary tables from a row of the ue
 * table. initModuleInfo parses the row's backEndInfo JSON into an InventoryOption, copies its
 * flags onto the module, then rewrites @module@ placeholders in every module parameter. The menu
 * methods tag the menu and add print functions, and initDataDictInfo picks message keys by
 * matching table names to the module name plus a suffix.
 */
package com.zaldator.erp.trdg.share.template;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.CawUeHelper;

public class InventoryTemplateHelper extends CawUeHelper {

    private static final long serialVersionUID = -4595122892971438221L;

    public void initModuleInfo(SqlTable ue, int row, Module module) {
        String jsonStr = ue.getString(row, "backEndInfo");
        // With empty backEndInfo only the attachment flag is touched, set to false; udfType and
        // incADisc are not added.
        if (!StringLib.isEmpty(jsonStr)) {
            InventoryOption option = JSON.parseObject(jsonStr, InventoryOption.class);
            module.setUseAttach(option.isSupportAttachment());

            if (option.isPostingModule()) {
                module.getParam().put("udfType", "finance");
            }
            // incADisc is written whenever JSON is present, converted to a string because the
            // parameter map holds string values.
            module.getParam().put("incADisc", ConvertLib.toString(option.isIncADisc()));
        } else {
            module.setUseAttach(false);
        }

        // replace the @module@ placeholder in parameters with the module name
        if (module.getParam() != null) {
            // Runs after the puts above, so their values are rewritten too; for module po a value
            // @module@t becomes pot.
            for (String key : module.getParam().keySet()) {
                String value = module.getParam().get(key);
                module.getParam().put(key, value.replace("@module@", module.getName()));
            }
        }
    }

    public void initMenuInfo(SqlTable ue, int row, MenuItemConfig smenu) {
        smenu.getParam().put("template", "inventory");
    }

    @Override
    public void handleMenu(MenuItemConfig smenu, SqlTable ue, int row) {
        if (smenu != null) {
            super.handleMenu(smenu, ue, row);

            Module module = CawGlobal.getModule(smenu.getModule());
            // Print and Preview are added only when CawGlobal knows the menu's module, and only
            // after the parent handler has run.
            if (module != null) {

                //add report function
                smenu.getFuncs().add("Print");
                smenu.getFuncs().add("Preview");
            }
        }
    }

    public void initDataDictInfo(SqlTable ue, int row, Module module, DdTable dTable) {

        // init table message
        if (dTable.getName().equals(module.getName() + "t")) {
            dTable.setMess("ce01_trdg.footerTableName");
        }

        if (dTable.getName().equals(module.getName() + "tlot")) {
            dTable.setMess("ce01_trdg.lotnoTableName");
            dTable.setSupportUdf(false);
        }

        if(dTable.getName().equals(module.getName() + "disc")) {
            dTable.setMess("ce01_trdg.addChargeDisc");
        }
    }
}
