/*
 * A stateless search bean exposed through the local SearchSlave interface. Before each data
 * lookup, it passes the search parameter and this class's fully qualified name to
 * VehdOutstandingSlaveUtil.appendOutIdsCond, which can add a condition to the search.
 */
package com.zaldator.erp.vehd.ejb.bean.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.vehd.ejb.util.VehdOutstandingSlaveUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_vehd/VdsSearchSlave")
@Local(SearchSlave.class)
public class VdsSearchSlave extends SearchSlaveAdapter {
    @Override
    public void beforeDatalookup(StParameter param) {
        // The class name goes with the parameter so the utility can tell which slave made the
        // call.
        VehdOutstandingSlaveUtil.appendOutIdsCond(param, this.getClass().getName());
    }

}
