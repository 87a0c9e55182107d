/*
 * Adds rows to the cached foreign-key check table once the server has initialized. For each source
 * type of the vds business flow, it appends a row linking that source module's main footer table
 * to vdsprot, then stores the table back in the cache. Nothing happens when the cache holds no
 * SqlTable under erp_fkCheck. If the flow is missing, the table is put back unchanged.
 */
package com.zaldator.erp.vehd.ejb.eao.bean;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;

import java.util.Map;

public class VehdInitialized implements ErpServerInitialized {
	public VehdInitialized() {
		super();
	}

	/**
	 * No work is done at context start; the check rows are added in afterInitialized.
	 */
	@Override
	public void contextInitialized() {

	}

	@Override
	public void afterInitialized() {
		updateFkCheck();
	}

	private void updateFkCheck() {
		Object check = CawCache.getObject("erp_fkCheck", "erp_fkCheck");
		if(check != null && check instanceof SqlTable) {
			SqlTable fkCheck = (SqlTable)check;
			String moduleName = "vds";
			BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
			if (flow != null) {
				if(flow.getSourceTypeList().size() > 0) {
					for (Map.Entry<String, BsFlowItem> entry : flow.getSourceTypeList().entrySet()) {
						BsFlowItem item = entry.getValue();
						Module module = CawGlobal.getModule(moduleName);

						String sourceType = item.getSourceType();
						String chkModule = flow.getSourceTypeList().get(sourceType).getModule();
						Module sourceModule = CawGlobal.getModule(chkModule);

						// The middle key column is the flow's skip module plus Id. For example,
						// skip module pro gives proId, and checkId becomes sourceModule_vds_pro.
						String chkField = flow.getSkipModule()+"Id";
						String refField = chkField;

						int rec = fkCheck.addRow();
						fkCheck.setBoolean(rec, "chkUsed", true);
						fkCheck.setString(rec, "checkId", chkModule+"_"+moduleName+"_"+flow.getSkipModule());
						fkCheck.setString(rec, "srcTable", sourceModule.getParam().get("mainFooter"));
						fkCheck.setString(rec, "refTable", "vdsprot");
						// The key columns pair up in order: hId with sourceId, the skip-module id
						// with itself, and lot with sourceLot.
						fkCheck.setString(rec, "chkKeyCol", "hId;"+chkField+";lot");
						fkCheck.setString(rec, "refKeyCol", "sourceId;"+refField+";sourceLot");
						fkCheck.setString(rec, "keyField", "sourceId");
						fkCheck.setString(rec, "chkField", "hId");
						fkCheck.setString(rec, "refField", "hId");
						fkCheck.setString(rec, "chkCond", "");
						// refCond limits vdsprot rows, aliased b, to the source types that belong
						// to this source module.
						fkCheck.setString(rec, "refCond"
								, "b.sourceType in ("+BsFlowCoreUtil.getBsFlowSourceType(moduleName,chkModule)+")");

						// The reference main table is the vds main table, keyed by code and linked
						// through id.
						fkCheck.setString(rec, "refMainTable", module.getMainTable());
						fkCheck.setString(rec, "refMainKeyCol","code");
						fkCheck.setString(rec, "refMainField","id");
						fkCheck.setString(rec, "refMainCond","");
					}
				}
			}

			// The table is put back under the same key, so later readers see the added rows.
			CawCache.putObject("erp_fkCheck", "erp_fkCheck", fkCheck);
		}
	}
}
