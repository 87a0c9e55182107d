/*
 * Applies a finance template to metadata that is generated from rows of a definition table. It
 * sets a module's attachment flag from the JSON in the row's "backEndInfo" column and substitutes
 * the module name into the module's parameters. It also tags menu items with the finance template
 * and adds void, print and preview functions to menus whose module is registered. Finally, it
 * relabels the module's footer table. Each method mutates the passed metadata object in place.
 */
package com.zaldator.erp.ac.share.template;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.CawUeHelper;

public class FinanceTemplateHelper extends CawUeHelper {

    private static final long serialVersionUID = -4595122892971438221L;

    public void initModuleInfo(SqlTable ue, int row, Module module) {
        // An empty JSON string turns attachments off rather than keeping the module's earlier
        // flag.
        String jsonStr = ue.getString(row, "backEndInfo");
        if (!StringLib.isEmpty(jsonStr)) {
            FinanceOption option = JSON.parseObject(jsonStr, FinanceOption.class);
            module.setUseAttach(option.isSupportAttachment());
        } else {
            module.setUseAttach(false);
        }

        if (module.getParam() != null) {
            // Only values of existing keys are replaced, e.g. "@module@_list" becomes "sales_list"
            // for a module named "sales".
            for (String key : module.getParam().keySet()) {
                String value = module.getParam().get(key);
                module.getParam().put(key, value.replace("@module@", module.getName()));
            }
        }
    }

    public void initMenuInfo(SqlTable ue, int row, MenuItemConfig smenu) {
        if (smenu != null) {
            smenu.getParam().put("template", "finance");
        }
    }

    @Override
    public void handleMenu(MenuItemConfig smenu, SqlTable ue, int row) {
        if (smenu != null) {
            super.handleMenu(smenu, ue, row);

            // The three functions are added after the inherited menu handling, and only when the
            // menu's module resolves in the global registry.
            Module module = CawGlobal.getModule(smenu.getModule());
            if (module != null) {
                smenu.getFuncs().add("void");
                smenu.getFuncs().add("Print");
                smenu.getFuncs().add("Preview");
            }
        }
    }

    public void initDataDictInfo(SqlTable ue, int row, Module module, DdTable dTable) {
        // The footer table is recognised by name alone: the module name plus "t", e.g. "sales"
        // gives "salest".
        if (dTable.getName().equals(module.getName() + "t")) {
            dTable.setMess("ce01_ac.footerTableName");
        }
    }
}
