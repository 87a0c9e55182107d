/*
 * Recalculates the invup column on the line tables apt, prett and ant in one SQL batch, then
 * reloads each an, pret and pi document with an id above zero through the entity service. For each
 * document it runs part of the stock SQL that StockCheckerUtil builds. Finally it flags allstock
 * rows of those three types as frozen when their tDate is on or before the stkClosed date in
 * befile for their beId. run returns the row count taken right after the invup batch, or -1 when
 * any later step throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.naming.NamingException;

public class InvupDataFix3 extends DataFixAdapter {

	/**
	 * Only reports the After_Jboss_StartUp range; all the work is in run.
	 */
	@Override
	public DataFix.RangeType getRange() {
		return RangeType.After_Jboss_StartUp;
	}

	@Override
	public int run() {
		// The stock rows are rebuilt through the entity service. Without it the fix stops before it
		// changes anything and fails, so that it is run again at the next start.
		CawEntityCurdAction curdEJB;
		try {
			curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e1) {
			// The lookup failure is rethrown unchecked outside the try below, so it leaves run as
			// an exception instead of becoming the -1 result.
			throw new IllegalStateException(e1);
		}
		// Stays 0 if the count query gives no row, and becomes -1 on any exception in the block
		// below.
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();	
			String srcTable = "ant";
			DdTable ddt = CawGlobal.getDDTable(srcTable);
			// If the data dictionary has no ant table, or its columns lack preTaxUp, the else
			// branch is used and prices always come from up.
			if(ddt != null && ddt.getColumn().containsKey("preTaxUp")) {
				sb.append(" update apt a, mainstkconf b, befile c ");
				// Per line: price (preTaxUp when useVatItem is 1, else up) times quantity (qty1
				// when enableBuyXGetY is 1, else qty), less disc percent, divided by qty, rounded
				// to ucDeci places. With up 10, qty 4, qty1 5, disc 20 and ucDeci 2, this gives
				// 10*5*0.8/4 = 10.00 with enableBuyXGetY on, or 10*4*0.8/4 = 8.00 with it off.
				sb.append(" set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				// Rows with qty 0 are left as they are, so the division never sees zero. The inner
				// joins also skip lines whose beId has no mainstkconf or befile row.
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
				sb.append(" update prett a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
				sb.append(" update ant a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
			}else {
				// These are the same three updates without the useVatItem choice, because preTaxUp
				// cannot be referenced on this path.
				sb.append(" update apt a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(a.up * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
				sb.append(" update prett a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(a.up * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
				sb.append(" update ant a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(a.up * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
			}
			// In MySQL, row_count() gives the rows changed by the statement just before it, so ctn
			// reflects only the ant update.
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			
			// due to invup, update stock as well
			if(curdEJB != null) {
				// an
				SqlTable mainan = CawDs.getSqlResult("select a.id from mainan a where id > 0;");
				if(mainan != null && mainan.size() > 0) {
					// Each id is loaded through the entity service. A null result or a null entity
					// skips that document without error.
					for(int row : mainan) {
						String moduleName = "an";
						SeReadParam readParam = new SeReadParam(moduleName);
						readParam.setEntityId(mainan.getLong(row, "id"));
						EntityResult entityResult = curdEJB.loadEntity(readParam);
						
						SqlEntity entity = null;
						if(entityResult != null) {
							entity = entityResult.getEntity();
						}
						
						if(entity != null) {
							// beId is read from row 1 of the main data. It selects the inventory
							// configuration that getEffectiveConf then narrows for this entity.
							long beId = entity.getMainData().getLong(1, "beId");				
							SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(Long.valueOf(beId), moduleName));
							Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
							
							// Only a List result with at least six entries is applied, and of it
							// only entries 0 and 3 are run. Any other result leaves this
							// document's stock unchanged.
							if(object instanceof List<?>) {
								@SuppressWarnings("unchecked")
								List<String> sqlList = (List<String>)object;
								if(sqlList.size() >= 6) {
									CawDs.runUpdate(sqlList.get(0));
									CawDs.runUpdate(sqlList.get(3));
								}
							}
						}
					}
				}
				
				// pret
				SqlTable mainpret = CawDs.getSqlResult("select a.id from mainpret a where id > 0;");			
				// These are the same per-document steps as the an loop, with ids read from
				// mainpret and loaded as module pret.
				if(mainpret != null && mainpret.size() > 0) {
					for(int row : mainpret) {
						String moduleName = "pret";
						SeReadParam readParam = new SeReadParam(moduleName);
						readParam.setEntityId(mainpret.getLong(row, "id"));
						EntityResult entityResult = curdEJB.loadEntity(readParam);
						
						SqlEntity entity = null;
						if(entityResult != null) {
							entity = entityResult.getEntity();
						}
						
						if(entity != null) {
							long beId = entity.getMainData().getLong(1, "beId");				
							SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(Long.valueOf(beId), moduleName));
							Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
							
							if(object instanceof List<?>) {
								@SuppressWarnings("unchecked")
								List<String> sqlList = (List<String>)object;
								if(sqlList.size() >= 6) {
									CawDs.runUpdate(sqlList.get(0));
									CawDs.runUpdate(sqlList.get(3));
								}
							}
						}
					}
				}
				
				
				// pi
				SqlTable maintap = CawDs.getSqlResult("select a.id from maintap a where id > 0;");			
				// Ids come from maintap, but they are loaded as module pi.
				if(maintap != null && maintap.size() > 0) {
					for(int row : maintap) {
						String moduleName = "pi";
						SeReadParam readParam = new SeReadParam(moduleName);
						readParam.setEntityId(maintap.getLong(row, "id"));
						EntityResult entityResult = curdEJB.loadEntity(readParam);
						
						SqlEntity entity = null;
						if(entityResult != null) {
							entity = entityResult.getEntity();
						}
						
						if(entity != null) {
							long beId = entity.getMainData().getLong(1, "beId");				
							SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(Long.valueOf(beId), moduleName));
							Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
							
							if(object instanceof List<?>) {
								@SuppressWarnings("unchecked")
								List<String> sqlList = (List<String>)object;
								if(sqlList.size() >= 6) {
									CawDs.runUpdate(sqlList.get(0));
									CawDs.runUpdate(sqlList.get(3));
								}
							}
						}
					}
				}
			}
			// stock vi closed qty
			CawDs.getSqlResult(" update allstock a, befile b set a.frozen = 1 where " + 
					" a.beId = b.beId and a.tDate <= b.stkClosed and a.tranType in ('an', 'pret', 'pi'); ");
			// chkTable was filled before any stock work, so the loops and the frozen update above
			// never change the returned count.
			if(chkTable != null && chkTable.size() > 0) {
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
			
		}catch(Exception e) {
			// Any exception here, including one from a single document, ends the remaining steps.
			// Statements already run are not undone by this method.
			CawLog.error(e);
			count = -1;//false
		}
		return count;
	}

}
