/*
 * Prepares finance-setting data for installation into a target business entity before delegating
 * to the base installer. `install` first returns a not-configured message for every entry when the
 * entity has no global setting. It then reads the entity's current finance settings and any
 * balance-period rows linked to them. Next it writes the entity's department code and description
 * onto every exported key. For each entity it re-points the main data to the target, keeps the
 * current period type and closing period when periods already exist, and filters `finfooter` rows
 * by whether their module is registered.
 */
package com.zaldator.erp.ac.ejb.datashare;

import com.zaldator.core.ejb.ds.CawDs;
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
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.datashare.FinanceFileShareDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.datashare.BeSettingDsBaseHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

public class FinanceFileHandler extends BeSettingDsBaseHandler {

    /**
     * Protected field, so it is null until `initSqlTableEJB` fills it at the start of `install`.
     */
    protected SqlTableCurdEAO sqlTableEao;

    public Class<?> getDtoClass() {
        return FinanceFileShareDto.class;
    }

    /**
     * A failed JNDI lookup is only logged and not rethrown, so the field keeps its previous value.
     */
    private void initSqlTableEJB() {
        try {
            sqlTableEao =
                    JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);
        // No keys from the base class means nothing further to do.
        if (dto.getKeys().isEmpty()) return;

        if (!(dto instanceof FinanceFileShareDto)) return;
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        return super.restoreDsDto(beId, entryObj);
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
        // A null or foreign DTO type skips straight to the base install.
        if (dsDto != null && dsDto instanceof FinanceFileShareDto) {
        	SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        	// Without a global setting row for the entity, each entry in `insList` gets the
        	// not-configured message.
        	if (beFile == null || beFile.size() == 0) {
        		return DataShareUtil.msgConfNotSet(insList);
        	}
        	initSqlTableEJB();

			SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
			// Stays null when the entity has no finance settings, which later disables the period
			// carry-over.
			SqlTable accbalprd = null;
        	if (financeFile != null) {
				// `hId` links period rows to the settings row, so this finds periods already
				// created under the target's current settings.
				String sql = "select * from accbalprd where hId = " + financeFile.getLong(1, "id");
				accbalprd = CawDs.getSqlResult(sql);
			}


        	StReadParam param = new StReadParam();
    	    param.setTableName("dept");
    	    param.setSimpleCond(" id in (" + beId + ")");
        	SqlTable deptInfo = sqlTableEao.read(param);
        	// Row 1 of the department matching this entity supplies code and description for the
        	// key of every exported entry.
        	if (deptInfo != null && deptInfo.size() > 0) {
        		for (DsExportDto expDto : dsDto.getKeys().values()) {
        			expDto.getKey().setCode(deptInfo.getValueStr(1, "code"));
        			expDto.getKey().setDesc(deptInfo.getValueStr(1, "desc"));
        		}
        	}

        	for (SqlEntity entity : dsDto.getEntitys().values()) {

            	// The main row is re-pointed to the target entity; the record-field step uses the
            	// DTO's own module type.
            	entity.getMainData().setValue(1, "beId", beId);
                setOldBeRecordField(beId,dsDto.getModuleType(),entity);

                // keep the existing period settings once balance periods have been set up
                if (accbalprd != null && accbalprd.size() > 0) {
                	// `financeFile` is non-null here because `accbalprd` is only read when it is.
                	// The imported `prdType` and `closePer` are replaced by the target's current
                	// values.
                	entity.getMainData().setValue(1, "prdType", financeFile.getValue(1, "prdType"));
            		entity.getMainData().setValue(1, "closePer", financeFile.getValue(1, "closePer"));
				}

                final SqlTable finfooter = entity.getData("finfooter");

                ITableDelete delete = new TableDeleteAdapter(finfooter) {
                    @Override
                    public boolean condition() {

                        String moduleName = finfooter.getValueStr(srcRow, "module");
                        // Status true means no module of that name is registered; for example, a
                        // row naming a module not loaded here is dropped, while others stay and
                        // take the target `beId`.
                        boolean status = CawGlobal.getModule(moduleName) == null;

                        if (!status) {
                            finfooter.setValue(srcRow, "beId", beId);
                        }
                        return status;
                    }
                };

                delete.action();
            }

        }

        // Reached for every DTO, prepared or not.
        return super.install(beId, dsDto, insList, depMapping);
    }
}
