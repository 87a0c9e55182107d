/*
 * Before database structure fixes run, adds voucher link columns to the in-memory data dictionary
 * of the main table of each module that has a cached ac_jlConf entry. A module whose configuration
 * items use accDF gets accdfId and accjlId; one using accDFS gets accdfsId and stkjlId; a module
 * using both gets all four. run always returns -1.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.jlConf.JlConf;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfItem;
import com.zaldator.erp.core.share.ErpXmlCache;

import java.util.Set;

public class VoucherFieldDataFix extends DataFixAdapter {
	
	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.Before_Db_StruFix;
	}

	@Override
	public int run() {
		addField();
		return -1;
	}
	
	public void addField() {
		Set<String> moduleSet = ErpXmlCache.getInstance().getCacheKeySet("ac_jlConf");
    	if (moduleSet != null && moduleSet.size() > 0) {
    		for (String moduleName : moduleSet) {
    			Module module = CawGlobal.getModule(moduleName);
    			if (module != null) {
    				JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", moduleName);
    				if (conf != null) {
    					boolean accdf = false;
    					boolean accdfs = false;
    					// Scans every item rather than stopping at the first match, since one
    					// configuration may mix both module kinds.
    					for (JlConfItem item : conf.getItemMap().values()) {
    						if ("accDF".equals(item.getAccDFModule())) {
    							accdf = true;
    						} else if ("accDFS".equals(item.getAccDFModule())) {
    							accdfs = true;
    						}
    					}
    					DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
    					if (accdf) {
    						// The builders create new column objects on each call, so each table
    						// gets its own column instances.
    						ddTable.addColumn(getAccdfIdColumn(), false);
    						ddTable.addColumn(getAccjlIdColumn(), false);
    					}
    					if (accdfs) {
    						ddTable.addColumn(getAccdfsIdColumn(), false);
    						ddTable.addColumn(getStkjlIdColumn(), false);
    					}
    				}
    			}
			}
    	}
	}

	/**
	 * Each builder returns a fresh unsigned int column that is marked as system and built in,
	 * excluded from import and export, skips access checks, and has extLookupCheck off. The four
	 * builders differ only in name, message key and default pattern.
	 */
	private DdColumn getAccdfIdColumn() {
		DdColumn col = new DdColumn();
		col.setName("accdfId");
		col.setType("int_unsigned");
		col.setMess("ce01_ac.voucherGenerationAC");
		col.setDefPattern("accDF");
		col.setSys(true);
		col.setDataImport(false);
		col.setDataExport(false);
		col.setBuildin(true);
		col.setSkipAccess(true);
		col.addParam("extLookupCheck", "false");
		return col;
	}

	/**
	 * Shares the viewJl pattern with stkjlId; only the name and message key set the two apart.
	 */
	private DdColumn getAccjlIdColumn() {
		DdColumn col = new DdColumn();
		col.setName("accjlId");
		col.setType("int_unsigned");
		col.setMess("ce01_ac.jlno");
		col.setDefPattern("viewJl");
		col.setSys(true);
		col.setDataImport(false);
		col.setDataExport(false);
		col.setBuildin(true);
		col.setSkipAccess(true);
		col.addParam("extLookupCheck", "false");
		return col;
	}

	private DdColumn getAccdfsIdColumn() {
		DdColumn col = new DdColumn();
		col.setName("accdfsId");
		col.setType("int_unsigned");
		col.setMess("ce01_ac.voucherGenerationSC");
		col.setDefPattern("accDFS");
		col.setSys(true);
		col.setDataImport(false);
		col.setDataExport(false);
		col.setBuildin(true);
		col.setSkipAccess(true);
		col.addParam("extLookupCheck", "false");
		return col;
	}

	private DdColumn getStkjlIdColumn() {
		DdColumn col = new DdColumn();
		col.setName("stkjlId");
		col.setType("int_unsigned");
		col.setMess("ce01_ac.stkJlNo");
		col.setDefPattern("viewJl");
		col.setSys(true);
		col.setDataImport(false);
		col.setDataExport(false);
		col.setBuildin(true);
		col.setSkipAccess(true);
		col.addParam("extLookupCheck", "false");
		return col;
	}

}
