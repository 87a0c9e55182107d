/*
 * Carries accounting rule entities between business entities, remapping each rule's account from
 * the exporting side to the local chart of accounts. restoreDsDto pulls the nGroupAcc account
 * lookups out of each export key's depends and keeps them in accDtosMap. install later reads that
 * map, so it relies on restoreDsDto having run first on the same handler. install drops entities
 * and rule rows according to FinanceUtil's posting-module check, rewrites account ids through a
 * chacc query, and then hands the filtered dto to the base install.
 */
package com.zaldator.erp.ac.ejb.datashare;

import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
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
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.datashare.AccDFShareDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccDFHandler extends DsBaseHandler {
    protected SqlTableCurdEAO sqlTableEao;
    /**
     * Written by restoreDsDto and read by install. It maps each entity key to the account lookups
     * taken from that entity's nGroupAcc depends.
     */
    protected Map<Long, List<StLookupDto>> accDtosMap;

    public Class<?> getDtoClass() {
        return AccDFShareDto.class;
    }

    /**
     * A failed lookup is only logged, so the field keeps its previous value.
     */
    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);
        // no keys, nothing more to do
        if (dto.getKeys().isEmpty()) {
            return;
        }
        // only handle AccDFShareDto
        if (!(dto instanceof AccDFShareDto)) {
            return;
        }
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);
        // The map is recreated on each restore, so lookups from an earlier restore do not carry
        // over.
        accDtosMap = new HashMap<>();
        if (dto.getKeys() == null || dto.getKeys().isEmpty()) {
            return dto;
        }
        for (Long key : dto.getEntitys().keySet()) {
            DsExportDto exDto = dto.getKeys().get(key);
            // remove both returns the list and takes nGroupAcc out of the depends. A key without
            // that entry maps to null, which install treats as having no lookups.
            accDtosMap.put(key, exDto.getDepends().remove("nGroupAcc"));
        }
        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping) {

        if (dsDto == null || !(dsDto instanceof AccDFShareDto)) {
            return super.install(beId, dsDto, insList, depMapping);
        }
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }
        initSqlTableEJB();
        // The BE's COA set scopes the account-code query below to this chart of accounts.
        long coaSetId = MacUtil.getCoaSetId(beId);

        // Check for posting
        Set<Long> idSet = new HashSet<>();
        // Failing keys are collected in idSet and removed after the loop, because removing from
        // the entity map while iterating its key set would throw ConcurrentModificationException.
        for (Long key : dsDto.getEntitys().keySet()) {
            SqlEntity entity = dsDto.getEntitys().get(key);

            // The main row's module decides whether the whole entity is dropped.
            if (!FinanceUtil.checkPostingModule(beId, entity.getMainData().getValueStr(1, "module"))) {
                idSet.add(key);
            }
            entity.getMainData().setValue(1, "beId", beId);

            SqlTable accdfrule = entity.getData("accdfrule");

            StringBuffer buf = new StringBuffer();
            // The constant first row keeps the SQL valid when there are no lookups, and it gives
            // exported account id 0 a match with local id 0.
            buf.append("select 0 as id, 0 as accId ");
            if (accDtosMap.containsKey(key) && accDtosMap.get(key) != null) {
                List<StLookupDto> accDtos = accDtosMap.get(key);
                for (int i = 0; i < accDtos.size(); i++) {
                    buf.append(" union all ");
                    // Each lookup adds one SELECT that pairs the exported account id with the
                    // local chacc id that has the same code in this COA set. Single quotes are
                    // doubled so they stay inside the literal.
                    buf.append("select id, " + accDtos.get(i).getId() + " as accId " );
                    buf.append("from chacc ");
                    buf.append("where code = '" + accDtos.get(i).getCode().replace("'","''") + "'");
                    buf.append(" and coaSetId = " + coaSetId);
                }
            }

            SqlTable chaccTable = CawDs.getResult(buf.toString());

            if (chaccTable == null || chaccTable.size() == 0) {
                // If the query returns no rows, every rule row is dropped before the per-row pass.
                accdfrule.clear();
            }

            ITableDelete delete = new TableDeleteAdapter(accdfrule) {
                @Override
                public boolean condition() {
                    // Rows whose module fails the posting check return true. Only the other rows
                    // are stamped with this BE id, while the account mapping below runs for every
                    // row.
                    String moduleName = accdfrule.getValueStr(srcRow, "module");
                    boolean status = !FinanceUtil.checkPostingModule(beId, moduleName);
                    if (!status) {
                        accdfrule.setValue(srcRow, "beId", beId);
                    }
                    // For example, a rule with exported accId 12 whose code exists locally as
                    // chacc id 40 gets accId 40 and accFormula "40". A rule with accId 0 matches
                    // the constant row, so it keeps its accFormula and stays at 0. An unmatched
                    // non-zero accId is reset to 0 and its accFormula is cleared.
                    int k = MacSqlTableLib.seek(chaccTable, new String[]{"accId"}, accdfrule, srcRow);
                    if (k > 0) {
                        if (accdfrule.getLong(srcRow,"accId") != 0) {
                            accdfrule.setValue(srcRow, "accFormula", chaccTable.getLong(k, "id") + "");
                        }
                        accdfrule.setValue(srcRow, "accId", chaccTable.getValue(k, "id"));
                    } else {
                        accdfrule.setValue(srcRow, "accId", 0l);
                        accdfrule.setValue(srcRow, "accFormula", "");
                    }
                    return status;
                }
            };
            delete.action();

            SqlTable accdfrulefieldmap = entity.getData("accdfrulefieldmap");
            delete = new TableDeleteAdapter(accdfrulefieldmap) {
                @Override
                public boolean condition() {
                    // Field-map rows use the same posting-module test as the rules, but they get
                    // no account remapping.
                    String moduleName = accdfrulefieldmap.getValueStr(srcRow, "module");
                    return !FinanceUtil.checkPostingModule(beId, moduleName);
                }
            };
            delete.action();
        }

        for (Long key : idSet) {
            dsDto.getKeys().remove(key);
            dsDto.getEntitys().remove(key);
        }
        // By this point the entities of failing modules are gone and the rule rows are rewritten.
        return super.install(beId, dsDto, insList, depMapping);
    }
}
