/*
 * Prepares imported coaset records and their accnatureconfigt lines for install. When coaSet is
 * kept per BE, a BE global setting must exist first. Header and lines get beId 0, and each line
 * takes the id of an existing line with the same code under a coaset with the header's code,
 * before the superclass install runs.
 */
package com.zaldator.erp.core.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

public class CoaSetObjectHandler extends ModuleObjectHandler {
    public String getName() {
        return "coaSet";
    }

	public String getMenuCode() {
		return "coaSet";
	}

	@Override
	public String getModuleName() {
		return "coaSet";
	}

    public String getMess() {
        return "ce01_core.accNatureConfiguration";
    }

    public List<String> getInfoMessList() {
        return null;
    }

	@Override
	public Map<Long, CheckMsg> install(long beId, final DataObjectBaseDto dsDto, final List<DsInstallDto> insList,
			Map<String, Map<Long, Long>> depMapping, Object detail){	      
	  	// The BE global setting is only required when coaSet is separated per BE.
	  	if (MacUtil.isBESeparate("coaSet")) {
  		    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
  			if (beFile == null || beFile.size() == 0) {
  				return DataShareUtil.msgConfNotSet(insList);
  			}
	  	}
		// For each entity, the header code goes into the query with single quotes doubled so it
		// stays inside the SQL string literal.
		for (SqlEntity entity : dsDto.getEntitys().values()) {
			// existing nature lines of the same chart, used to keep their ids
			SqlTable naturet = CawDs.getResult("select b.id, b.code from coaset a, accnatureconfigt b where a.code = '"
					+ String.valueOf(entity.getMainData().getValueStr(1, "code")).replace("'", "''") + "' and a.id = b.hId");
					
			entity.getMainData().setValue(1, "beId", 0);	// for acc nature
			SqlTable accnatureconfigt = entity.getData("accnatureconfigt");
			// SqlTable rows are numbered from 1 to size.
			for (int i = 1; i <= accnatureconfigt.size(); i++ ) {
				accnatureconfigt.setValue(i, "beId", 0);
				if (naturet != null && naturet.size() > 0) {
					// seek matches by code and returns the matching row in naturet, so a line with
					// code "A1" that already exists there gets that row's id.
					int k = MacSqlTableLib.seek(naturet, new String[] {"code"}, accnatureconfigt, i);
					if (k > 0) {
						accnatureconfigt.setValue(i, "id", naturet.getValue(k, "id"));
					}
				}
			}
		}
		
		return super.install(beId, dsDto, insList, depMapping, detail);
	}   
   
}
