/*
 * At server start, this code attaches the vendor and project search slaves to every cached search
 * whose access is governed by the "ven" or "pro" module, either directly or through a lookup
 * column. For each indirectly governed search, it records how the lookup links back to the control
 * module, in the shared config maps the slaves read later. contextInitialized runs the two passes
 * in turn and then makes sure the vendor-user cache exists. Each pass changes the slave lists of
 * the cached StSearchInfo objects in place.
 */
package com.zaldator.erp.venrnp.ejb.eao.bean;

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
import com.zaldator.erp.venrnp.ejb.VenrnpDataGuardUtil;
import com.zaldator.erp.venrnp.ejb.dto.RnpDataGuardDto;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class VenrnpInitialized implements ErpServerInitialized {
	@Override
	public void contextInitialized() {
		// The slave name must match getSlaveEjb of an entry in the named search's own slave list,
		// or the pass returns without changing anything.
		initSlaveSearch("ven", "ce01_venrnp/VenrnpVenSearchSlave", "VenSearchWithVUSlave", VenrnpDataGuardUtil.RnpDataGuardConfigs);
		initSlaveSearch("pro", "ce01_venrnp/VenrnpProSearchSlave", "ProSearchWithVUSlave", VenrnpDataGuardUtil.ProDataGuardConfigs);
		initCache();
	}

	@Override
	public void afterInitialized() {

	}

	private void initSlaveSearch(String controlModule, String slaveName, String slaveSearchName, HashMap<String, Set<RnpDataGuardDto>> dataGuardConfigs){
		StSearchInfo mySlaveInfo = (StSearchInfo)CawCache.getObject(StSearchInfo.CACHE_KEY, slaveSearchName);
		Slave slave = null;
		// There is no break, so if several entries match, the last one is used.
		for (Slave s : mySlaveInfo.getSlave()) {
			if(s.getSlaveEjb().equals(slaveName)){
				slave = s;
			}
		}
		if(slave == null){
			return;
		}

		CawLog.info("Start to assign " + slaveSearchName);

		Ehcache cache = CawCache.getCache(StSearchInfo.CACHE_KEY);
		if(cache == null){
			return;
		}

		// Every cached search is loaded in one call and then scanned, so the pass sees the cache
		// as it stood at that moment.
		Map<Object, Element> allSearchType = cache.getAll(cache.getKeys());
		for(Map.Entry<Object, Element> entry : allSearchType.entrySet()){
			Element item = entry.getValue();
			StSearchInfo info = (StSearchInfo)item.getObjectValue();

			if(info == null){
				continue;
			}

			String stSearchName = ConvertLib.toString(info.getName());
			String stSearchAccessModule = ConvertLib.toString(info.getAccessModule());

			// The search the slave was taken from is skipped, so it is not handed its own slave
			// again.
			if(slaveSearchName.equals(stSearchName)) {
				continue;
			}

			//direct
			if(controlModule.equals(stSearchAccessModule)){
				// The contains check keeps the slave from being added twice when a search
				// qualifies more than once.
				if(!info.getSlave().contains(slave)) {
					info.getSlave().add(slave);
				}
			}
			else{	//find indirect
				//search module and check foreign key
				Module module = CawGlobal.getModule(stSearchAccessModule);
				// Only modules with at least one table can link indirectly; modules without tables
				// get no slave.
				if(module != null && module.getTable() != null && module.getTable().values() != null &&
						module.getTable().values().size() > 0){
					for(MdTable table : module.getTable().values()){
						String tableName = ConvertLib.toString(table.getName());

						if(EntityLib.isSysTable(tableName))
							continue;

						boolean isMain = false;
						// A table counts as main when it is the module's main table, and as footer
						// when it has a component type; both flags are stored as found.
						if(module.getMainTable().equals(tableName)){
							isMain = true;
						}

						boolean isFooter = false;
						if(!StringLib.isEmpty(table.getCpnType())){
							isFooter = true;
						}

						DdTable ddTable = CawGlobal.getDDTable(tableName);

						if(ddTable == null)
							continue;

						if(ddTable.getColumn() == null || ddTable.getColumn().values() == null ||
								ddTable.getColumn().values().size() <= 0)
							continue;

						String hpk = table.getHpk();
						for(DdColumn col : ddTable.getColumn().values()){
							if(col.isSkipAccess())
								continue;

							CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
							// Only lookup-pattern columns can link: the pattern code is used as a
							// search name to find the search the column looks up.
							if(pattern != null && pattern instanceof LookupPattern){	//involve sub lookup type
								String subLookupType = ((LookupPattern)pattern).getCode();

								StSearchInfo subSearch = (StSearchInfo)CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);

								if(subSearch == null)
									continue;

								// The outer search gets the slave as soon as one looked-up search
								// belongs to the control module, even if no config can be built
								// for it below.
								if(!StringLib.isEmpty(subSearch.getAccessModule()) && subSearch.getAccessModule().equals(controlModule)){

									if(!info.getSlave().contains(slave)) {
										info.getSlave().add(slave);
									}

									String srcSt = subSearch.getSrcSt();
									StInfo srcStInfo = (StInfo)CawCache.getObject(StInfo.CACHE_KEY, srcSt);

									if(srcStInfo == null)
										continue;

									// For example, if search "poSearch" has main table "po" with
									// column "venId", and that column looks up a "ven" search, the
									// config records main=true, lookupField venId and
									// containedTable po under key "poSearch".
									RnpDataGuardDto config = new RnpDataGuardDto();
									config.setMain(isMain);
									config.setFooter(isFooter);
									config.setLookupField(col.getName());
									config.setContainedTable(tableName);
									config.setSubLookupType(subLookupType);
									config.setHpkField(hpk);
									config.setSrcTable(srcStInfo.getTable());
									config.setSrcAccessField(subSearch.getAccessField());

									if(dataGuardConfigs.containsKey(stSearchName)){
										Set<RnpDataGuardDto> currentConfigSet = dataGuardConfigs.get(stSearchName);
										if(currentConfigSet != null){
											boolean isDup = false;
											// Duplicates are judged only by lookup field and
											// contained table, so a later config for the same
											// column keeps the first one's other values.
											for(RnpDataGuardDto dto : currentConfigSet){
												//Avoid duplicate
												if(dto.getLookupField().equals(config.getLookupField()) &&
														dto.getContainedTable().equals(config.getContainedTable())){
													isDup = true;
													break;
												}
											}

											if(!isDup) {
												currentConfigSet.add(config);
											}
										}
									}
									else{
										Set<RnpDataGuardDto> newConfigSet = new HashSet<>();
										newConfigSet.add(config);
										dataGuardConfigs.put(stSearchName, newConfigSet);
									}
								}
							}
						}
					}
				}
			}
		}

		CawLog.info("End to assign " + slaveSearchName);
	}

	private void initCache(){
		// The cache is created only if absent, so a second initialisation keeps the existing one
		// and its entries.
		if (!CawCache.isCacheExist("VenrnpVendorUser")) {
			CawCache.addSelfPopulatingCache("VenrnpVendorUser", 1000L, 0L, false, new CawCacheEntryFactory());
		}
	}
}
