/*
 * Tells the import process which main-table columns to skip for modules of the ce01_trdgac app.
 * viewCode and expired are always skipped. rev is skipped unless the business entity's version
 * setting for the module is "ManualUpdate".
 */
package com.zaldator.erp.trdgac.stCodeHandler;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.localinterface.general.UpdateVersionSettingLocal;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public class StockAddInHandler extends EntityHandlerAdapter{

    @Override
    public Map<String, Set<String>> getImportSkipColumn(String moduleName, long beId) {
        // Modules of other apps get null rather than a skip map.
        if(!MacUtil.matchAppModuleItself(moduleName, "ce01_trdgac")) return null;
        Module module = (Module) CawCache.getObject("moduleCache", moduleName);
        Map<String, Set<String>> skipMap = new HashMap<>();
        Set<String> skipSetM = new HashSet<>();
        boolean manualUpdateRev = false;
        UpdateVersionSettingLocal ejb = null;
        try {
            // If the lookup throws, the stack trace is printed and ejb stays null. rev is then
            // skipped, as if the setting were not manual.
            ejb = JNDILocator.getInstance().lookupEJB("UpdateVersionSettingEJB", UpdateVersionSettingLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if(ejb != null) {
            VersionType versionType = ejb.getModuleSetting(beId, moduleName);
            // Putting the constant first makes a null type compare as false, though versionType
            // itself is dereferenced.
            if ("ManualUpdate".equals(versionType.getType())) {
                manualUpdateRev = true;
            }
        }
        if(!manualUpdateRev) skipSetM.add("rev");
        skipSetM.add("viewCode");
        skipSetM.add("expired");
        // The skip set is keyed by the main table name of the module taken from "moduleCache".
        skipMap.put(module.getMainTable(), skipSetM );
        return skipMap;
    }
}
