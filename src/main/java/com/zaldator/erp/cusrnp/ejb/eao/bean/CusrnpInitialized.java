/*
 * At startup, attaches the customer and product search slaves to other searches and fills the
 * guard config maps those slaves read on each query. For each control module, initSlaveSearch
 * finds the slave declared on one search, then walks every cached search. Searches owned by the
 * control module get the slave directly. A search in another module gets it when a column of one
 * of its non-system tables uses a lookup pattern whose search belongs to the control module, and a
 * config for that column is then recorded under the search's name. The maps are static fields of
 * CusrnpDataGuardUtil shared with the slaves, so they must be filled before guarded searches run.
 */
package com.zaldator.erp.cusrnp.ejb.eao.bean;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.Slave;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.cusrnp.ejb.CusrnpDataGuardUtil;
import com.zaldator.erp.cusrnp.ejb.dto.RnpDataGuardDto;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Runs as a server-initialization hook; contextInitialized does all the work and afterInitialized
 * does nothing.
 */
@SuppressWarnings("deprecation")
public class CusrnpInitialized implements ErpServerInitialized {
    @Override
    public void contextInitialized() {
        // The two calls differ only in the control module, the slave to spread, the search that
        // declares it and the map that receives configs; customer configs go to
        // RnpDataGuardConfigs and product configs to ProDataGuardConfigs.
        initSlaveSearch("cus", "ce01_cusrnp/CusrnpCusSearchSlave", "CusSearchWithCUSlave", CusrnpDataGuardUtil.RnpDataGuardConfigs);
        initSlaveSearch("pro", "ce01_cusrnp/CusrnpProSearchSlave", "ProSearchWithCUSlave", CusrnpDataGuardUtil.ProDataGuardConfigs);
        initCache();
    }

    @Override
    public void afterInitialized() {
    }

    /**
     * Fills dataGuardConfigs in place, keyed by search name; an existing set is extended rather
     * than replaced, and a config is added only if none is present for the same lookup field and
     * table.
     */
    private void initSlaveSearch(String controlModule, String slaveName, String slaveSearchName,
                                 HashMap<String, Set<RnpDataGuardDto>> dataGuardConfigs){
        // The declaring search must be in the cache, because its slave list supplies the Slave
        // object that gets shared.
        StSearchInfo mySlaveInfo = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, slaveSearchName);
        Slave slave = null;

        // There is no break, so when several entries match the slave name the last one is used.
        for(Slave s : mySlaveInfo.getSlave()){
            if(s.getSlaveEjb().equals(slaveName)){
                slave = s;
            }
        }
        // If the declaring search does not list the slave, nothing is attached and no configs are
        // built.
        if(slave == null){
            return;
        }

        CawLog.info("Start to assign "+slaveSearchName);

        Ehcache cache = CawCache.getCache(StSearchInfo.CACHE_KEY);
        if(cache == null) return;
        // Loads every cached search at once so each can be examined.
        Map<Object, Element> allSearchType = cache.getAll(cache.getKeys());

