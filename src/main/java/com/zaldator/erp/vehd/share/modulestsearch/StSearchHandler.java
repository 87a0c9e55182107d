/*
 * Extends search initialization for six named searches. For each of them it appends a slave
 * pointing at the module's search slave, then rebuilds the search info data.
 */
package com.zaldator.erp.vehd.share.modulestsearch;

import com.zaldator.core.share.meta.search.Slave;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.modulestsearch.StSearchInitHandlerAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vehd.share.VehdStaticVar;

public class StSearchHandler extends StSearchInitHandlerAdapter{

    @Override
    public void initStSearch(StSearchInfo stSearchInfo) {
        String stSearchName = stSearchInfo.getName();

        if (MacUtil.isIn(stSearchName, new String[]{
                "multidn", "dnfooter",
                "multisi","vdsSifooter","vdsMultiMove","vdsMovefooter"
        })){
            Slave extraSlave = new Slave();
            extraSlave.setSlaveEjb(VehdStaticVar.VehdSLAVE.vdsSearchSlave);
            stSearchInfo.getSlave().add(extraSlave);

            // Runs after the slave is appended and only for the listed names; any other search
            // keeps its info unchanged.
            stSearchInfo.initInfoData();
        }
    }
}
