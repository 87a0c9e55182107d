/*
 * Translates ids between local records and a shop server and merges server and local stock
 * figures. getServerMap swaps the pro, loc and lotcost ids in a table for their possyncSId values
 * and returns server-to-local maps, which restoreLocalId later uses to swap them back. Single-id
 * helpers look up one direction at a time. The HQ helpers call ShopServerWsUtil only when a
 * ShopServerInfo with a token exists, and the reduce methods add local quantities or balances onto
 * the rows returned from the server. getServerInfo keeps one ShopServerInfo in ErpXmlCache under
 * "sync_onlineUser"/"0", and removeCacheUser clears that entry.
 */
package com.zaldator.erp.trdg.ejb.util.shopserver;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.trdg.share.shopserver.ShopServerInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopServerUtil {
	/**
	 * Rewrites myTable in place. It records the row indexes for each id so that each distinct id's
	 * server id can be written back to every row that holds it. An empty table returns an empty
	 * map without querying. The three selects run as one batch, and their results are read by
	 * position in the order pro, loc, lotcost.
	 */
	public static Map<String,Map<Long,Long>> getServerMap(SqlTable myTable,String proField,String locField,String lotnoField)
	{
		Map<String,Map<Long,Long>> mappingMap = new HashMap();
		String proIds = "";
		String locIds = "";
		String lotIds = "";
		
		Map<Long,List<Integer>> proMap = new HashMap();
		Map<Long,List<Integer>> locMap = new HashMap();
		Map<Long,List<Integer>> lotnoMap = new HashMap();
		
		// Ids can repeat in the comma lists; a repeat inside an IN list does not change which rows
		// match.
		for (int rec : myTable)
		{
			long proId = myTable.getLong(rec,proField);
			long locId = myTable.getLong(rec,locField);
			long lotnoId = myTable.getLong(rec,lotnoField);
			if (!StringLib.isEmpty(proIds))
			{
				proIds += ",";
			}
			proIds += proId;
			if (!StringLib.isEmpty(locIds))
			{
				locIds += ",";
			}
			locIds += locId;
			if (!StringLib.isEmpty(lotIds))
			{
				lotIds += ",";
			}
			lotIds += lotnoId;
			
			// A fresh list is made on each pass but is replaced by the stored one when the id was
			// already seen, so each id keeps one growing list of row indexes.
			List<Integer> proList = ListLib.newList();
			if (proMap.containsKey(proId))
			{
				proList = proMap.get(proId);
			}
			proList.add(rec);
			proMap.put(proId,proList);
			
			List<Integer> locList = ListLib.newList();
			if (locMap.containsKey(locId))
			{
				locList = locMap.get(locId);
			}
			locList.add(rec);
			locMap.put(locId,locList);
			
			List<Integer> lotList = ListLib.newList();
			if (lotnoMap.containsKey(lotnoId))
			{
				lotList = lotnoMap.get(lotnoId);
			}
			lotList.add(rec);
			lotnoMap.put(lotnoId,lotList);
		}
		if (StringLib.isEmpty(proIds))
		{
			return mappingMap;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select id, possyncSId from pro where id in (" + proIds + ")");
		sb.append(";");
		sb.append("select id, possyncSId from loc where id in (" + locIds + ")");
		sb.append(";");
		sb.append("select id, possyncSId from lotcost where id in (" + lotIds + ")");
		List<SqlTable> results = CawDs.getResults(sb.toString());
		if (results != null && results.size() > 0)
		{
			SqlTable proTable = results.get(0);
			SqlTable locTable = results.get(1);
			SqlTable lotnoTable = results.get(2);
			
			Map<Long,Long> servProMap = resetServId(proTable,proMap,myTable,proField);
			Map<Long,Long> servLocMap = resetServId(locTable,locMap,myTable,locField);
			Map<Long,Long> servLotnoMap = resetServId(lotnoTable,lotnoMap,myTable,lotnoField);
			mappingMap.put("pro",servProMap);
			mappingMap.put("loc",servLocMap);
			mappingMap.put("lotno",servLotnoMap);
		}
		return mappingMap;
	}
	/**
	 * For each fetched row with a non-zero id, writes possyncSId into every local row that holds
	 * that id, even when possyncSId is 0. Only non-zero server ids go into the returned
	 * server-to-local map. For example, local id 8 with possyncSId 120, held by rows 2 and 5, sets
	 * both rows to 120 and returns {120=8}.
	 */
	public static Map<Long,Long> resetServId(SqlTable servTable,Map<Long,List<Integer>> servMap,SqlTable localTable,String localField)
	{
		Map<Long,Long> servProMap = new HashMap();
		for (int rec : servTable)
		{
			long locId = servTable.getLong(rec,"id");
			if (locId == 0)
			{
				continue;
			}
			long servId = servTable.getLong(rec,"possyncSId");
			if (servMap.containsKey(locId))
			{
				List<Integer> recList = servMap.get(locId);
				for (int index : recList)
				{
					localTable.setValue(index,localField,servId);
				}
			}
			if (servId != 0)
			{
				servProMap.put(servId,locId);
			}
		}
		return servProMap;
	}
	/**
	 * Reverses getServerMap using its maps. The map must hold "pro" and "loc", and also "lotno"
	 * when lotnoField is non-empty. Values with no entry in a map are left as they are.
	 */
	public static void restoreLocalId(Map<String,Map<Long,Long>> servMap,SqlTable myTable,String proField,String locField,String lotnoField)
	{
		Map<Long,Long> proMap = servMap.get("pro");
		Map<Long,Long> locMap = servMap.get("loc");
		Map<Long,Long> lotnoMap = servMap.get("lotno");
		for (int rec : myTable)
		{
			long proId = myTable.getLong(rec,proField);
			if (proMap.containsKey(proId))
			{
				myTable.setValue(rec,proField,proMap.get(proId));
			}
			long locId = myTable.getLong(rec,locField);
			if (locMap.containsKey(locId))
			{
				myTable.setValue(rec,locField,locMap.get(locId));
			}
			// An empty lotnoField skips the lot column, so tables without lots can reuse this
			// method.
			if (!StringLib.isEmpty(lotnoField))
			{
				long lotnoId = myTable.getLong(rec,lotnoField);
				if (lotnoMap.containsKey(lotnoId))
				{
					myTable.setValue(rec,lotnoField,lotnoMap.get(lotnoId));
				}
			}
		}
	}
	/**
	 * Looks up the given server-id columns in tableName by possyncSId and replaces each matched
	 * value with the local id. Zero values are skipped, and unmatched values are left unchanged.
	 */
	public static void restoreLocalId(SqlTable myTable,String tableName,String... fields)
	{
		String ids = "";
		for (int rec : myTable)
		{
			for (String field : fields)
			{
				long servId = myTable.getLong(rec,field);
				if (servId == 0)
				{
					continue;
				}
				if (!StringLib.isEmpty(ids))
				{
					ids += ",";
				}
				ids += servId;
			}
		}
		if (StringLib.isEmpty(ids))
		{
			return;
		}
		String sql = "select id , possyncSId from " + tableName + " where possyncSId in (" + ids + ")";
		SqlTable chkTable = CawDs.getResult(sql);
		if (chkTable == null || chkTable.size() <= 0)
		{
			return;
		}
		Map<Long,Long> servMap = new HashMap();
		for (int rec : chkTable)
		{
			long locId = chkTable.getLong(rec,"id");
			long servId = chkTable.getLong(rec,"possyncSId");
			// If two local rows share a possyncSId, the one read last wins.
			servMap.put(servId,locId);
		}
		for (int rec : myTable)
		{
			for (String field : fields)
			{
				long servId = myTable.getLong(rec,field);
				if (servId == 0)
				{
					continue;
				}
				if (servMap.containsKey(servId))
				{
					myTable.setValue(rec,field,servMap.get(servId));
				}
			}
		}
	}
	/**
	 * Returns the server id as text and falls back to the local id's text when no row is found. It
	 * reads row 1 of the result.
	 */
	public static String getServerId(String tableName,long id)
	{
		String ids = ConvertLib.toString(id);
		String sql = "select possyncSId from " + tableName + " where id = " + id;
		SqlTable chkTable = CawDs.getResult(sql);
		if (chkTable == null || chkTable.size() <= 0)
		{
			return ids;
		}
		ids = chkTable.getValueStr(1,"possyncSId");
		return ids;
	}
	/**
	 * Returns 0 when servId is 0 or when no local row carries that possyncSId.
	 */
	public static long getLocalId(String tableName,long servId)
	{
		long id = 0;
		if (servId == 0)
		{
			return id;
		}
		String sql = "select id from " + tableName + " where possyncSId = " + servId;
		SqlTable chkTable = CawDs.getResult(sql);
		if (chkTable == null || chkTable.size() <= 0)
		{
			return id;
		}
		id = chkTable.getLong(1,"id");
		return id;
	}
	/**
	 * Returns null when info is null or has an empty access token; otherwise the result of the
	 * server call is passed through.
	 */
	public static SqlTable getHQLotno(ShopServerInfo info,String beIds,String proLocXml,String tDate,String approved,String trType,String tranId,String virDeptIds)
	{
		SqlTable assignStock = null;
		if (info != null && !StringLib.isEmpty(info.getAccess_token()))
		{
			assignStock = ShopServerWsUtil.getHQServerLotno(info,beIds, proLocXml, tDate,approved,trType, tranId,virDeptIds);
		}
		return assignStock;
	}
	/**
	 * Adds each local qty onto the server row with the same locId, proId and lotNoId, rounded to
	 * qtyDeci places. For example, server 10 plus local 2.5 with qtyDeci 2 gives 12.5. Local rows
	 * with no server match are not added, and when local keys repeat the last qty wins.
	 */
	public static void reduceLocalLotno(int qtyDeci,SqlTable retTable,SqlTable localTable)
	{
		Map<String,Double> localMap = new HashMap();
		String tInfo = "^v^";
		for (int rec : localTable)
		{
			String locId = localTable.getValueStr(rec,"locId");
			String proId = localTable.getValueStr(rec,"proId");
			String lotNoId = localTable.getValueStr(rec,"lotNoId");
			double qty = localTable.getValueNum(rec,"qty"); 
			// The three ids are joined with the separator into one string key, so a match needs
			// all three to be equal.
			String key = locId + tInfo + proId + tInfo + lotNoId;
			localMap.put(key,qty);
		}
		for (int rec : retTable)
		{
			String locId = retTable.getValueStr(rec,"locId");
			String proId = retTable.getValueStr(rec,"proId");
			String lotNoId = retTable.getValueStr(rec,"lotNoId");
			double qty = retTable.getValueNum(rec,"qty"); 
			String key = locId + tInfo + proId + tInfo + lotNoId;
			if (localMap.containsKey(key))
			{
				double localQty = localMap.get(key);
				qty = MathLib.round(qty + localQty,qtyDeci);
			}
			retTable.setValue(rec,"qty",qty);
		}
	}
	public static SqlTable getHQStock(ShopServerInfo info,String trType,long trId,String beId,String proXml,String tDate)
	{
		SqlTable assignStock = null;
		if (info != null && !StringLib.isEmpty(info.getAccess_token()))
		{
			assignStock = ShopServerWsUtil.getHQServerStock(info, trType, trId,beId, proXml, tDate);
		}
		return assignStock;
	}	
	/**
	 * For each local row, walks the server rows with the same locId, proId and lotno in retTable
	 * order. A row dated earlier carries its balances forward, a row on the same date is reused,
	 * and the first later row makes the code append a new row. The walk stops at the first row on
	 * or after the local date, so the carried balances come from the last earlier row visited. For
	 * example, server rows dated the 1st (bal 5) and the 5th, with a local row dated the 3rd (bal
	 * 2), give a new row with bal 7.
	 */
	public static void reduceLocalStock(int qtyDeci,SqlTable retTable,SqlTable localTable)
	{
		String tInfo = "^v^";
		Map<String,List<Integer>> serverMap = new HashMap();
		
		for (int rec : retTable)
		{
			String locId = retTable.getValueStr(rec,"locId");
			String proId = retTable.getValueStr(rec,"proId");
			String lotNoId = retTable.getValueStr(rec,"lotno");
			String key = locId + tInfo + proId + tInfo + lotNoId;
			List<Integer> recList = ListLib.newList();
			if (serverMap.containsKey(key))
			{
				recList = serverMap.get(key);
			}
			recList.add(rec);
			serverMap.put(key,recList);
		}
		int i = 0;
		for (int rec : localTable)
		{
			String locId = localTable.getValueStr(rec,"locId");
			String proId = localTable.getValueStr(rec,"proId");
			String lotNoId = localTable.getValueStr(rec,"lotno");
			// tDate is cast to Date and compared with before(), so both tables need a non-null
			// Date in tDate for matched keys.
			Date tDate = (Date)localTable.getValue(rec,"tDate");
			String key = locId + tInfo + proId + tInfo + lotNoId;
			double bal = localTable.getValueNum(rec,"bal");
			double bal_a = localTable.getValueNum(rec,"bal_a");
			double neg_na = localTable.getValueNum(rec,"neg_na");
			double servBal = 0;
			double servBal_a = 0;
			double servNeg_na = 0;
			// i is reset for each local row; 0 means no target row has been chosen yet.
			i = 0;
			if (serverMap.containsKey(key))
			{
				List<Integer> recList = serverMap.get(key);
				for (int index : recList)
				{
					Date retDate = (Date)retTable.getValue(index,"tDate");
					if (retDate.before(tDate))
					{
						servBal = retTable.getDouble(index,"bal");
						servBal_a = retTable.getDouble(index,"bal_a");
						servNeg_na = retTable.getDouble(index,"neg_na");
					}
					else if (DateLib.isEqualsDate(retDate,tDate))
					{
						i = index;
						servBal = retTable.getDouble(index,"bal");
						servBal_a = retTable.getDouble(index,"bal_a");
						servNeg_na = retTable.getDouble(index,"neg_na");
						break;
					}
					else
					{
						i = retTable.addRow();
						break;
					}
				}
				// no row on the same date was found
				if (i == 0)
				{
					i = retTable.addRow();
				}
			}
			else
			{
				i = retTable.addRow();
			}
			retTable.setValue(i,"locId",locId);
			retTable.setValue(i,"proId",proId);
			retTable.setValue(i,"lotno",lotNoId);
			retTable.setValue(i,"tDate",tDate);
			// Each balance is the carried server figure plus the local figure, rounded to qtyDeci;
			// with no server match the server part stays 0.
			retTable.setValue(i,"bal",MathLib.round(servBal + bal,qtyDeci));
			retTable.setValue(i,"bal_a",MathLib.round(servBal_a + bal_a,qtyDeci));
			retTable.setValue(i,"neg_na",MathLib.round(servNeg_na + neg_na,qtyDeci));
			retTable.setValue(i,"origBal",retTable.getValue(i,"origBal"));
			retTable.setValue(i,"origBal_a",retTable.getValue(i,"origBal_a"));
			retTable.setValue(i,"origNeg_na",retTable.getValue(i,"origNeg_na"));
		}
	}
	/**
	 * Dropping the cached entry makes the next getServerInfo call re-read the settings and request
	 * a new token.
	 */
	public static void removeCacheUser()
	{
		String syncUserId = "0";
		if (ErpXmlCache.getInstance().isCacheKeyExists("sync_onlineUser",syncUserId))
		{
			ErpXmlCache.getInstance().removeCacheObject("sync_onlineUser",syncUserId);
		}
	}
	/**
	 * On a cache miss, reads the first row of possyncsetting joined to its sync user, builds the
	 * info and requests a token. The result is cached only when a token came back, so a failed
	 * login is retried on the next call. It returns null when the batch query gives no result.
	 */
	public static ShopServerInfo getServerInfo()
	{
		String syncUserId = "0";
		ShopServerInfo info = null;
		if (ErpXmlCache.getInstance().isCacheKeyExists("sync_onlineUser",syncUserId))
		{
			info = (ShopServerInfo)ErpXmlCache.getInstance().getCacheObject("sync_onlineUser",syncUserId);
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append(" select a.clientId, a.clientSecret, a.httpAddress, a.httpPort, a.syncUserId, b.`code`, b.password");
			sb.append(" from possyncsetting a, `user` b");
			sb.append(" where b.id = a.syncUserId");
			List<SqlTable> results = CawDs.getResults(sb.toString());
			if (results == null || results.size() < 1)
			{
				return info;
			}
			SqlTable setTable = results.get(0);
			String serverIp = setTable.getValueStr(1,"httpAddress");
			String serverPort = setTable.getValueStr(1,"httpPort");
			String clientId = setTable.getValueStr(1,"clientId");
			String clientKey = setTable.getValueStr(1,"clientSecret");
			String userAcc = setTable.getValueStr(1,"code");
			String userPwd = setTable.getValueStr(1,"password");
			info = getShopServerInfo(serverIp, serverPort, clientId, clientKey, userAcc, userPwd);
			if (!StringLib.isEmpty(info.getAccess_token()))
			{
				ErpXmlCache.getInstance().putCache("sync_onlineUser",syncUserId,info);
			}
		}
		return info;
	}
	/**
	 * Fills the connection fields before calling getToken, since the token request needs them;
	 * getServerInfo then reads the token back from the returned object.
	 */
	public static ShopServerInfo getShopServerInfo(String serverIp, String serverPort,
													  String clientId, String clientKey,
													  String userAcc, String userPwd)
	{
		ShopServerInfo svInfo = new ShopServerInfo();
		svInfo.setServerIp(serverIp);
		svInfo.setServerPort(serverPort);
		svInfo.setClientId(clientId);
		svInfo.setClientKey(clientKey);
		svInfo.setUserAcc(userAcc);
		svInfo.setUserPwd(userPwd);
		ShopServerWsUtil.getToken(svInfo);
		return svInfo;
	}
}
