/*
 * Installs business-rule settings for a business entity. For a BsRuleShareDto it requires the
 * entity's global setting and relabels each export key with the department whose id equals beId.
 * It then stamps beId on each entity and copies the existing "bsRule" main record's fields.
 * Rule-detail rows for unregistered modules are pruned, with "core" kept, and modify info is reset
 * on each row checked. Every DTO, handled or not, ends in the parent install.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.datashare.BsRuleShareDto;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

public class BsRuleHandler extends BeSettingDsBaseHandler {
	
	/**
	 * Set by initSqlTableEJB; a failed lookup is only logged.
	 */
	protected SqlTableCurdEAO sqlTableEao;
	
	public Class<?> getDtoClass() {
		return BsRuleShareDto.class;
	}
	
	private void initSqlTableEJB() {
	  try {
	    this.sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
	  } catch (Exception e) {
	    CawLog.logException(e);
	  }
	}
	
	@Override
	public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
		super.fillupDto(dto, dsDto);
		if (dto.getKeys().isEmpty()) {
			return;
		}
		
		if (!(dto instanceof BsRuleShareDto)) {
			return;
		}
	}
	
	@Override
	public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
	    return super.restoreDsDto(beId, entryObj);
	}
	
	  @Override
	  public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
		  if (dsDto != null && (dsDto instanceof BsRuleShareDto)) {
		      SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		      if (beFile == null || beFile.size() == 0) {
		        return DataShareUtil.msgConfNotSet(insList);
		      }
		      
		      // Must run before the read below because the read uses the looked-up EJB.
		      initSqlTableEJB();
			  StReadParam param = new StReadParam();
			  param.setTableName("dept");
			  // Reads only the department whose id equals beId; its first row supplies the key
			  // code and description.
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
		        // The module name is fixed, so the existing record is always looked up in the
		        // "bsRule" module's main table.
		        String moduleName = "bsRule";
		        setOldBeRecordField(beId, moduleName, entity);
		        
		        SqlTable bsrulet = entity.getData("bsrulet");
		        ITableDelete delete = new TableDeleteAdapter(bsrulet) {
		          public boolean condition() {
		            String moduleName = bsrulet.getValueStr(srcRow, "module");
		            // "core" rows are always kept even though no module is looked up for them; any
		            // other module must be registered.
		            boolean status = (!"core".equals(moduleName) && CawGlobal.getModule(moduleName) == null);
		            if (!status) {
		              bsrulet.setValue(srcRow, "beId", beId);
		            }
		            
		            // Runs for every row checked, kept or not, setting the empty time and uid 0.
		            bsrulet.setValue(srcRow, "modifyDate", DateLib.getEmptyTime());
		            bsrulet.setValue(srcRow, "modifyUid", 0L);
		            return status;
		          }
		        };
		        delete.action();
		      }
		   
		  }
		  
	      // Reached for handled and unhandled DTOs alike, including a null one.
	      return super.install(beId, dsDto, insList, depMapping);
	  }
}
