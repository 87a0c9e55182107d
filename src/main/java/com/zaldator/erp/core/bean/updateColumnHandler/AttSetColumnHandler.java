/*
 * Restricts an update column's lookup to rows whose appModule matches the module named in the
 * dto's "module" parameter. The lookupParameter hook treats the event source as the lookup's
 * StParameter and adds one equality condition to its appended conditions. A missing module name,
 * or one that CawGlobal does not resolve, leaves the lookup unfiltered.
 */
package com.zaldator.erp.core.bean.updateColumnHandler;

import com.zaldator.bean.dto.UpdateColumnHandlerDto;
import com.zaldator.bean.updateColumnHandler.LookUpColumnHandler;
import com.zaldator.core.share.annotation.UpdateColumnHandlerConfig;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.LookupDecorateEvent;

@UpdateColumnHandlerConfig(handlerType = "attSetColumnHandler")
public class AttSetColumnHandler extends LookUpColumnHandler {


    @Override
    public void lookupParameter(LookupDecorateEvent event, UpdateColumnHandlerDto dto) {
        String moduleName = ConvertLib.toString(dto.getParam("module"));
        // With no module name there is nothing to filter by, so the lookup keeps its default
        // conditions.
        if (moduleName == null || moduleName.isEmpty()) return;

        Module module = CawGlobal.getModule(moduleName);
        // An unknown module name adds no condition either, so a mistyped parameter widens the
        // lookup instead of emptying it.
        if (module == null) return;

        StParameter param = (StParameter) event.getSource();
        FormatCond cond = new FormatCond();
        cond.setLeftField("appModule");
        cond.setOperator("=");
        // The right side is the module name string from the parameter, e.g. "sales" gives
        // appModule = sales.
        cond.setRightField(moduleName);
        param.getAppendConds().add(cond);
    }
}
