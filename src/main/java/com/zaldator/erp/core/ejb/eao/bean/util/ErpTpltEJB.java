/*
 * Renders a text template with TpltLib against the given data, falling back to the raw template
 * when rendering throws and returning an empty string for an empty template.
 */
package com.zaldator.erp.core.ejb.eao.bean.util;

import com.zaldator.core.ejb.lib.TpltLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.interfaces.local.util.ErpTpltLocal;

import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/TpltEJB")
@Local(ErpTpltLocal.class)
public class ErpTpltEJB implements ErpTpltLocal {

    public String renderText(String tplt, Map<String, ?> data) {
        if(!StringLib.isEmpty(tplt)) {
            try{
                return TpltLib.renderText(tplt, data);
            } catch(Exception e) {}
        }
        return StringLib.isEmpty(tplt) ? "" : tplt;
    }
}
