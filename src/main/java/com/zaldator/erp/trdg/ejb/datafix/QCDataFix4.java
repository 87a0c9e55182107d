/*
 * Reconfigures flow sources: module 'ru' gets 'defstkreg' as its default and only source, and five
 * modules are flagged as inventory. The trading flow-source cache is then rebuilt.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.trdg.ejb.cluster.TradingCacheLib;
import com.zaldator.logging.CawLog;

public class QCDataFix4 extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {

            StringBuilder sb = new StringBuilder();
            sb.append(" update bsflowsource set defSource='defstkreg', sourceList = 'defstkreg' where module='ru'; ");
            sb.append(" update bsflowsource set isInventory = 1 where module in ('ru','dstn','defstkreg','exstkin','exstk'); ");
            CawDs.runUpdate(sb.toString());

            // The reload runs after the update so cached flow sources match the new rows; if the
            // update throws, the reload is skipped and the exception rethrown.
            TradingCacheLib.reInitFlowSource(0);

        } catch (Exception e) {
            CawLog.error(e);
            throw new RuntimeException(e);
        }
        return count;
    }
}
