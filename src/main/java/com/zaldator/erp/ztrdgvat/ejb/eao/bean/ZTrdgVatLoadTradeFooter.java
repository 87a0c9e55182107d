/*
 * Fills taxCodeId and vatPer on each price-origin result row from the source document line it came
 * from. Each upOrigin code maps to a line table, and SOLAST and POLAST rows use the main footer of
 * their VAT-enabled source module. Lookups are grouped into one statement per origin and table
 * within each batch of row indexes. The batches are run and their results combined, and the values
 * are written back by matching source, sourceId and itemNo.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;

import java.util.HashMap;
import java.util.Map;

public class ZTrdgVatLoadTradeFooter implements LoadTradeFooter {
		
	/**
	 * Returns the same result table with the two columns added, or null unchanged. Rows whose
	 * origin maps to no table get no values here.
	 */
	@Override
	public SqlTable getMultiProPriceDesc(String moduleName, Long beId, Long refId, Long virDeptId, String date,
			String upOrigin, String descOrigin, SqlTable footer, String[] proField, String jsonParam, SqlTable result) {
		 if(result != null) {
			 result.addField(new SqlTableField("taxCodeId", Long.class));
			 result.addField(new SqlTableField("vatPer", Double.class));
			 
			 // recMap maps source^v^sourceId^v^itemNo to a result row. If two rows share a key,
			 // the later one replaces the earlier, and only that row is filled.
			 Map<String, Integer> recMap = new HashMap<String, Integer>();
			 Map<String, Map<String, StringBuilder>> sqlCountMap = new HashMap<String, Map<String, StringBuilder>>();
			 
			 for(int i : result) {
				// Rows are grouped into batches of 1000 per query
				int sqlCount = i  / 1000 + 1;
				String sqlCountKey = sqlCount + "";
				Map<String, StringBuilder> sqlMap = null;
				if(sqlCountMap.containsKey(sqlCountKey)) {
					sqlMap = sqlCountMap.get(sqlCountKey);
				}else {
					sqlMap = new HashMap<String, StringBuilder>();
				}
				 
				String tableName = "";
				String source = result.getString(i, "upOrigin");		
				if("VQU".equals(source)) {
					 tableName = "vqut";
				 } else if("OLDQU".equals(source)) {
					 tableName = "qut";
				 } else if("UPLIST".equals(source)) {
					 tableName = "upt";
				 } else if("GRN".equals(source)) {
					 tableName = "ant";
				 } else if("PI".equals(source)) {
					 tableName = "apt"; 
				 } else if(MacUtil.isIn(source, new String[] { "SOLAST", "POLAST" })) {
					 String sourceModule = result.getValueStr(i, "ce01Module");
					 if(VatTrdgUtil.isVatModule(sourceModule)) {
						 final Module module = CawGlobal.getModule(sourceModule);
						 if(module != null && module.getParam().containsKey("mainFooter")) {
							 tableName = ConvertLib.toString(module.getParam().get("mainFooter"));
						 }
					 }				
				 }	
				 
				if(!StringLib.isEmpty(tableName)) {
					long sourceId = result.getLong(i, "sourceId");
					String itemNo = result.getString(i, "itemNo");
					recMap.put(source + "^v^" + sourceId + "^v^"  + itemNo, i);
					
					// When the table's data dictionary lacks taxCodeId, hId * 0 produces a 0
					// column so that every union branch has the same columns. A table unknown to
					// the dictionary is assumed to have the column.
					boolean taxCodeExist = true;
					final DdTable ddTable = CawGlobal.getDDTable(tableName);
					if(ddTable != null) {
						taxCodeExist = ddTable.getColumn().containsKey("taxCodeId");
					}
					String sqlKey = source + "^v^"  + tableName;					
					StringBuilder sb = null;					
					if(sqlMap.containsKey(sqlKey)) {
						sb = sqlMap.get(sqlKey);
					}else {
						sb = new StringBuilder();
					}					
					// The leading pair (-1, '') opens the IN list, so each real pair can be
					// appended with a leading comma. The closing parenthesis is added when the
					// statements are joined.
					if(sb.toString().isEmpty()) {
						sb.append(" select '" + source + "' as source, a.hId as sourceId, a.itemNo, a.vatPer, "+ 
								  (taxCodeExist? "a.taxCodeId": " a.hId * 0 as taxCodeId"));
				
						sb.append(" from " + tableName + " a ");
						sb.append(" where (a.hId, a.itemNo) in ((-1, '')");					
					}
					// Single quotes in itemNo are doubled so the literal stays well formed;
					// sourceId is a long and is appended as is.
					String sqlItemNo = itemNo == null ? null : itemNo.replace("'", "''");
					sb.append(",(" + sourceId + ", '" + sqlItemNo + "')" );								
					sqlMap.put(sqlKey, sb);					
				}				
				sqlCountMap.put(sqlCountKey, sqlMap);				
			 }
			 
			 // Within a batch, the origin-and-table statements are joined with union all and run
			 // as a single query. The results of all batches are then combined into chkTable.
			 if(sqlCountMap != null && sqlCountMap.size() > 0) {									 
				 SqlTable chkTable = null;
				 for(String sqlCountKey: sqlCountMap.keySet()) {
					 Map<String, StringBuilder> sqlMap = sqlCountMap.get(sqlCountKey);
					 if(sqlMap != null && sqlMap.size() > 0) {
						 StringBuilder sql = new StringBuilder();
						 for(String sqlKey: sqlMap.keySet()) {
							 StringBuilder sb = sqlMap.get(sqlKey);
							 if(!sb.toString().isEmpty()) {
								 if(!sql.toString().isEmpty()) {
									 sql.append(" union all ");
								 }
								 sql.append(sb.toString() + ")");
							 }
						 }
						 if(!sql.toString().isEmpty()) {
							 SqlTable temp = CawDs.getResult(sql.toString());
							 if(chkTable == null) {
								 chkTable = temp;
							 }else {
								 SqlTableLib.append(temp, chkTable);
							 } 
						 }
					 }
				 }
				 
				 // Each returned line is matched back to its result row through recMap using the
				 // same key; lines with no matching row are skipped.
				 if(chkTable != null && chkTable.size() > 0) {
					for(int i: chkTable ) {
						String source = chkTable.getString(i, "source");
						long sourceId = chkTable.getLong(i, "sourceId");
						String itemNo = chkTable.getString(i, "itemNo");
						String key = source + "^v^"  + sourceId + "^v^"  + itemNo;
						if(recMap.containsKey(key)) {
							int index = recMap.get(key);
							result.setValue(index, "taxCodeId", chkTable.getValue(i, "taxCodeId"));
							result.setValue(index,"vatPer", chkTable.getValue(i, "vatPer"));
						}							
						
					}
				 }							 
			 }
		 }
		return result;
	}	
}
