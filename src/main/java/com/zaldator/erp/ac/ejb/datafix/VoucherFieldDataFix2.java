/*
 * Fills the voucher link columns on the main table of each ac_jlConf module from existing
 * vouchers. Where accdfId exists, it first takes links from directly posted maint vouchers
 * (batchGen 0), then from ordinary actempvoucher rows, and for pos also from offset transactions.
 * Where accdfsId exists, it takes stock links from actempvoucher. Each module's statements run as
 * one batch; a failure is logged and the next module still runs, and 0 is returned.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.logging.CawLog;

import java.util.Set;

public class VoucherFieldDataFix2 extends DataFixAdapter {
	

	@Override
	public int run() {
		Set<String> moduleSet = ErpXmlCache.getInstance().getCacheKeySet("ac_jlConf");
    	if (moduleSet != null && moduleSet.size() > 0) {
    		for (String moduleName : moduleSet) {
    			Module module = CawGlobal.getModule(moduleName);
    			if (module != null) {
    				String mtName = module.getMainTable();
    				DdTable ddTable = CawGlobal.getDDTable(mtName);
    				if (ddTable != null) {
						StringBuilder sb = new StringBuilder();
						if (ddTable.getColumn().containsKey("accdfId")) {
							sb.append(" update " + mtName + " a, maint b");
							sb.append(" set a.accdfId = b.accdfId");
							sb.append(" , a.accjlId = b.id");
							sb.append(" where a.ce01Module = b.ce01Module");
							sb.append(" and a.id = b.sTranId ");
							sb.append(" and b.batchGen = 0");
							sb.append(" and a.expired = b.expired");
							sb.append(";");
							
							// Runs after the maint update, so a row matched by both ends up with
							// the actempvoucher values; here accjlId takes sumJLId rather than the
							// voucher's own id.
							sb.append(" update " + mtName + " a, actempvoucher b");
							sb.append(" set a.accdfId = b.accdfId");
							sb.append(" , a.accjlId = b.sumJLId");
							sb.append(" where a.ce01Module = b.ce01Module");
							sb.append(" and a.id = b.sTranId ");
							sb.append(" and b.isStock = 0");
							sb.append(" and a.expired = b.expired");
							sb.append(" and b.accDFModule = 'accDF'");
							sb.append(" and b.sourceMappingKey = ''");
							sb.append(";");

							if ("pos".equals(moduleName)) {
								// POS offset rows are matched through offSetTranId instead of id,
								// with no expired or sourceMappingKey condition.
								sb.append(" update " + mtName + " a, actempvoucher b");
								sb.append(" set a.accdfId = b.accdfId");
								sb.append(" , a.accjlId = b.sumJLId");
								sb.append(" where a.ce01Module = b.ce01Module");
								sb.append(" and a.offSetTranId = b.sTranId ");
								sb.append(" and b.isStock = 0");
								sb.append(" and a.isOffSet = 1");
								sb.append(" and b.accDFModule = 'accDF'");
								sb.append(";");
							}
						}
						if (ddTable.getColumn().containsKey("accdfsId")) {
							// Stock vouchers set the stock pair: accdfsId from the voucher's
							// accdfId, and stkjlId from its sumJLId.
							sb.append(" update " + mtName + " a, actempvoucher b");
							sb.append(" set a.accdfsId = b.accdfId");
							sb.append(" , a.stkjlId = b.sumJLId");
							sb.append(" where a.ce01Module = b.ce01Module");
							sb.append(" and a.id = b.sTranId ");
							sb.append(" and b.isStock = 1");
							sb.append(" and b.accDFModule = 'accDFS'");
							sb.append(";");
						}
						if(!StringLib.isEmpty(sb.toString())) {
							try{
								CawDs.runUpdate(sb.toString());
							}catch(Exception e){
								CawLog.error(e);
							}
						}
    				}
    			}
			}
    	}
		return 0;
	}

}
