/*
 * Recalculates invup on the apt, prett and ant line tables in one SQL batch. Then, acting as the
 * system user, it reloads each an, pret and pi document with an id above zero and runs two
 * statements of the stock SQL that StockCheckerUtil builds for it. Afterwards it marks allstock
 * rows of those types as frozen when they fall on or before the stkClosed date in befile. The
 * count from the invup batch is returned, or -1 if a later step throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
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

public class InvupDataFix4 extends DataFixAdapter {

	/**
	 * Only reports the After_Jboss_StartUp range; run does all the work.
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
			// This failure is thrown unchecked before the try below, so it is not logged or turned
			// into -1 by that catch.
			throw new IllegalStateException(e1);
		}
		// Remains 0 when the count query returns no row.
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();	
			String srcTable = "ant";
			DdTable ddt = CawGlobal.getDDTable(srcTable);
			// A missing ant dictionary entry or a missing preTaxUp column sends the code to the
			// else branch, which prices from up only.
			if(ddt != null && ddt.getColumn().containsKey("preTaxUp")) {
				sb.append(" update apt a, mainstkconf b, befile c ");
				// invup = round(price * quantity * (1 - disc/100) / qty, ucDeci), where price is
				// preTaxUp if useVatItem is 1 and up otherwise, and quantity is qty1 if
				// enableBuyXGetY is 1 and qty otherwise. For example, preTaxUp 12, qty 3, disc 0
				// and enableBuyXGetY 0 give 12*3/3 = 12.
				sb.append(" set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				// qty != 0 keeps zero-quantity lines out of the division. Lines whose beId lacks a
				// mainstkconf or befile row are not matched by the join.
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
				sb.append(" update prett a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
				sb.append(" update ant a, mainstkconf b, befile c ");
				sb.append(" set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) ");
				sb.append(" where a.beId = b.beId and a.beId = c.beId and a.qty != 0; ");
			}else {
				// This is the same batch without the useVatItem test.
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
			// row_count() here counts only the rows changed by the preceding ant update, not by
			// the apt or prett updates.
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			
			// due to invup, update stock as well
			UserDto sysUser = CawGlobal.getSysUser();
			// The system user is placed on CawContext after the invup SQL and before any entity is
			// loaded. It is not reset before run returns.
			CawContext.setUser(sysUser);
			// A null service skips every loop, while the frozen update and the count still take
			// place.
			if(curdEJB != null) {
				// an
				SqlTable mainan = CawDs.getSqlResult("select a.id from mainan a where id > 0;");
				if(mainan != null && mainan.size() > 0) {
					for(int row : mainan) {
						String moduleName = "an";
						SeReadParam readParam = new SeReadParam(moduleName);
						readParam.setEntityId(mainan.getLong(row, "id"));
						// A null EntityResult or a null entity skips this id quietly.
						EntityResult entityResult = curdEJB.loadEntity(readParam);
						
						SqlEntity entity = null;
						if(entityResult != null) {
							entity = entityResult.getEntity();
						}
						
						if(entity != null) {
							// beId from row 1 of the main data picks the inventory configuration
							// passed to getEffectiveConf.
							long beId = entity.getMainData().getLong(1, "beId");				
							SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(Long.valueOf(beId), moduleName));
							Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
							
							// Only a List with six or more entries is used, and only entries 0 and
							// 3 are executed. Shorter lists and non-list results change nothing.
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
				// Repeats the an steps for ids from mainpret under module pret.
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
				// maintap ids are loaded as module pi.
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
			// The count comes only from the invup batch; the stock rebuild and frozen update are
			// not counted.
			if(chkTable != null && chkTable.size() > 0) {
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
			
		}catch(Exception e) {
			CawLog.error(e);
			// Any exception in the block, even from one document, stops all remaining work and
			// yields -1. Earlier updates stay as run.
			count = -1;//false
		}
		return count;
	}

}
