/*
 * View-scoped stock-take screen bean built on StockTake: lot numbers are always off, the type code
 * is "st", and the remark table is "remst".
 */
package com.zaldator.erp.trdg.bean.view.module;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgStockTake")
@ViewScoped
public class StockTakeBean extends StockTake {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean getUseLotno() {
        return false;
    }

    @Override
    public String getType() {
        return "st";
    }

    @Override
    public String getRTName() {
        return "remst";
    }
}
