/*
 * Narrows a lookup to rows linked to a given module through bsflow. When the handler parameter
 * "module" names a module that CawGlobal knows, an exists condition is appended to the lookup's
 * search parameter.
 */
package com.zaldator.erp.trdg.bean.updateColumnHandler;

import com.zaldator.bean.dto.UpdateColumnHandlerDto;
import com.zaldator.bean.updateColumnHandler.LookUpColumnHandler;
import com.zaldator.core.share.annotation.UpdateColumnHandlerConfig;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.LookupDecorateEvent;

@UpdateColumnHandlerConfig(handlerType = "businessProcessColumnHandler")
public class BusinessProcessColumnHandler extends LookUpColumnHandler {

    @Override
    public void lookupParameter(LookupDecorateEvent event, UpdateColumnHandlerDto dto) {
        String moduleName = ConvertLib.toString(dto.getParam("module"));
        // A missing or empty module name, or one CawGlobal cannot resolve, leaves the lookup
        // unfiltered.
        if(moduleName != null && !moduleName.isEmpty()){
            Module m = CawGlobal.getModule(moduleName);
            if (m != null){
                StParameter param = (StParameter) event.getSource();
                // Keeps a row only if some bsflow record points to it through hId and has the
                // module as either its target or its source module name.
                FormatCond cond = ErpQueryUtil.simpleCond(" exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (bsflow.tarModuleName = '" + moduleName + "' or bsflow.srcModuleName = '" + moduleName + "'))");
                param.getAppendConds().add(cond);
            }
        }
    }
}
