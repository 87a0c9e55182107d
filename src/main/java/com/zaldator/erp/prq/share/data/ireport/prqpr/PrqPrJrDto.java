/*
 * Report settings for printing, with flags that choose which parts appear; getTitle returns the
 * user's report title when one is set and otherwise the message for the report's language code.
 */
package com.zaldator.erp.prq.share.data.ireport.prqpr;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class PrqPrJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 7878815214963242623L;

    /**
     * The logo and both description flags print by default, while the TTL quantity and pro source
     * flags start off.
     */
    private boolean prtLogo = true;

    private boolean prtBDesc = true;

    private boolean prtDDesc = true;

    private boolean prtTTLQty = false;

    /**
     * Defaults to "inputUnit"; the setter does no checking, so any string is kept as given.
     */
    private String prtUnitType = "inputUnit";

    private boolean prtProSource = false;

    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_prq.prqPrPrinting");
    }

    @Override
    public String getTitle() {
        // An empty report title counts as unset, so a title cleared to "" falls back to the
        // default message.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    public boolean isPrtLogo() {
        return prtLogo;
    }

    public boolean isPrtBDesc() {
        return prtBDesc;
    }

    public boolean isPrtDDesc() {
        return prtDDesc;
    }

    public boolean isPrtTTLQty() {
        return prtTTLQty;
    }

    public String getPrtUnitType() {
        return prtUnitType;
    }

    public boolean isPrtProSource() {
        return prtProSource;
    }

    public void setPrtLogo(boolean prtLogo) {
        this.prtLogo = prtLogo;
    }

    public void setPrtBDesc(boolean prtBDesc) {
        this.prtBDesc = prtBDesc;
    }

    public void setPrtDDesc(boolean prtDDesc) {
        this.prtDDesc = prtDDesc;
    }

    public void setPrtTTLQty(boolean prtTTLQty) {
        this.prtTTLQty = prtTTLQty;
    }

    public void setPrtUnitType(String prtUnitType) {
        this.prtUnitType = prtUnitType;
    }

    public void setPrtProSource(boolean prtProSource) {
        this.prtProSource = prtProSource;
    }
}
