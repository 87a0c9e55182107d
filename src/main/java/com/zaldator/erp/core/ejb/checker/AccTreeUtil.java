/*
 * Maintains two derived views of the chart-of-accounts table chacc: the chacctree table, which
 * pairs each parent account with every descendant, and each account's concatenated full
 * description descCn. A single shared instance queues the work. genAccTree queues a coaSetId and
 * genSubAccDescCn queues a "coaSetId,accId" key. Each then calls a synchronized method that drains
 * its queue one entry at a time by recursing with next set to true. The public static genDescCn
 * and genDescCnStr methods hold the description rule and can also be called directly on single
 * rows.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccTreeUtil {

	/**
	 * Lazily created shared instance; volatile so the double-checked locking in getInstance
	 * publishes a fully constructed object.
	 */
	private volatile static AccTreeUtil instance = null;
	
	/**
	 * Pending coaSetIds for tree rebuilding, kept free of duplicates; the check-then-add in
	 * genAccTree locks on the list itself.
	 */
	private List<Long> coasetList = null;
	/**
	 * True while reGenAccTree is draining coasetList; cleared in its finally block.
	 */
	private boolean running = false;

	/**
	 * Pending "coaSetId,accId" keys for description rebuilding, drained by reGenSubAccDescCn under
	 * the accRunning flag.
	 */
	private List<String> accList = null;
	private boolean accRunning = false;
	
	public static AccTreeUtil getInstance () {
		if(instance == null){
			synchronized (AccTreeUtil.class) {
				if(instance == null)
					instance = new AccTreeUtil();
			}
		}
		return instance;
	}
	
	private AccTreeUtil () {
		coasetList = Collections.synchronizedList(new ArrayList<Long>());
		accList = new ArrayList<String>();
	}
	
	public void genAccTree(long inAccId) {
		// The procedure's first row supplies the coaSetId of inAccId; a null or empty result
		// queues nothing.
		SqlTable coaTable = CawDs.getResult("call loadAccTreeData("+ inAccId +")");
		if (coaTable != null && coaTable.size() > 0) {
			long coaSetId = coaTable.getLong(1, "coaSetId");
			synchronized (coasetList) {
				if (!coasetList.contains(coaSetId))
					coasetList.add(coaSetId);
			}
			
			reGenAccTree(false);
		}		
	}
	
	/**
	 * With next false this returns at once if a drain is marked running; with next true it is the
	 * recursive step that takes the next queued coaSetId, so the whole queue is processed on one
	 * call chain.
	 */
	private synchronized void reGenAccTree(boolean next) {
		if (running && !next) 
			return;
		
		if (coasetList.size() > 0) {
			long coaSetId = coasetList.remove(0);
			running = true;
			try {

			StringBuilder sb = new StringBuilder();
			sb.append(" SELECT a.id as accId, a.upLvlAccId");		
			sb.append(" FROM chacc a");
			// Only accounts with a parent are loaded, so top-level accounts appear only as map
			// keys, never as children.
			sb.append(" WHERE  a.coaSetId =" + coaSetId);
			sb.append(" AND a.upLvlAccId != 0;");
			SqlTable acc = CawDs.getResult(sb.toString());			
			if (acc != null && acc.size() > 0) {
				reGenAccTree(coaSetId, acc);
			}
			
			reGenAccTree(true);
			} finally {
			
				running = false;
			}
		}
	}
	
	/**
	 * Rebuilds chacctree for one coaSet by turning a parent-to-children map into a
	 * parent-to-all-descendants map.
	 */
	private void reGenAccTree(Long coaSetId, SqlTable acc) {
		SqlTable tree = new SqlTable();
		tree.addField(new SqlTableField("topAccId", Long.class));
		tree.addField(new SqlTableField("accId", Long.class));
		
		// build tree
		Map<Long, List<Long>> accTree = new HashMap<>();
		for (int rec = 1; rec <= acc.size(); rec++) {
			long upLvlAccId = acc.getLong(rec, "upLvlAccId");
			long accId = acc.getLong(rec, "accId");
			
			// Groups children under their parent id; rows (B,A) and (C,B) give {A:[B], B:[C]}.
			List<Long> accList = new ArrayList<Long>();
			if (accTree.containsKey(upLvlAccId)) {
				accList = accTree.get(upLvlAccId);
			}
			accList.add(accId);
			accTree.put(upLvlAccId, accList);
		}
		
		// Longest leaf count
		Map<Long, Integer> accLLC = new HashMap<>();
		// Repeats passes until every parent has a depth, because a parent's depth can only be
		// computed after each child that is itself a parent has one.
		while (accLLC.size() != accTree.size()) {
			for (long accId : accTree.keySet()) {
				if (accLLC.containsKey(accId)) continue;
				int llc = calcLLC(accTree, accId, accLLC);
				if (llc != -1) {
					accLLC.put(accId, llc);
				}
			}
		}
		
		// sort Map
		List<Map.Entry<Long, Integer>> wcList = sortMap(accLLC);
		// Ascending depth means a child's list already holds all its descendants before its parent
		// appends it: with {A:[B], B:[C]}, B (depth 1) stays [C], then A (depth 2) becomes [B, C].
		for (int index = 0; index < wcList.size(); index++) {
			Map.Entry<Long, Integer> entry = wcList.get(index);
			List<Long> accSourceList = accTree.get(entry.getKey());
			// Iterates over a copy because the loop appends to accSourceList itself.
			List<Long> accList = (List)ClassLib.copyObject(accSourceList);
			for (long accId: accList) {				
				if (accTree.containsKey(accId)) {
					accSourceList.addAll(accTree.get(accId));
				}
			}
			accTree.put(entry.getKey(), accSourceList);
		}
		
		// Each (parent, descendant) pair becomes one tree row; ids of 0 are skipped.
		for (long topAccId: accTree.keySet()) {
			if (topAccId == 0) continue;
			
			List<Long> accList = accTree.get(topAccId);
			for (long accId: accList) {
				if (accId == 0) continue;
				
				int i = tree.addRow();
				tree.setValue(i, "topAccId", topAccId);
				tree.setValue(i, "accId", accId);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(" delete a "); 
		sb.append(" from chacctree a, chacc b ");
		// Removes existing chacctree rows touching any account of this coaSet; a failed delete is
		// only logged, and the inserts still follow.
		sb.append(" where (a.topAccId = b.id or a.accId = b.id) and b.coaSetId ="+ coaSetId);
		try {
			CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
			
		if (tree.size() > 0) {
			SqlTableCurdEAO sqlTableEao = null;
			try {
				// If the lookup fails, nothing is inserted.
				sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
			} catch (Exception e) {
				CawLog.logException(e);
			}
			
			if (sqlTableEao != null) {
				SqlTable tempTable = tree.genEmptyTable();
				int size = 1000;
				// Saves chunks of 1000 one-based rows, so 2500 rows give rows 1–1000, 1001–2000
				// and 2001–2500. A failed chunk is logged and later chunks are still saved.
				for (int count = 0; count * size < tree.size(); count++) {
					tempTable.clear();
					for (int index = (count * size + 1); index <= (count+1) * size && index <= tree.size(); index++) {
						SqlTableLib.copyRow(index, tree, tempTable);
					}
					
					StUpdateParam param = new StUpdateParam();
					param.setData(tempTable);
					param.setTableName("chacctree");
					try {
						sqlTableEao.save(param);
					} catch (SQLException e) {
						CawLog.logException(e);
					}
				}				
			}
		}
	}

	/**
	 * Returns 1 plus the largest depth among children that are themselves parents, or 1 if there
	 * are none. It returns -1 if such a child has no depth yet, so the caller retries on a later
	 * pass. With {A:[B], B:[C]}, B gets 1, then A gets 2.
	 */
	private static int calcLLC(Map<Long, List<Long>> accTree, long inAccId, Map<Long, Integer> accLLC) {
		int llc = 1;
		List<Long> accList = accTree.get(inAccId);
		for (long accId : accList) {
			if (!accTree.containsKey(accId)) continue;
			
			if (!accLLC.containsKey(accId)) {
				llc = -1;
				break;
			}
			
			int tempLLC = accLLC.get(accId) + 1;
			if (tempLLC > llc) {
				llc = tempLLC;
			}
		}
		return llc;
	}
	
	/**
	 * Orders entries by depth ascending; the sort is stable, so equal depths keep the map's
	 * iteration order.
	 */
	private static List<Map.Entry<Long, Integer>> sortMap(Map<Long, Integer> wcMap) {
		Set<Map.Entry<Long, Integer>> mapEntries = wcMap.entrySet();
		List<Map.Entry<Long, Integer>> result = new LinkedList<Map.Entry<Long, Integer>>(mapEntries);
		Collections.sort(result, new Comparator<Map.Entry<Long, Integer>>() {
			@Override
			public int compare(Map.Entry<Long, Integer> o1, Map.Entry<Long, Integer> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return result;
	}	
	
	public void genSubAccDescCn(long coaSetId, long inAccId) {
		String key = coaSetId + "," + inAccId;
		if (!accList.contains(key))
			accList.add(key);
		
		reGenSubAccDescCn(false);
	}
	
	private synchronized void reGenSubAccDescCn(boolean next) {
		if (accRunning && !next)
			return;
		
		if (accList.size() > 0) {
			String myIdsStr = accList.remove(0);		
			String[] myIds = myIdsStr.split(",");			
			long coaSetId = 0;
			long accId = 0;
			if (myIds != null && myIds.length >= 2) {
				try {
					// A part that fails to parse as an int leaves that id at 0, and the procedure
					// is still called.
					coaSetId = Integer.parseInt(myIds[0]);
					accId = Integer.parseInt(myIds[1]);
				} catch (Exception e) {					
				} 					
			}
			
			accRunning = true;
			try {
			
			StringBuilder sb = new StringBuilder();
			sb.append(" call loadAccountDescTree (" + coaSetId +", "+ accId +")");
			SqlTable treeTable = CawDs.getResult(sb.toString());		
			// A child reads its parent's descCn from treeTable. It therefore sees the rebuilt
			// value when the parent's row comes earlier in this accLvl, upLvlAccId, id order.
			MacSqlTableLib.changeOrder(treeTable, new String[] {"accLvl", "upLvlAccId", "id"});
			if (treeTable != null && treeTable.size() > 0) {				
				DdTable dd = CawGlobal.getDDTable("chacc");
				Module module = CawGlobal.getModule("account");
				TableStaticIndexAdapter treeTableIndex = MacUtil.getStaticIndex(treeTable, new String[] {"id"});
				
				// Row 1 supplies the separator and is never rewritten; the loop starts from row 2.
				String separator = treeTable.getValueStr(1, "descSeparator");
				for (int i = 2; i <= treeTable.size(); i++) {
					// Finds the parent's row by id; a row whose parent is not in the result (seek
					// not positive) is left unchanged.
					int parentRec = treeTableIndex.seek(MacUtil.getIndexStr(treeTable, i, new String[] {"upLvlAccId"}));
					if (parentRec > 0) {
						genDescCn(separator, treeTable, i, treeTable, parentRec);						

						long id = treeTable.getLong(i, "id");
						int iRev = treeTable.getInteger(i, "iRev");
						// The update is preceded by the mirror insert SQL for the row's current
						// iRev and then increments iRev; descCn and i18nField are bound as named
						// parameters.
						String insertMirSql = EaoLib.getInsertMirSql(module, id, iRev, dd);
						sb = new StringBuilder();
						sb.append(insertMirSql);
						String descCn = treeTable.getValueStr(i, "descCn");
						String i18nField = treeTable.getValueStr(i, "i18nField");
						sb.append(" update chacc a set a.iRev = a.iRev + 1, a.descCn = :descCn, i18nField = :i18nField where a.id = "
								+ id + ";");
							
						MacQuery query = new MacQuery("");
						query.addParam("descCn", descCn);
						query.addParam("i18nField", i18nField);
						query.setQuery(sb.toString());
						CawDs.getSqlResult(query);
					}
				}				
			} 
			
			reGenSubAccDescCn(true);
			} finally {
				accRunning = false;
			}
		}
	}
	
	/**
	 * Both overloads default to record 1 of each table. This one passes no parent, so it suits
	 * only rows whose accLvl is 1, which never read the parent.
	 */
	public static void genDescCn(String separator, SqlTable chacc) {
		genDescCn(separator, chacc, null);
	}
	public static void genDescCn(String separator, SqlTable chacc, SqlTable parentChacc) {
		genDescCn(separator, chacc, 1, parentChacc, 1);
	}	
	/**
	 * Sets descCn on row chaccRec. A level-1 account takes its own description; any other account
	 * gets the parent's descCn joined to its own by genDescCnStr. With i18n on, this is done for
	 * each configured language and stored in the i18nField JSON. Plain descCn then takes the value
	 * for the current user's language, or MessLib.sys_en when there is no user.
	 */
	public static void genDescCn(String separator, SqlTable chacc, int chaccRec, SqlTable parentChacc, int parentChaccRec) {
		boolean i18nEnabled = MessLib.isUseI18n("chacc", "desc");
		if (i18nEnabled) {
			// Without an i18nField column the row is not changed.
			if (chacc.isFieldExist("i18nField")) {
				if (chacc.getInteger(chaccRec, "accLvl") == 1) {
					JSONObject chaccI18nObject = JSONObject.parseObject(chacc.getString(chaccRec, "i18nField"));
					if (chaccI18nObject == null) {
						chaccI18nObject = new JSONObject();
					}
					
					String thisLang = MessLib.sys_en;
					UserDto user = CawContext.getUser();		
					if (user != null) {
						thisLang = user.getLang();
					}
					
					MessInfo info = MessLib.getMessInfo();
					for (MyMessLang lang: info.getI18nLangList()) {
						String descCnKey = "descCn_"+ lang.getKey();
						String descKey = "desc_"+lang.getKey();
						// A desc_<lang> column on the row overrides the value stored in the JSON.
						String descCn = ConvertLib.toString(chaccI18nObject.getString(descKey));
						if (chacc.isFieldExist(descKey)) {
							descCn = chacc.getValueStr(chaccRec, descKey);
						}
						chaccI18nObject.put(descCnKey, descCn);
						if (chacc.isFieldExist(descCnKey)) {
							chacc.setString(chaccRec, descCnKey, descCn);
						}
						if (thisLang.equals(lang.getKey())) {
							chacc.setValue(chaccRec, "descCn", descCn);
						}
					}
					chacc.setValue(chaccRec, "i18nField", chaccI18nObject.toJSONString());
				}
				else {
					// If the parent has no i18nField, or it is empty, the row is left unchanged.
					if (!parentChacc.isFieldExist("i18nField") ||
							parentChacc.getString(parentChaccRec, "i18nField").equals("")) {
						return;
					}
					
					JSONObject parentI18nObject = JSONObject.parseObject(parentChacc.getString(parentChaccRec, "i18nField"));
					JSONObject chaccI18nObject = JSONObject.parseObject(chacc.getString(chaccRec, "i18nField"));
					if (chaccI18nObject == null) {
						chaccI18nObject = new JSONObject();
					}
					
					String thisLang = MessLib.sys_en;
					UserDto user = CawContext.getUser();		
					if (user != null) {
						thisLang = user.getLang();
					}
					
					MessInfo info = MessLib.getMessInfo();
					for (MyMessLang lang: info.getI18nLangList()) {
						String descCnKey = "descCn_"+ lang.getKey();
						String descKey = "desc_"+lang.getKey();
						String chacc_desc = ConvertLib.toString(chaccI18nObject.getString(descKey));
						if (chacc.isFieldExist(descKey)) {
							chacc_desc = chacc.getValueStr(chaccRec, descKey);
						}
						// A parent descCn_<lang> of "Assets", separator "-" and own desc "Cash"
						// give "Assets - Cash".
						String descCn = genDescCnStr(ConvertLib.toString(parentI18nObject.getString(descCnKey)), separator, chacc_desc);
						chaccI18nObject.put(descCnKey, descCn);
						if (chacc.isFieldExist(descCnKey)) {
							chacc.setString(chaccRec, descCnKey, descCn);
						}
						if (thisLang.equals(lang.getKey())) {
							chacc.setValue(chaccRec, "descCn", descCn);
						}
					}
					chacc.setValue(chaccRec, "i18nField", chaccI18nObject.toJSONString());
				}
			}						
		}
		else {
			// Without i18n the same rule uses the plain desc and descCn columns.
			if (chacc.getInteger(chaccRec, "accLvl") == 1) {
				chacc.setValue(chaccRec, "descCn", chacc.getValueStr(chaccRec, "desc"));
			}
			else {			
				chacc.setValue(chaccRec, "descCn", genDescCnStr(parentChacc.getValueStr(parentChaccRec, "descCn"), separator, chacc.getValueStr(chaccRec, "desc")));
			}
		}
	}
	
	/**
	 * Pads the separator with spaces, or uses a single space when it is empty, so ("Assets", "",
	 * "Cash") gives "Assets Cash"; separator must not be null.
	 */
	public static String genDescCnStr(String parentDescCn, String separator, String curDesc) {
		return parentDescCn + (separator.isEmpty() ? " ":  " " + separator + " ") + curDesc;
	}
}
