/*
 * Data-share handler for stock voucher rules. restoreDsDto pulls each entity's exported account
 * list out of its dependencies. install then uses that list to turn exported account ids in the
 * rules into the ids of accounts with the same code in the target chart of accounts, and drops
 * rules, field maps and whole entities that belong to non-inventory modules. restoreDsDto must run
 * on the same instance before install, because install reads the map it builds.
 */
package com.zaldator.erp.trdgac.ejb.datashare;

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
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.trdgac.share.datashare.AccDFSShareDto;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccDFSHandler extends DsBaseHandler {
    /**
     * Looked up again at the start of every share-DTO install; if the lookup fails, the error is
     * only logged.
     */
    protected SqlTableCurdEAO sqlTableEao;
    /**
     * Keyed by entity key; each value lists the exported accounts with their source id and code.
     */
    protected Map<Long, List<StLookupDto>> accDtosMap;

    @Override
    public Class<?> getDtoClass() {
        return AccDFSShareDto.class;
    }

    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        }catch(Exception e) {
            CawLog.logException(e);
        }
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);
        if(dto.getKeys().isEmpty()) {
            return;
        }

        if(!((Object) dto instanceof AccDFSShareDto)) {
            return;
        }
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);
        // The map is rebuilt on each restore, so it holds only the entries of the most recent
        // package.
        accDtosMap = new HashMap<>();
        if(dto.getKeys() == null || dto.getKeys().isEmpty()) return dto;
        for (Long key: dto.getEntitys().keySet()) {
            DsExportDto exDto = dto.getKeys().get(key);
            // The account list is removed from the depends map, so code that reads depends later
            // no longer sees it; a key without the list stores null.
            accDtosMap.put(key, exDto.getDepends().remove("nGroupAcc"));
        }

        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
        // Other DTO types skip all remapping and go straight to the parent install.
        if(dsDto != null && (Object) dsDto instanceof AccDFSShareDto) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            if(beFile == null || beFile.size() == 0) {
                return DataShareUtil.msgConfNotSet(insList);
            }

            initSqlTableEJB();
            long coaSetId = MacUtil.getCoaSetId(beId);

            Set<Long> idSet = new HashSet<>();
            for (Long key: dsDto.getEntitys().keySet()) {
                SqlEntity entity = dsDto.getEntitys().get(key);
                entity.getMainData().setValue(1, "beId", beId);

                // Entities of non-inventory modules are only marked here and removed after the
                // loop, so the key set is not changed while it is being iterated.
                if(!TradeUtil.checkInventoryModule(beId, entity.getMainData().getValueStr(1, "module"))){
                    idSet.add(key);
                }

                SqlTable accdfrule = entity.getData("accdfrule");

                StringBuffer buf = new StringBuffer();
                // The fixed first row maps account 0 to 0, so rules with no account still find a
                // match. Each union row maps one exported account to the local account with the
                // same code in this entity's chart of accounts. For example, exported id 55 with
                // code 1000 yields (local id of code 1000, 55), or no row if that code does not
                // exist locally.
                buf.append("select 0 as id, 0 as accId ");
                if(accDtosMap.containsKey(key) && accDtosMap.get(key) != null) {
                    List<StLookupDto> accDtos = accDtosMap.get(key);
                    for (int i = 0; i <  accDtos.size(); i++) {
                        buf.append(" union all ");
                        buf.append("select id, " + accDtos.get(i).getId() + " as accId ");
                        buf.append("from chacc ");
                        // Backslashes and single quotes in the code are doubled so the code stays
                        // inside the SQL string literal.
                        buf.append("where code = '" + accDtos.get(i).getCode().replace("\\", "\\\\").replace("'", "''") + "'");
                        buf.append(" and coaSetId = " +  coaSetId);
                    }
                }

                SqlTable chaccTable = CawDs.getResult(buf.toString());
                // A null or empty result removes all rules of this entity.
                if(chaccTable == null || chaccTable.size() == 0) {
                    accdfrule.clear();
                }

                ITableDelete delete = new TableDeleteAdapter(accdfrule) {
                    @Override
                    public boolean condition() {
                        String moduleName = accdfrule.getValueStr(srcRow, "module");
                        boolean status = !TradeUtil.checkInventoryModule(beId, moduleName);
                        if(!status) {
                            accdfrule.setValue(srcRow, "beId", beId);
                        }
                        // The rule's accId is looked up in the accId column of the mapping table;
                        // a positive k is the matching row.
                        int k = MacSqlTableLib.seek(chaccTable, new String[]{"accId"}, accdfrule,srcRow);
                        if(k>0) {
                            // Example: a rule with accId 55 that maps to local id 812 gets
                            // accFormula "812" and accId 812. A rule with accId 0 matches the
                            // fixed row, so it keeps 0 and its formula is unchanged.
                            if(accdfrule.getLong(srcRow, "accId") != 0) {
                                accdfrule.setValue(srcRow, "accFormula", chaccTable.getLong(k, "id") + "");
                            }
                            accdfrule.setValue(srcRow, "accId", chaccTable.getValue(k, "id"));
                        } else {
                            // Accounts with no local match are cleared rather than left pointing
                            // at the source entity's ids.
                            accdfrule.setValue(srcRow, "accId", 0L);
                            accdfrule.setValue(srcRow, "accFormula", "");
                        }
                        // Returns true for rule rows whose own module is not an inventory module;
                        // rows that stay have their beId set to the target first.
                        return status;
                    }
                };
                delete.action();

                SqlTable accdfrulefieldmap = entity.getData("accdfrulefieldmap");
                delete = new TableDeleteAdapter(accdfrulefieldmap) {
                    @Override
                    public boolean condition() {
                        String moduleName = accdfrulefieldmap.getValueStr(srcRow, "module");
                        return !TradeUtil.checkInventoryModule(beId, moduleName);
                    }
                };
                delete.action();
            }

            // Marked entities are dropped from both keys and entitys, so the parent install does
            // not see them.
            for (Long key: idSet) {
                dsDto.getKeys().remove(key);
                dsDto.getEntitys().remove(key);
            }
        }

        // The pruned DTO is passed on together with the original insList.
        return super.install(beId, dsDto, insList, depMapping);
    }
}
