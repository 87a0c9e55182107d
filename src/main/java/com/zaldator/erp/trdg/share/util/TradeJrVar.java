/*
 * Adds report functions that turn numbers into strings using the decimal places set for the
 * report's business entity. The settings come from TradeUtil lookups keyed by getBeId(), and the
 * inherited jmisNumericToString does the formatting.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.core.share.util.MacJrVar;

public class TradeJrVar extends MacJrVar {

    public TradeJrVar(CawJrVar jrVar) {
        super(jrVar);
    }
    /**
     * auto check dec if int => rep_qty_format(qty, true), rep_qty_format(qty) will be base on BE setting
     */
    public String rep_qty_format(double value, boolean showIntIfNoDeci) {
        int inDecimal = TradeUtil.getQtyDecimal(getBeId(), "");
        // A value equal to itself rounded to 0 places prints without decimals, so 3.0 gives no
        // decimal part while 3.5 keeps the set decimals.
        if (showIntIfNoDeci && value == MathLib.round(value, 0)) {
            //value is int, the decimal set to 0
            inDecimal = 0;
        }
        return jmisNumericToString(value, inDecimal);
    }

    public String rep_qty_format(double value) {
        // The one-argument forms drop decimals on whole numbers only when the entity's setting to
        // show integer decimals is off.
        return rep_qty_format(value, !TradeUtil.showIntQtyDeci(getBeId()));
    }

    public String rep_up_format(double value) {
        return rep_up_format(value, !TradeUtil.showIntUpDeci(getBeId()));
    }
    public String rep_up_format(double value, boolean showIntIfNoDeci) {
        int inDecimal = TradeUtil.getUpDecimal(getBeId());
        if (showIntIfNoDeci && value == MathLib.round(value, 0)) {
            //value is int, the decimal set to 0
            inDecimal = 0;
        }
        return jmisNumericToString(value, inDecimal);
    }

    public String rep_uc_format(double value) {
        // Unit cost reuses the unit price decimal setting and never trims decimals on whole
        // numbers.
        int inDecimal = TradeUtil.getUpDecimal(getBeId());
        return jmisNumericToString(value, inDecimal);
    }

    public boolean useLotno(Long beId) {
        return TradeUtil.getUseLotno(beId);
    }
}
