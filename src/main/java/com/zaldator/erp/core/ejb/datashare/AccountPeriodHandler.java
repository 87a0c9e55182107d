/*
 * Installs account-period settings for a business entity. For an AccountPeriodShareDto it requires
 * the entity's global setting. It relabels each export key with the code and description of the
 * department whose id equals beId, then stamps beId on each entity's main row and copies the old
 * record's fields. It then delegates to the parent install; any other DTO goes straight to the
 * parent.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.datashare.AccountPeriodShareDto;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

public class AccountPeriodHandler extends BeSettingDsBaseHandler {
  
	/**
	 * Filled by initSqlTableEJB; a failed lookup is only logged and leaves the previous value in
	 * place.
	 */
	protected SqlTableCurdEAO sqlTableEao;
	
	public Class<?> getDtoClass() {
		return AccountPeriodShareDto.class;
	}
	
	private void initSqlTableEJB() {
	  try {
	    this.sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
	  } catch (Exception e) {
	    CawLog.logException(e);
	  }
	}
	
	@Override
	public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
	    return super.restoreDsDto(beId, entryObj);
	}
	
	  @Override
	  public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
	    // A null DTO, or one of another type, skips all business-entity handling.
	    if (dsDto == null || !(dsDto instanceof AccountPeriodShareDto)) {
	      return super.install(beId, dsDto, insList, depMapping);
	    }
	    
	    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
	    if (beFile == null || beFile.size() == 0) {
	      return DataShareUtil.msgConfNotSet(insList);
	    }
	    
	    // Must run before the read below because the read uses the looked-up EJB.
	    initSqlTableEJB();
		StReadParam param = new StReadParam();
		param.setTableName("dept");
		// The condition becomes "id in (<beId>)", so at most the department whose id equals beId
		// is read, and only its first row is used.
		param.setSimpleCond(" id in (" + beId + ")");
		SqlTable deptInfo = sqlTableEao.read(param);
		if(deptInfo != null && deptInfo.size() > 0) {
			for (DsExportDto expDto : dsDto.getKeys().values()) {
				expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
				expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
			}
		}
	    
	    for (SqlEntity entity : dsDto.getEntitys().values()) {
	      entity.getMainData().setValue(1, "beId", beId);
	      // The module comes from the DTO's own module type, which decides the main table searched
	      // for an existing record.
	      setOldBeRecordField(beId, dsDto.getModuleType(), entity);
	    }
	    
	    return super.install(beId, dsDto, insList, depMapping);
	  }
}