        for(Map.Entry<Object, Element> entry : allSearchType.entrySet()){
            Element item = entry.getValue();
            StSearchInfo info = (StSearchInfo)item.getObjectValue();

            if(info == null) continue;

            String stSearchName = ConvertLib.toString(info.getName());
            String stSearchAccessModule = ConvertLib.toString(info.getAccessModule());

            // The declaring search already has the slave and is skipped.
            if(slaveSearchName.equals(stSearchName)){
                continue;
            }
            // Searches owned by the control module get the slave but no config; the slave filters
            // them by their own access field instead.
            if(controlModule.equals(stSearchAccessModule)){
                if(!info.getSlave().contains(slave)){
                    info.getSlave().add(slave);
                }
                continue;
            }

            Module module = CawGlobal.getModule(stSearchAccessModule);

            // Other modules are examined table by table; a module with no tables contributes
            // nothing.
            if(module == null || module.getTable() == null || module.getTable().values() == null || module.getTable().values().size() <= 0){
                continue;
            }

            for(MdTable table : module.getTable().values()){
                String tableName = ConvertLib.toString(table.getName());

                // System tables are never checked for lookups.
                if(EntityLib.isSysTable(tableName)){
                    continue;
                }

                // A column in the module's main table yields a main config, and a table with a
                // component type yields a footer config; the slave tests main first.
                boolean isMain = false;
                if(module.getMainTable().equals(tableName)){
                    isMain = true;
                }

                boolean isFooter = false;
                if(!StringLib.isEmpty(table.getCpnType())){
                    isFooter = true;
                }

                DdTable ddTable = CawGlobal.getDDTable(tableName);

                if(ddTable == null || ddTable.getColumn() == null || ddTable.getColumn().values() == null || ddTable.getColumn().values().size() <= 0){
                    continue;
                }

                // Header key field, used by the slave to map a contained row back to its header
                // id.
                String hpk = table.getHpk();

                for(DdColumn col : ddTable.getColumn().values()){
                    if(col.isSkipAccess()){
                        continue;
                    }
                    // Only columns whose default pattern is a lookup whose search is owned by the
                    // control module make the search guarded; with control module cus, a lookup
                    // search with access module cus qualifies and one with pro does not.
                    CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());

                    if(pattern == null || !(pattern instanceof LookupPattern)){
                        continue;
                    }

                    String subLookupType = ((LookupPattern)pattern).getCode();
                    StSearchInfo subSearch = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);

                    if(subSearch == null || StringLib.isEmpty(subSearch.getAccessModule()) || !subSearch.getAccessModule().equals(controlModule)){
                        continue;
                    }

                    // The slave is attached before the source search is checked, so a search can
                    // get the slave with no config when srcStInfo is missing below.
                    if(!info.getSlave().contains(slave)){
                        info.getSlave().add(slave);
                    }

                    String srcSt = subSearch.getSrcSt();
                    StInfo srcStInfo = (StInfo) CawCache.getObject(StInfo.CACHE_KEY, srcSt);

                    if(srcStInfo == null) continue;

                    // Example: column cusId in main table prj, with a lookup whose source search
                    // reads table cus, gives main=true, lookupField cusId, containedTable prj and
                    // srcTable cus.
                    RnpDataGuardDto config = new RnpDataGuardDto();
                    config.setMain(isMain);
                    config.setFooter(isFooter);
                    config.setLookupField(col.getName());
                    config.setContainedTable(tableName);
                    config.setSubLookupType(subLookupType);
                    config.setHpkField(hpk);
                    config.setSrcTable(srcStInfo.getTable());
                    config.setSrcAccessField(subSearch.getAccessField());

                    // Duplicates are judged by lookup field and contained table only, so a second
                    // config for the same column is dropped even if its other fields differ.
                    if(dataGuardConfigs.containsKey(stSearchName)){
                        Set<RnpDataGuardDto> currentConfigSet = dataGuardConfigs.get(stSearchName);
                        if(currentConfigSet != null){
                            boolean isDup = false;

                            for(RnpDataGuardDto dto : currentConfigSet){
                                if(dto.getLookupField().equals(config.getLookupField()) && dto.getContainedTable().equals(config.getContainedTable())){
                                    isDup = true;
                                    break;
                                }
                            }
                            if(!isDup){
                                currentConfigSet.add(config);
                            }
                        }
                    }
                    else {
                        Set<RnpDataGuardDto> newConfigSet = new HashSet<>();
                        newConfigSet.add(config);
                        dataGuardConfigs.put(stSearchName, newConfigSet);
                    }
                }
            }
        }
        CawLog.info("End to assign "+slaveSearchName);
    }

    /**
     * Creates the CusrnpCustomerUser cache only when it is absent, so running the init again does
     * not add it twice.
     */
    private void initCache() {
        if(!CawCache.isCacheExist("CusrnpCustomerUser")){
            CawCache.addSelfPopulatingCache("CusrnpCustomerUser", 1000L, 0L, false, new CawCacheEntryFactory());
        }
    }
}
