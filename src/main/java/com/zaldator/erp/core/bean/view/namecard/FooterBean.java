/*
 * Builds a script that moves the top window to the module page of a namecard's record and then
 * hides the namecard. getModuleId turns the namecard into the id that page expects. getOpenScript
 * puts that id, plus a business-entity id when the module allows one, into the frame hash for the
 * namecard's menu code.
 */
package com.zaldator.erp.core.bean.view.namecard;

import com.zaldator.bean.view.NamecardData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.WebUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

@ManagedBean(name = "erpFooterNamecardBean")
@ApplicationScoped
public class FooterBean implements Serializable {

    private static final long serialVersionUID = 7953022436369968633L;

    /**
     * Uses the search info's access field as the id when that field is set and the lookup finds
     * exactly one row. Otherwise, including zero or several rows, it falls back to the namecard's
     * own id as a string.
     */
    public String getModuleId(NamecardData viewData) {

        StSearchInfo info = CawGlobal.getSearchInfo(viewData.getLookupType());

        if (info == null || StringLib.isEmpty(info.getAccessField()))
            return viewData.getId() + "";

        SqlTable myTable = ErpQueryUtil.searchData( viewData.getBeId(),viewData.getLookupType(), viewData.getId());

        if (myTable != null && myTable.size() == 1)
            return myTable.getValueStr( 1, info.getAccessField());

        return viewData.getId() + "";
    }

    public String getOpenScript() {
        NamecardData viewData = WebUtil.getViewData();
        if (viewData != null) {
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(getModuleId(viewData)));

            String menuCode = viewData.getMenuCode();

            // beId is added only when it is positive and the menu's module exists and reports
            // showBeOption.
            if (viewData.getBeId() > 0) {
                MenuItemConfig menuItem = CawGlobal.getNavMenu(menuCode);

                if (menuItem != null) {
                    Module module = CawGlobal.getModule(menuItem.getModule());

                    if (module != null && module.showBeOption())
                        params.put("beId", String.valueOf(viewData.getBeId()));
                }
            }

            return "top.location.hash = '" + WebUtil.getFrameHash(menuCode, params)
                    + "';parent.window.ncHandler.hideNamecard();";
        }
        // Without view data there is nothing to open, so an empty script is returned.
        return "";
    }
}
