/*
 * Links Excel import and export to the level numbers of project cost and price tree nodes. On
 * import, a level number typed in the costLevelNo or priceLevelNo column is looked up under the
 * row's pjId and stored as a node id. On export, stored costpjId and pricepjId values are turned
 * back into level numbers in one batch call to the project base EJB. The export and column-list
 * methods only act when project management is enabled for the business entity or the module
 * matches ce01_trdg, and they cover the main table plus any footer named by the module param
 * pjmMainFooter.
 */
package com.zaldator.erp.pjm.handler.excel;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PjmTranHandler extends EntityHandlerAdapter {
	// 将Excel导入的数据保存到Entity中
		public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName, String tableName, DdColumn ddCol, Object cellValue, long beId) {

			// Only these two columns are handled; any other column leaves the entity unchanged.
			if( ddCol.getName().equals("costLevelNo")	|| ddCol.getName().equals("priceLevelNo") ) {
				SqlTable table = entity.getData(tableName);
				// The lookup needs the row's pjId, so a table with no data or no pjId column is
				// left as it is.
				if(!SHOUtil.hasData(table) || !table.isFieldExist("pjId")) return;

				long pjId = table.getLong(sqlTableRow, "pjId");

				String levelNo = "";
				// A null cell is treated as an empty level number, which clears the link below.
				if(cellValue!=null) levelNo = cellValue.toString();

				// The column name alone picks the tree: priceLevelNo uses the Price tree and
				// table, and costLevelNo uses the Cost tree.
				boolean isCost = true;
				if( ddCol.getName().equals("priceLevelNo") ) isCost = false;


				// An empty level resets both the node id and its LevelNo twin to 0, so no earlier
				// link is kept.
				if(StringLib.isEmpty(levelNo)) {
					if(isCost) {
						table.setLong(sqlTableRow, "costpjId", 0L);
						table.setLong(sqlTableRow, "costpjIdLevelNo", 0L);
					}
					else {
						table.setLong(sqlTableRow, "pricepjId", 0L);
						table.setLong(sqlTableRow, "pricepjIdLevelNo", 0L);
					}
				}
				else {
					MacQuery query = new MacQuery("");
					// The node is matched by tree owner and level number, e.g. priceLevelNo "A" on
					// a row with pjId 5 selects ids from the Price tree table where hId is 5 and
					// levelNo is "A".
					query.setQuery(StrUtil.genSqlStrObjects("select id from " + (isCost ? PjmStaticVar.TreeConfig.TreeType.Cost.getTable() : PjmStaticVar.TreeConfig.TreeType.Price.getTable()) + " where hId = ? and levelNo = ? ", pjId, levelNo));
					SqlTable myTable = CawDs.getSqlResult(query);
					// Only the first result row (index 1) is used, and the same id is written to
					// both fields.
					if(myTable!=null && myTable.size()>0) {
						if(isCost) {
							table.setLong(sqlTableRow, "costpjId", myTable.getLong(1, "id"));
							table.setLong(sqlTableRow, "costpjIdLevelNo", myTable.getLong(1, "id"));
						}
						else {
							table.setLong(sqlTableRow, "pricepjId", myTable.getLong(1, "id"));
							table.setLong(sqlTableRow, "pricepjIdLevelNo", myTable.getLong(1, "id"));
						}
					}
					else {
						// A level number with no match also resets both fields to 0.
						if(isCost) {
							table.setLong(sqlTableRow, "costpjId", 0L);
							table.setLong(sqlTableRow, "costpjIdLevelNo", 0L);
						}
						else {
							table.setLong(sqlTableRow, "pricepjId", 0L);
							table.setLong(sqlTableRow, "pricepjIdLevelNo", 0L);
						}
					}
				}
			}
		}
		
		//------------------------------------------------------EXPORT--------------------------------------------------------------------	
		
		public List<String> handleExtraBeforeAllColumn(String moduleName, String table) {
			// No extra columns are placed before the standard ones; an empty list is returned.
			List<String> result = new ArrayList<>();
			
			return result;
		}
		
		public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
			
			String moduleName = entity.getModuleType();
			// beId is read from row 1 of the main table, so the main data must hold at least one
			// row.
			long beId = entity.getMainData().getLong(1, "beId");
			
			boolean pjEnabled = PjmUtil.enablePjm(beId);
			boolean trdgModule = MacUtil.matchAppModule(moduleName, "ce01_trdg");
			
			// Export enrichment is skipped unless project management is on for this beId or the
			// module is ce01_trdg.
			if(!pjEnabled && !trdgModule) return;
			
			Module module = CawGlobal.getModule(moduleName);
			if(module!=null) {
				
				List<SqlTable> tables = ListLib.newList();
				tables.add(entity.getMainData());
				// The footer table name comes from the module parameter, and the footer gets the
				// same treatment as the main table.
				if(module.getParam().containsKey("pjmMainFooter")) {
					SqlTable footer = entity.getData(module.getParam().get("pjmMainFooter"));
					tables.add(footer);
				}
				
				for(SqlTable mainFooter : tables) {
					if(SHOUtil.hasData(mainFooter)) {
						// Column presence decides which of the two lookups is run, so a table may
						// get only one of them.
						boolean isCostCol = mainFooter.isFieldExist("costpjId");
						boolean isPriceCol = mainFooter.isFieldExist("pricepjId");
						if(isCostCol || isPriceCol) {
							PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
							
							Map<Long, ItemDto> costMap = null;
							Map<Long, ItemDto> priceMap = null;
							
							if(isCostCol) {
								long[] costpjIds = mainFooter.getLongArray("costpjId");
								// All costpjId values of the table are resolved in one call into a
								// map keyed by node id.
								costMap = ejb.getNodesInfo(costpjIds, PjmStaticVar.TreeConfig.TreeType.Cost);
							}
							
							if(isPriceCol) {
								long[] pricepjIds = mainFooter.getLongArray("pricepjId");
								priceMap = ejb.getNodesInfo(pricepjIds, PjmStaticVar.TreeConfig.TreeType.Price);
							}
							
							// A row whose id has no map entry, such as 0, keeps its current level
							// number value.
							for(int rec : mainFooter) {
								if(SHOUtil.hasData(costMap) && costMap.containsKey(mainFooter.getLong(rec, "costpjId"))) 
									mainFooter.setString(rec, "costLevelNo", costMap.get(mainFooter.getLong(rec, "costpjId")).getLevelNo()); 
								
								if(SHOUtil.hasData(priceMap) && priceMap.containsKey(mainFooter.getLong(rec, "pricepjId"))) 
									mainFooter.setString(rec, "priceLevelNo", priceMap.get(mainFooter.getLong(rec, "pricepjId")).getLevelNo());
								
							}
						}
					}
					
				}
				
			} else return;
		}
		
		public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId){
			
			boolean pjEnabled = PjmUtil.enablePjm(beId);
			boolean trdgModule = MacUtil.matchAppModule(moduleName, "ce01_trdg");
			// Returning null tells the caller there are no extra export columns.
			if(!pjEnabled && !trdgModule) return null;
			
			Module module = (Module) CawCache.getObject("moduleCache", moduleName);
			// The cost and price level columns are built for the main table name.
			List<DdColumn> extraList = PjmUtil.addCostPriceLevelCol(module.getMainTable());
			
			Map<String, List<DdColumn>> extraMap = new HashMap<>();
			extraMap.put(module.getMainTable(), extraList);
			
			// The footer entry shares the same column list instance as the main table entry.
			if(module.getParam().containsKey("pjmMainFooter")) 
				extraMap.put(module.getParam().get("pjmMainFooter"), extraList);
			
			return extraMap;
		}
		

		public Map<String, List<DdColumn>> getImportExtraColumn(String moduleName, long beId){
			
			// Uses the same gate and column list as the export side, so import and export offer
			// matching columns.
			if(!PjmUtil.enablePjm(beId) && !MacUtil.matchAppModule(moduleName, "ce01_trdg")) return null;
			
			Module module = (Module) CawCache.getObject("moduleCache", moduleName);
			List<DdColumn> extraList = PjmUtil.addCostPriceLevelCol(module.getMainTable());
			
			Map<String, List<DdColumn>> extraMap = new HashMap<>();
			extraMap.put(module.getMainTable(), extraList);
			
			if(module.getParam().containsKey("pjmMainFooter")) 
				extraMap.put(module.getParam().get("pjmMainFooter"), extraList);
			
			return extraMap;
		}
}
