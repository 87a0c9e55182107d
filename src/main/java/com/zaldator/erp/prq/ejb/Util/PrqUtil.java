/*
 * Plans material requirements for one business entity and returns the plan as SqlTable lists.
 * Stock (STK), demand (ETD) and supply (ETA) rows are loaded through the mrp_etd_code stored
 * procedure. Rows that descend from one another are netted, and demand quantities and dates are
 * adjusted by configured formulas. Demand is then ordered by priority rules, and stock and supply
 * are allocated to each demand line, with a link row recorded per allocation. mrp_demand pages the
 * product table by mrpSize and may run mrp_demand_thread per page on worker threads, merging the
 * four result tables through appendList. mrp_reorder instead compares each product's minBQty with
 * what is available. Rows are addressed from 1, and every quantity is rounded to the prqPr
 * quantity precision.
 */
package com.zaldator.erp.prq.ejb.Util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.udffn.FormulaLib;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.progress.ProcessStatus;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.prq.share.entity.PrqDto;
import com.zaldator.erp.prq.share.entity.PrqSortItem;
import com.zaldator.erp.prq.share.interfaces.PrqAllocate;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; the data shared between calls is the tables and result lists passed
 * in, and appendList is the one method that takes the class lock.
 */
public class PrqUtil {

	
	/**
	 * Builds reorder suggestions from each product's minBQty rather than from demand documents. It
	 * loads the four tables in pages, nets linked rows with summary_source_supply, and sums each
	 * product's open demand into etdMap as a negative balance. mrp_gen_etd then adds one
	 * mrp_reorder row per product. Returns a two-table list, or null when the load is not four
	 * tables or the run is interrupted.
	 */
	public static List<SqlTable> mrp_reorder(long beId, PrqDto dto) {
		
		ProgressUtil.startGroupProcess("mrp_reorder", CawGlobal.getMess("ce01_prq.mrpReorder"));
		
		List<SqlTable> retList = null;
		ProcessStatus status = null;
		
		double mrpSize = 0;
		SqlTable setting = TradeUtil.getTradingSettingData(beId);
		if (setting!=null) {
			mrpSize = setting.getValueNum(1, "mrpSize");
		}
		// A missing or too small setting falls back to 200 products per page; the same value
		// decides whether loadAvailStock pages at all.
		if (mrpSize<=1) mrpSize = 200;
		
		ProgressUtil.startWrappedProcess("prq_load_avail_stock", CawGlobal.getMess("ce01_prq.loadAvailStock"), 10, 40);
		
		List<SqlTable> results = loadAvailStock(beId, mrpSize, dto); 	//[proList, stkList, etdList, etaList]
		ProgressUtil.endProcess();
		// The procedure must yield exactly four tables; otherwise the group process opened above
		// is closed here (the wrapped one was closed on the previous line) and null is returned.
		if (results==null || results.size()!=4) {
			ProgressUtil.endProcess();
			return retList;
		}
		
		SqlTable proList = results.get(0);
		SqlTable stkList = results.get(1); //qtySource STK : Stock
		SqlTable etdList = results.get(2); //qtySource ETD : Actual Demand, soDel
		SqlTable etaList = results.get(3); //qtySource ETA : Actual Supply, po
		
		etdList.addDupCol("tDate", "tranDate");
		etdList.addDupCol("dDate", "sdDate");
		
		// Working counters: a row's open quantity is read everywhere below as qty - supplyQty -
		// demandQty.
		etdList.addField(new SqlTableField("supplyQty", Double.class));
		etdList.addField(new SqlTableField("demandQty", Double.class)); 
		etdList.addField(new SqlTableField("dDate", Date.class));
		etdList.addField(new SqlTableField("sdDate", Date.class));
		etdList.addField(new SqlTableField("bUnitId", Long.class));
		etdList.addField(new SqlTableField("pUnitId", Long.class));
		etdList.addField(new SqlTableField("ratioN", Integer.class));
		etdList.addField(new SqlTableField("ratioD", Integer.class));
		
		etaList.addField(new SqlTableField("supplyQty", Double.class)); //supplyQty: Actual supply qty -> demandQty: Actual demand from ETD
		etaList.addField(new SqlTableField("demandQty", Double.class)); //supplyQty: Actual supply qty -> demandQty: Actual demand from ETD
		
		status = ProgressUtil.updateProcessStatus(60, CawGlobal.getMess("ce01_prq.supplySource"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// Netting collapses chains of rows linked by source keys and drops rows whose open
		// quantity is zero or less.
		etaList = summary_source_supply(beId, etaList);
		etdList = summary_source_supply(beId, etdList);
		
		Map<Long, Double> etdMap = new HashMap<>();
		// etdMap holds, per product, the negated sum of open demand; e.g. two rows open 5 and 3
		// leave -8 for that product.
		for (int rec=1; rec<=etdList.size(); rec++) {
			long proId = etdList.getLong(rec, "proId");
			double availQty = 0;
			
			if (etdMap.containsKey(proId)) {
				availQty = etdMap.get(proId);
			}
	
			double curQty = -MathLib.round(etdList.getDouble(rec, "qty") - etdList.getDouble(rec, "supplyQty") - etdList.getDouble(rec, "demandQty"), getQtyDecimal(beId));
			
			availQty += curQty;
			etdMap.put(proId, availQty);
		}
		
		status = ProgressUtil.updateProcessStatus(70, CawGlobal.getMess("ce01_prq.mrpGenETD"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// genEmptyTable passes the demand columns with no rows, so the result holds only the
		// mrp_reorder rows that mrp_gen_etd adds.
		retList = mrp_gen_etd(beId, dto, proList, etdList.genEmptyTable(), etaList, stkList, etdMap);
		
		ProgressUtil.endProcess();
		return retList;
	}
	
	/**
	 * Runs a full demand calculation. When the product table fits in one page, or threading is
	 * off, mrp_demand_thread runs inline. Otherwise one worker per page of mrpSize products is
	 * started, with at most mrpThreadCount alive at once, and each worker merges its four tables
	 * into retList through appendList. For products in skipProList, the caller's skipETA and
	 * skipSTK rows replace the loaded supply and stock rows.
	 */
	public static List<SqlTable> mrp_demand(long beId, PrqDto dto, SqlTable matList,
			List<Long> skipProList, SqlTable skipETA, SqlTable skipSTK) {
		
		ProgressUtil.startGroupProcess("prq_demand", CawGlobal.getMess("ce01_prq.mrpDemand"));
		
		List<SqlTable> retList = ListLib.newList();
		
		double mrpSize = 0;
		boolean mrpRunThread = true;
		double mrpThreadCount = 4;
		SqlTable setting = TradeUtil.getTradingSettingData(beId);
		if (setting!=null) {
			mrpSize = setting.getValueNum(1, "mrpSize");
			mrpRunThread = setting.getBoolean(1, "mrpRunThread");
			mrpThreadCount = setting.getValueNum(1, "mrpThreadCount");
		}
		if (mrpSize<=1) mrpSize = 200;
		// Threading needs room for at least two concurrent workers; a count of 0 or 1 forces the
		// inline path.
		if (mrpThreadCount<=1) mrpRunThread = false;
		
		// dto.getProTable() must not be null here; its row count drives the paging.
		int size = dto.getProTable().size();
		if (size<=mrpSize || !mrpRunThread) {
			
			ProgressUtil.startWrappedProcess("mrp_demand_thread", CawGlobal.getMess("ce01_prq.mrpDemand"), 5, 95);
			retList = mrp_demand_thread(beId, mrpSize, dto, matList, skipProList, skipETA, skipSTK); 	//[etdList, supplyList, etaList, stkList]
			ProgressUtil.endProcess();
			
		} else {
		
			List<Thread> threadList = new ArrayList<>();
			int i = 1;
			// The page count rounds up: 450 products with mrpSize 200 give ceil(2.25) = 3 pages,
			// launched as i = 1, 2, 3.
			int count = ConvertLib.toInteger(MathLib.ceil(size/mrpSize));
			while (count>=i) {
				
				// getThread returns null while the live-worker limit is reached; the loop then
				// sleeps and retries the same i, so page numbers never skip.
				Thread thread = getThread(threadList, mrpThreadCount, i, beId, mrpSize, dto, matList, skipProList, skipETA, skipSTK, retList);
				if (thread == null) {
					try { Thread.sleep(1234); } catch (Exception ex) { }
				} else {					
					
					// These bounds are only used in the progress text; page 2 of size 200 shows
					// 201 -> 400.
					int minRec = ConvertLib.toInteger((i-1) * mrpSize + 1);
					int maxRec = ConvertLib.toInteger(i * mrpSize);
					// Progress climbs from 5 toward 95 as pages are launched; page 2 of 3 reports
					// 5 + 180/3 = 65 in integer arithmetic.
					ProcessStatus status = ProgressUtil.updateProcessStatus(5 + (i * 90 / count), 
							CawGlobal.getMess("ce01_prq.mrpGenETD")+"("+minRec+" -> "+maxRec+")");
					
					// An interruption stops launching new pages only; workers already started keep
					// running and are still waited for below.
					if (status==ProcessStatus.INTERRUPTED) break;
					
					// The worker is started only after the progress check, so a page created just
					// before an interruption is never run.
					thread.start();
					i++;
					
				}
					
			}
			//wait for other threads to done
			int aliveThreadCount = 0;
			// Polls the workers every 1234 ms for at most 550 rounds, roughly 11 minutes. After
			// that the method returns whatever retList holds at that moment.
			int maxLoop = 550;
			do {
				maxLoop --;
				aliveThreadCount = 0;
				for (Thread thread : threadList) {
					if (thread.isAlive()) {
						aliveThreadCount++;
					}
				}
				if (aliveThreadCount>0) {
					try { Thread.sleep(1234); } catch (Exception ex) { }
				}
			} while (maxLoop>0 && aliveThreadCount>0);
			try { Thread.sleep(1234); } catch (Exception ex) { }
			
		}
			
		ProgressUtil.endProcess();
		return retList;
		
	}
	
	/**
	 * Creates, registers and returns an unstarted worker for page number count, or returns null
	 * when threadCount or more registered workers are still alive. The worker slices its page with
	 * getCurPrqDto and keeps only the rows of matList, skipProList, skipETA and skipSTK that
	 * belong to the page's products. It then runs mrp_demand_thread and merges a non-null result
	 * into results. The caller must start the returned thread.
	 */
	public static Thread getThread(List<Thread> threadList, double threadCount, int count, long beId, double mrpSize,
			PrqDto dto, SqlTable matList, List<Long> skipProList, SqlTable skipETA, SqlTable skipSTK,
			List<SqlTable> results) {
		
		int aliveThreadCount = 0;
		// Above 120 registered threads, finished ones are pruned so the list stays short; after
		// pruning, the list size is the live count.
		if (threadList.size()>120) {
			List<Thread> myList = new ArrayList<>();
			for (Thread thr: threadList) {
				if (thr.isAlive()) myList.add(thr);
			}
			threadList.clear();
			threadList.addAll(myList);
			aliveThreadCount = threadList.size();
		} else {
			for (Thread thr: threadList) {
				if (thr.isAlive()) aliveThreadCount++;
			}
		}
		
		// threadCount comes from settings as a double; with 4, a fifth worker is only created
		// after one of the four has finished.
		if (aliveThreadCount<threadCount) {
			
			Thread thread = new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	
			    	List<Long> proList = ListLib.newList();
			    	// getCurPrqDto fills proList with the distinct product ids of this page; if
			    	// the page starts past the end of the product table the list stays empty and
			    	// the worker does nothing.
			    	PrqDto retDto = getCurPrqDto(dto, count, mrpSize, proList);
			    	
			    	if (proList.size()>0) {
			    		
				    	SqlTable tempMatList = null;
				    	List<Long> tempSkipProList = null;
				    	SqlTable tempSkipETA = null;
				    	SqlTable tempSkipSTK = null;
				    	
				    	// Each filtered table is a fresh table holding only rows whose proId
				    	// belongs to this page, built from the shared input.
				    	if (matList!=null && matList.size()>0) {
				    		tempMatList = matList.genEmptyTable();
				    		ITableAppend append = new TableAppendAuto(tempMatList, matList) {
								@Override
								public boolean condition() {
									// incRow is the source row being considered; returning true
									// copies it into the page's table.
									return proList.contains(matList.getLong(incRow, "proId"));
								}
							};
							append.action();
				    	}
				    	if (skipProList!=null && skipProList.size()>0) {
				    		tempSkipProList = ListLib.newList();
				    		for (long proId: skipProList) {
				    			if (proList.contains(proId)) tempSkipProList.add(proId);
				    		}
				    	}
				    	if (skipETA!=null && skipETA.size()>0) {
				    		tempSkipETA = skipETA.genEmptyTable();
				    		ITableAppend append = new TableAppendAuto(tempSkipETA, skipETA) {
								@Override
								public boolean condition() {
									return proList.contains(skipETA.getLong(incRow, "proId"));
								}
							};
							append.action();
				    	}
				    	if (skipSTK!=null && skipSTK.size()>0) {
				    		tempSkipSTK = skipSTK.genEmptyTable();
				    		ITableAppend append = new TableAppendAuto(tempSkipSTK, skipSTK) {
								@Override
								public boolean condition() {
									return proList.contains(skipSTK.getLong(incRow, "proId"));
								}
							};
							append.action();
				    	}
						
						// retDto holds only this page's products, but its other fields are set
						// from the original dto's getters.
						List<SqlTable> retList = mrp_demand_thread(beId, mrpSize, retDto, tempMatList, tempSkipProList, tempSkipETA, tempSkipSTK);
						if (retList!=null) {
							appendList(results, retList);
						}
			    	}
			     
			    }
			});
			
			threadList.add(thread);
			return thread;
		}
		
		return null;
		
	}
	
	/**
	 * Merges one page's [etdList, supplyList, etaList, stkList] into the shared result list. Being
	 * static synchronized, it holds the PrqUtil class lock, so concurrent workers merge one at a
	 * time. The first caller adds its four tables themselves; each later caller appends the rows
	 * of its tables to the matching shared table. Every page must therefore return the same
	 * four-table shape.
	 */
	public static synchronized void appendList(List<SqlTable> inList, List<SqlTable> retList) {
		
		if (inList.size()==0) {
			inList.addAll(retList);
		} else {
			SqlTableLib.append(inList.get(0), retList.get(0));
			SqlTableLib.append(inList.get(1), retList.get(1));
			SqlTableLib.append(inList.get(2), retList.get(2));
			SqlTableLib.append(inList.get(3), retList.get(3));
			retList = null;
		}
		
	}
	
	/**
	 * Builds the PrqDto for 1-based page count: proTable rows (count-1)*size+1 to count*size,
	 * stopping at the table end, so page 3 with size 200 takes rows 401 to 600. Distinct product
	 * ids of those rows are appended to proList as a side output. Flags and the demand, supply,
	 * priority, adjustment and filter tables are set from dto's getters, so only the product table
	 * differs.
	 */
	public static PrqDto getCurPrqDto(PrqDto dto, int count, double mrpSize, List<Long> proList) {
		
		PrqDto retDto = new PrqDto();
		SqlTable proTable = dto.getProTable();
		SqlTable tempTable = proTable.genEmptyTable();
		
		int dtoSize = ConvertLib.toInteger(mrpSize);
		for (int size=((count-1)*dtoSize+1); size<=(count*dtoSize) && size<=proTable.size(); size++) {
			
			long proId = proTable.getLong(size, "proId");
			if (!proList.contains(proId)) proList.add(proId);
			SqlTableLib.copyRow(size, proTable, tempTable);
			
		}
		
		retDto.setEtaAsAt(dto.getEtaAsAt());
		retDto.setEtdAsAt(dto.getEtdAsAt());
		retDto.setShortageOnly(dto.isShortageOnly());
		retDto.setIncludeNonApv(dto.isIncludeNonApv());
		retDto.setFillAvail(dto.isFillAvail());
		retDto.setConsiderReorder(dto.isConsiderReorder());
		retDto.setConsiderSlevel(dto.isConsiderSlevel());
		retDto.setOrderPolicy(dto.getOrderPolicy());
		retDto.setAllocationPriority(dto.getAllocationPriority());

		retDto.setProTable(tempTable);
		retDto.setDemandTable(dto.getDemandTable());
		retDto.setSupplyTable(dto.getSupplyTable());
		retDto.setPriorityTable(dto.getPriorityTable());
		retDto.setEtdAdjTable(dto.getEtdAdjTable());
		retDto.setQtyAdjTable(dto.getQtyAdjTable());
		retDto.setTranFilterMap(dto.getTranFilterMap());
	
		return retDto;
		
	}

	/**
	 * Full demand run with no caller material rows and no skipped products.
	 */
	public static List<SqlTable> mrp_demand(long beId, PrqDto dto) {
		return mrp_demand(beId, dto, null, null, null, null); 	//[etdList, supplyList, etaList, stkList]
	}
	
	/**
	 * Computes one page of the plan, and the order of steps matters. Loaded rows get working
	 * columns, and PrqAllocate instances may add columns. Caller material rows join the demand,
	 * and skipped products swap in caller stock and supply. Then come safety-level demand,
	 * quantity formulas, netting and source matching, the transaction filter, lead-time and date
	 * formulas, and priority sorting. Finally mrp_gen_etd allocates stock and supply. Returns
	 * [demand, allocation links, remaining supply, stock], or null on interruption or a bad load.
	 */
	public static List<SqlTable> mrp_demand_thread(long beId, double mrpSize, PrqDto dto, SqlTable matList,
			List<Long> skipProList, SqlTable skipETA, SqlTable skipSTK) { //[etdList, supplyList, etaList, stkList]
		
		ProgressUtil.startGroupProcess("mrp_demand_thread", CawGlobal.getMess("ce01_prq.mrpDemand"));
		
		List<SqlTable> retList = null;
		ProcessStatus status = null;
		
		ProgressUtil.startWrappedProcess("prq_load_avail_stock", CawGlobal.getMess("ce01_prq.loadAvailStock"), 10, 40);
		List<SqlTable> results = loadAvailStock(beId, mrpSize, dto); 	//[proList, stkList, etdList, etaList]
		ProgressUtil.endProcess();
		
		if (results==null || results.size()!=4) {
			ProgressUtil.endProcess();
			return retList;
		}
		
		SqlTable proList = results.get(0);
		SqlTable stkList = results.get(1); 	//qtySource STK : Stock
		SqlTable etdList = results.get(2); 	//qtySource ETD : Actual Demand (soDel)
		SqlTable etaList = results.get(3); 	//qtySource ETA : Actual Supply (po)
		results = null;
		
		//soDel
		etdList.addDupCol("tDate", "tranDate");
		etdList.addDupCol("dDate", "sdDate");
		
		etdList.addField(new SqlTableField("supplyQty", Double.class));
		etdList.addField(new SqlTableField("demandQty", Double.class)); 
		etdList.addField(new SqlTableField("dDate", Date.class));
		etdList.addField(new SqlTableField("sdDate", Date.class));
		// Rows with skipAdjQty or skipAdjDDate set are passed over by adj_qty_etdList and
		// adj_dDate_etdList.
		etdList.addField(new SqlTableField("skipAdjDDate", Boolean.class));
		etdList.addField(new SqlTableField("skipAdjQty", Boolean.class));
		etdList.addField(new SqlTableField("bUnitId", Long.class));
		etdList.addField(new SqlTableField("pUnitId", Long.class));
		etdList.addField(new SqlTableField("ratioN", Integer.class));
		etdList.addField(new SqlTableField("ratioD", Integer.class));
		
		//po
		etaList.addField(new SqlTableField("supplyQty", Double.class)); //supplyQty: po qty  -> demandQty: Actual demand from soDel
		etaList.addField(new SqlTableField("demandQty", Double.class)); //supplyQty: po qty  -> demandQty: Actual demand from soDel
		
		//stk
		stkList.addField(new SqlTableField("demandQty", Double.class)); 
		// Stock rows get tranType mrp_stk once they cover a demand, so the link rows written by
		// appendSupplyTable name stock as their source type.
		stkList.addField(new SqlTableField("tranType", String.class)); //tranType -> mrp_stk
		
		//Additional Field
		List<PrqAllocate> allocateList = MacUtil.getAllImplClassInstance("com.zaldator.erp.prq.share.interfaces.PrqAllocate", PrqAllocate.class);
		for (PrqAllocate instance: allocateList) {
			
			List<SqlTableField> stkFields = instance.extendSTKTableStru();
			List<SqlTableField> etdFields = instance.extendETDTableStru();
			List<SqlTableField> etaFields = instance.extendETATableStru();
			
			if (stkFields!=null) {
				for (SqlTableField field: stkFields) {
					if (!stkList.isFieldExist(field.getName())) {
						stkList.addField(field);
					}
				}
			}
			
			if (etaFields!=null) {
				for (SqlTableField field: etaFields) {
					if (!etaList.isFieldExist(field.getName())) {
						etaList.addField(field);
					}
				}
			}
			
			if (etdFields!=null) {
				for (SqlTableField field: etdFields) {
					if (!etdList.isFieldExist(field.getName())) {
						etdList.addField(field);
					}
				}
			}
			
		}
		
		// Caller material rows are appended before any adjustment, so they go through the same
		// netting, filtering, sorting and allocation as loaded demand.
		if (matList!=null) SqlTableLib.append(etdList, matList);
		
		// For skipped products the loaded stock and supply rows are deleted and the caller's
		// skipSTK and skipETA rows appended in their place.
		if (skipProList!=null && skipProList.size()>0) {
			
			ITableDelete delete = new TableDeleteAdapter(stkList) {
				@Override
				public boolean condition() {
					return (skipProList.contains(src.getLong(srcRow, "proId")));
				}
			};
			delete.action();
			SqlTableLib.append(stkList, skipSTK);
			
			delete = new TableDeleteAdapter(etaList) {
				@Override
				public boolean condition() {
					return (skipProList.contains(src.getLong(srcRow, "proId")));
				}
			};
			delete.action();
			SqlTableLib.append(etaList, skipETA);
		
		}
		
		// Starts empty with the demand columns and collects one link row per allocation (demand
		// identity, source identity, supplyQty); it is the second table returned.
		SqlTable etd_supply_List = etdList.genEmptyTable();
		// Safety-level rows are created before netting and allocation, so they take stock ahead of
		// the allocation in mrp_gen_etd; products in skipProList get none.
		if (dto.isConsiderSlevel()) {
			appendSlevelDemand(beId, dto.getEtdAsAt(), skipProList, proList, stkList, etdList, etd_supply_List);
		}
		
		status = ProgressUtil.updateProcessStatus(60, CawGlobal.getMess("ce01_prq.adjQtyETDList"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// Quantity formulas run before netting, so every later figure uses the adjusted qty.
		adj_qty_etdList(beId, etdList, proList, dto);
		
		status = ProgressUtil.updateProcessStatus(65, CawGlobal.getMess("ce01_prq.supplySource"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// Passing etd_supply_List makes each surviving demand row restart with qty set to its open
		// quantity and supplyQty and demandQty set to 0.
		etdList = summary_source_supply(beId, etdList, etd_supply_List);
		// Supply rows are netted without that reset and keep their original qty and counters.
		etaList = summary_source_supply(beId, etaList);
		
		// Extensions see the netted lists before the built-in source matching runs.
		for (PrqAllocate instance: allocateList) {
			instance.supply_demand(beId, etdList, etaList, stkList, etd_supply_List);
		}
		// Supply rows whose source key names a demand row are consumed by that demand first; only
		// supply rows with open quantity left come back.
		etaList = supply_demand_by_source(beId, etdList, etd_supply_List, etaList);
		
		status = ProgressUtil.updateProcessStatus(70, CawGlobal.getMess("ce01_prq.supplyTranFilter"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// The filter runs after source matching, so a demand row removed here has already consumed
		// the supply linked to it.
		apply_tran_filter(beId, etdList, dto);
		
		status = ProgressUtil.updateProcessStatus(75, CawGlobal.getMess("ce01_prq.adjDDateETDList"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// Every row of a listed product moves back by its lead time; afterwards date formulas may
		// replace dDate on rows still open.
		adj_dDate_etdList(beId, etdList, proList, dto);
		
		status = ProgressUtil.updateProcessStatus(80, CawGlobal.getMess("ce01_prq.reorderETDList"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		// The sort decides allocation order, because mrp_gen_etd walks demand rows from first to
		// last.
		etdList = reorder_etdList(beId, etdList, dto);
		
		for (PrqAllocate instance: allocateList) {
			instance.reorder_demand(beId, etdList, dto);
		}
		
		status = ProgressUtil.updateProcessStatus(85, CawGlobal.getMess("ce01_prq.mrpGenETD"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		retList = mrp_gen_etd(beId, dto, skipProList, proList, etdList, etd_supply_List, etaList, stkList);
			
		ProgressUtil.endProcess();
		return retList;
		
	}
	
	/**
	 * Calls the stored procedure once for the whole product table, or once per page of mrpSize
	 * products when the table is larger. Later pages' four tables are appended to those of the
	 * first page. A null proTable or an mrpSize of 0 means a single unpaged call. A page result
	 * that is not four tables is dropped, but while results is still null the next page's result
	 * is taken as is.
	 */
	public static List<SqlTable> loadAvailStock(long beId, double mrpSize, PrqDto dto) {
		
		ProgressUtil.startGroupProcess("prq_load_avail_stock", CawGlobal.getMess("ce01_prq.loadAvailStock"));
		
		List<SqlTable> results = null;
		
		ProcessStatus status = ProgressUtil.updateProcessStatus(5, CawGlobal.getMess("ce01_prq.loadAvailStock"));
		if (status==ProcessStatus.INTERRUPTED) return null;
		
		SqlTable proTable = dto.getProTable();
		if (proTable==null || proTable.size()<=mrpSize || mrpSize==0) {
			
			results = loadAvailStock(beId, dto.getEtdAsAt(), dto.getEtaAsAt(), dto.isIncludeNonApv(), dto.getOrderPolicy(), dto.getProTable(), dto.getDemandTable(), dto.getSupplyTable());
			
		} else {
			
			SqlTable tempTable = proTable.genEmptyTable();
			// 450 products with mrpSize 200 give 3 pages; i = 2 covers rows 401 to 600, of which
			// 401 to 450 exist.
			int count =  ConvertLib.toInteger(MathLib.ceil(proTable.size()/mrpSize));
			for (int i=0; i<count; i++) {
				
				double minRec = i * mrpSize + 1;
				double MaxRec = (i+1) * mrpSize;
				
				status = ProgressUtil.updateProcessStatus(5 + (i * 90 / count), 
						CawGlobal.getMess("ce01_prq.loadAvailStock")+"("+ConvertLib.toInteger(minRec)+" -> "+ConvertLib.toInteger(MaxRec)+")");
				
				if (status==ProcessStatus.INTERRUPTED) return null;
				
				// The same tempTable is reused for every page, so it is cleared before the next
				// page's rows are copied in.
				tempTable.clear();
				ITableAppend lotnoAppend = new TableAppendAuto(tempTable, proTable) {
					@Override
					public boolean condition() {
						// Keeps rows whose 1-based index falls within this page's bounds.
						return (incRow>=minRec && incRow<=MaxRec);
					}
				};
				lotnoAppend.action();
				
				List<SqlTable> tempResults = loadAvailStock(beId, dto.getEtdAsAt(), dto.getEtaAsAt(), dto.isIncludeNonApv(), dto.getOrderPolicy(), tempTable, dto.getDemandTable(), dto.getSupplyTable());
				if (results==null) {
					results = tempResults;
				} else {
					if (tempResults!=null && tempResults.size()==4) {
						SqlTableLib.append(results.get(0), tempResults.get(0));
						SqlTableLib.append(results.get(1), tempResults.get(1));
						SqlTableLib.append(results.get(2), tempResults.get(2));
						SqlTableLib.append(results.get(3), tempResults.get(3));
					}
				}
				
			}
		
		}
		
		ProgressUtil.endProcess();
		return results;
		
	}
	
	/**
	 * Builds one call to mrp_etd_code with the two as-at dates, 1 or 0 for non-approved documents,
	 * the order policy and three XML lists. The lists hold product ids, demand qtyTypeIds and
	 * supply qtyTypeIds. A null or empty table, or one lacking its key column, sends an empty
	 * string instead. Single quotes in the policy are doubled so the value stays inside its quoted
	 * literal. The result sets arrive as [proList, stkList, etdList, etaList].
	 */
	public static List<SqlTable> loadAvailStock(long beId, Date etdAsAt, Date etaAsAt, boolean includeNonApv,
			String orderPolicy, SqlTable proTable, SqlTable demandTable, SqlTable supplyTable) {
		
		String sqlStr = "call mrp_etd_code("+beId+", '"+DateLib.dateToString(etdAsAt)+"'" 
										   +", '"+DateLib.dateToString(etaAsAt)+"'" 
										   +", "+(includeNonApv ? 1 : 0) 
										   +", '"+(orderPolicy==null ? orderPolicy : orderPolicy.replace("'", "''"))+"'" 
										   +",'"+(proTable==null || proTable.size()==0 || !proTable.isFieldExist("proId") ? "" : MacXMLUtil.buildXmlString(proTable, new String[] { "proId" }))+"'" 
										   +",'"+(demandTable==null || demandTable.size()==0 || !demandTable.isFieldExist("qtyTypeId") ? "" : MacXMLUtil.buildXmlString(demandTable, new String[] { "qtyTypeId" }))+"'" 
										   +",'"+(supplyTable==null || supplyTable.size()==0 || !supplyTable.isFieldExist("qtyTypeId") ? "" : MacXMLUtil.buildXmlString(supplyTable, new String[] { "qtyTypeId" }))+"')";
		//[proList, stkList, etdList, etaList]
		return CawDs.getSqlResults(sqlStr);
		
	}
	
	/**
	 * Adds one mrp_rol demand row per product with a positive rol and allocates free stock to it
	 * at once, in stkTable order. Here proList is the list of products to skip and proTable holds
	 * the product rows; rows with attrib vir are skipped too. Example: rol 10 with free stock rows
	 * of 4 and 8. The first row gives 4, leaving calcQty 6; the second gives 6, leaving calcQty 0.
	 * supplyQty becomes 10 - 0 = 10.
	 */
	public static void appendSlevelDemand(long beId, Date etdAsAt, List<Long> proList, SqlTable proTable, SqlTable stkTable, SqlTable demandTable, SqlTable supplyTable) {
		
		//stkTable: proId, qty, demandQty
		Map<Long, List<Integer>> stkMap = getRecList(stkTable, "proId");
		
		for (int rec=1; rec<=proTable.size(); rec++) {
			
			long proId = proTable.getLong(rec, "proId");
			if (proList!=null && proList.contains(proId)) continue;
			if (proTable.getValueStr(rec, "attrib").equals("vir")) continue;
			
			double rol = proTable.getDouble(rec, "rol");
			if (rol<=0) continue;
			
			// When etdAsAt equals DateLib's maximum date, today's date is used as the demand date.
			Date dDate = (etdAsAt.compareTo(DateLib.getMaxDate())==0 ? DateLib.getCurDate() : etdAsAt);
			
			int i = demandTable.addRow();
			demandTable.setValue(i, "status", "Y");
			demandTable.setValue(i, "dDate", dDate);
			demandTable.setValue(i, "tranType", "mrp_rol");
			demandTable.setValue(i, "tranCode", "mrp_rol");
			demandTable.setValue(i, "tDate", dDate);
			demandTable.setValue(i, "proId", proId);
			demandTable.setValue(i, "qty", rol);
			demandTable.setValue(i, "proUnit", proTable.getValue(rec, "unitId"));
			demandTable.setValue(i, "proAttrib", proTable.getValue(rec, "attrib"));
			demandTable.setValue(i, "bUnitId", proTable.getValue(rec, "bUnitId"));
			demandTable.setValue(i, "pUnitId", proTable.getValue(rec, "pUnitId"));
			demandTable.setValue(i, "ratioN", proTable.getValue(rec, "ratioN"));
			demandTable.setValue(i, "ratioD", proTable.getValue(rec, "ratioD"));
			demandTable.setValue(i, "bDesc", proTable.getValue(rec, "bDesc"));
			demandTable.setValue(i, "dDesc", proTable.getValue(rec, "dDesc"));
			
			// i18nField is rebuilt from the product's translations so desc entries appear under
			// bDesc keys.
			demandTable.setValue(i, "i18nField", resetProI18nField(proTable, rec));
			
			double supply;
			double calcQty = rol;
			if (stkMap.containsKey(proId)) {
				
				List<Integer> recList = stkMap.get(proId);
				for (Integer index: recList) {
					
					double demandQty = stkTable.getDouble(index, "demandQty");
					// Free stock is the row's qty less what earlier demand already took through
					// demandQty.
					double curQty = MathLib.round(stkTable.getDouble(index, "qty") - demandQty, getQtyDecimal(beId));
					
					if (curQty<=0) continue;
					
					double tempQty = 0;
					if (calcQty>curQty) {
						tempQty  = curQty;
						calcQty -= curQty;
					} else {
						tempQty = calcQty;
						calcQty = 0;
					}
					
					// With a link table, each stock portion is also recorded as a link row, and
					// the stock row is tagged mrp_stk first so the link's sTranType names it.
					if (supplyTable!=null) {
						stkTable.setValue(index, "tranType", "mrp_stk");
						appendSupplyTable(demandTable, i, supplyTable, stkTable, index, tempQty);
					}
					// Raising demandQty by the portion taken leaves less free stock for later
					// demand rows.
					stkTable.setValue(index, "demandQty", MathLib.round(demandQty+tempQty, getQtyDecimal(beId)));
					
					if (calcQty<=0) break;
					
				}
				
			}
			
			supply = MathLib.round(rol - calcQty, getQtyDecimal(beId));
			demandTable.setValue(i, "supplyQty", supply); //supply 由slevel貢獻
			
		}
		
	}
	
	/**
	 * Returns JSON holding only the product's description translations. Keys desc_<lang> become
	 * bDesc_<lang> and dDesc_<lang> keys are kept. Any other key, or any key that splits into
	 * other than two parts on underscore, is dropped. For example {"desc_en":"Bolt","code_en":"x"}
	 * gives {"bDesc_en":"Bolt"}. Empty or unparsable text yields {}, and a parse failure is also
	 * logged.
	 */
	public static String resetProI18nField(SqlTable proTable, int rec) {
		JSONObject obj = new JSONObject();
		String i18nFieldStr = proTable.getString(rec, "i18nField");
		if (!StringLib.isEmpty(i18nFieldStr)) {
			try {
				JSONObject i18nJObj = JSONObject.parseObject(i18nFieldStr);
				if (i18nJObj!=null) {
					Iterator<Map.Entry<String, Object>> i18nIt = i18nJObj.entrySet().iterator();
					
					while(i18nIt.hasNext()) {
						
						Map.Entry<String, Object> i18nSingleItem = i18nIt.next();

						String fieldName = i18nSingleItem.getKey();
						Object fieldValue = i18nSingleItem.getValue();
						
						String[] array = fieldName.split("_");	
						if (array.length == 2) {
							String orgName  = array[0];
							String langKey  = array[1];
							
							if ("desc".equals(orgName)) {
								obj.put("bDesc_"+langKey, fieldValue);
							} else if ("dDesc".equals(orgName)) {
								obj.put(fieldName, fieldValue);
							}
						}
						
					}				
				}
			} catch (Exception e) {
				CawLog.logException(e);
			}
		}
		return obj.toJSONString();
	}
	
	/**
	 * Nets linked rows without a link table, so surviving rows keep their qty, supplyQty and
	 * demandQty.
	 */
	public static SqlTable summary_source_supply(long beId, SqlTable sourceTable) {
		return summary_source_supply(beId, sourceTable, null);
	}
	
	/**
	 * Nets rows of one table that descend from other rows of the same table. A row's source key
	 * (qtyTypeId, sTranType, sTranId, proId, sLot) may equal another row's own key (qtyTypeId,
	 * tranType, tranId, proId, lot). Keys get levels, and rows are processed from the lowest level
	 * up, each rolling its open quantity onto its source row. Only rows whose qty - supplyQty -
	 * demandQty stays positive are copied into the returned table; sourceTable itself is changed
	 * in place.
	 */
	public static SqlTable summary_source_supply(long beId, SqlTable sourceTable, SqlTable supplyTable) {
		
		SqlTable retTable = sourceTable.genEmptyTable();
		if (sourceTable.size()>0) {
			
			Map<String, Integer> tranQtyMap = new HashMap<>();
			Map<String, List<Integer>> refQtyMap = new HashMap<>();
			Map<String, List<Integer>> refMap = new HashMap<>();
			
			for (int rec=1; rec<=sourceTable.size(); rec++) {
				
				String keyQty = getQtyKey(sourceTable, rec);
				// When two rows share a key, the later row replaces the earlier, so only it can
				// act as a link end.
				tranQtyMap.put(keyQty, rec);
				
				//keyQty  : key of this line
				//skeyQty : key of its source line
				String skeyQty = getSourceQtyKey(sourceTable, rec);
				
				List<Integer> sKeyQtyList = new ArrayList<>();
				if (refQtyMap.containsKey(skeyQty)) {
					sKeyQtyList = refQtyMap.get(skeyQty);
				}
				sKeyQtyList.add(rec);
				refQtyMap.put(skeyQty, sKeyQtyList);
				
				//key : key of this line, without qty type
				String key = getKey(false, sourceTable, rec);
				
				List<Integer> keyList = new ArrayList<>();
				if (refMap.containsKey(key)) {
					keyList = refMap.get(key);
				}
				keyList.add(rec);
				refMap.put(key, keyList);
				
			}
			
			// Every row key starts at level 0; a source key ends one level above its highest
			// child.
			Map<String, Integer> llc = new HashMap<>();
			for (String key: tranQtyMap.keySet()) {
				llc.put(key, 0);
			}
			
			List<String> removeList = new ArrayList<>();
			// Passes over a copy of the child lists. A child whose own key has no unresolved
			// children is final, or it is a row naming itself as source. A final child lifts its
			// parent's level and leaves the list, and a parent with an empty list leaves the map.
			// A pass that removes nothing ends the loop, so circular links stay unresolved.
			Map<String, List<Integer>> codeLink = ClassLib.copyObject(refQtyMap);
	        while (codeLink.size()>0) {
	        	
	            Iterator<String> keyList = codeLink.keySet().iterator();
	            removeList.clear();
	            while (keyList.hasNext()) {
	            	
	                String key = keyList.next();
	                List<Integer> link = codeLink.get(key);
	                
	                for (int i=link.size()-1; i>=0; i--) {
	                	
	                    String keyQty = getQtyKey(sourceTable, link.get(i));
	                    if (codeLink.get(keyQty)==null || codeLink.get(keyQty).size()<=0 
	                    		|| ((codeLink.get(keyQty)!=null && codeLink.get(keyQty).size()==1) && codeLink.get(keyQty).equals(link))) {
	                        int linkLLC = 0;
	                        if (llc.get(keyQty)!=null) {
	                        	linkLLC = llc.get(keyQty);
	                        }
	                        if (llc.get(key)==null || llc.get(key)<(linkLLC+1)) {
	                        	llc.put(key, (linkLLC+1));
	                        }
	                        link.remove(i);
	                    }
	                    
	                }
	                if (link.size()<=0) {
	                	removeList.add(key);
	                } else {
	                    codeLink.put(key, link);
	                }
	                
	            }
	            
	            if (removeList.size()>0) {
	                for (int i=0 ; i<removeList.size() ; i++) {
	                    codeLink.remove(removeList.get(i));
	                }
	            } else {
	                break;
	            }
	            
	        }
			
	        // calcMap groups keys by level; keys at maxllc are tops of chains and have no source
	        // row to roll into.
	        int maxllc = 0;
	        Map<Integer, List<String>> calcMap = new HashMap<>();
	        for (String key : llc.keySet()) {
	        	Integer i = llc.get(key);
	            if (maxllc < i) {
	                maxllc = i;
	            }
	            List<String> keyMap = new ArrayList<>();
	            if (calcMap.containsKey(i)) {
	            	keyMap = calcMap.get(i);
	            }
	            keyMap.add(key);
	            calcMap.put(i, keyMap);
	        }
	        
	        // Example: A is the source of B, and B of C, giving levels C 0, B 1, A 2. At level 0,
	        // C with qty 3 gets demandQty 3 and B's supplyQty becomes -3. At level 1, B with qty 5
	        // gets demandQty 5 - (-3) = 8 and A's supplyQty becomes -8. A (qty 10) is then open
	        // 18, while B and C are open 0 and dropped.
	        for (int curllc=0; curllc < maxllc; curllc++) {
	        	List<String> keyMap = calcMap.get(curllc);
	        	for (String key: keyMap) {
	        		
	        		if (tranQtyMap.containsKey(key)) {
	        			
	        			int rec = tranQtyMap.get(key);
	        			String skeyQty = getSourceQtyKey(sourceTable, rec);
						// A row whose source row is not in this table keeps its quantity
						// untouched.
						if (!tranQtyMap.containsKey(skeyQty)) continue;
						
	        			int index = tranQtyMap.get(skeyQty);
	        			
	        			// The child's demandQty takes its whole open amount, which zeroes its net,
	        			// and the source row's supplyQty drops by that amount, which raises the
	        			// source's net by it.
	        			double qty = MathLib.round(sourceTable.getValueNum(rec, "qty") - sourceTable.getValueNum(rec, "supplyQty"), getQtyDecimal(beId));
	        			sourceTable.setValue(rec, "demandQty", qty);
	        			
	        			sourceTable.setValue(index, "supplyQty", MathLib.round(sourceTable.getValueNum(index, "supplyQty") - qty, getQtyDecimal(beId)));
	        			
	        		}
	        		
	        	}
	        	
	        }
	        
	        for (int rec=1; rec<=sourceTable.size(); rec++) {
	        	
				double netQty = MathLib.round(sourceTable.getDouble(rec, "qty") - sourceTable.getDouble(rec, "supplyQty") - sourceTable.getDouble(rec, "demandQty"), getQtyDecimal(beId));
				if (netQty<=0) continue;
				
				// When exactly one row has an own key equal to this row's source key (qtyTypeId
				// ignored), this row takes over that row's source fields and so points one step
				// further up.
				String key = getSourceKey(false, sourceTable, rec);

				if (refMap.containsKey(key)) {
					List<Integer> keyList = refMap.get(key);
					if (keyList.size()==1) {
						int i = keyList.get(0);
						
						sourceTable.setValue(rec, "sTranType", sourceTable.getValue(i, "sTranType"));
						sourceTable.setValue(rec, "sTranId", sourceTable.getValue(i, "sTranId"));
						sourceTable.setValue(rec, "sLot", sourceTable.getValue(i, "sLot"));
					}
				}
				
				int index = retTable.addRow();
				SqlTableLib.copyRow(rec, sourceTable, index, retTable);
				
				// With a link table the copy carries only its open quantity, and both counters
				// restart at 0 for source matching and allocation.
				if (supplyTable!=null) {
					retTable.setValue(index, "qty", netQty);
					retTable.setValue(index, "supplyQty", 0);
					retTable.setValue(index, "demandQty", 0);
				}
				
	        }
	        
			return retTable;
			
		}
		
		return retTable;
		
	}

	/**
	 * Matches demand rows to the supply rows that name them as source; the demand's own key with
	 * pproId must equal the supply's source key with pproId. Each demand row's open quantity is
	 * taken from matching supply rows in table order. Each portion raises the supply row's
	 * supplyQty and the demand row's demandQty, and is linked when supplyTable is given. Example:
	 * open 7 against supply rows open 5 and 4 takes 5, then 2, leaving the second supply row 2
	 * open.
	 */
	public static SqlTable supply_demand_by_source(long beId, SqlTable demandTable, SqlTable supplyTable, SqlTable sourceTable) {
		
		SqlTable retTable = sourceTable.genEmptyTable();
		
		Map<String, List<Integer>> demandMap = new HashMap<>();
		Map<String, List<Integer>> sourceMap = new HashMap<>();
		
		for (int rec=1; rec<=demandTable.size(); rec++) {
			
			String key = getKey(true, demandTable, rec);
			
			List<Integer> demandList = new ArrayList<>();
			if (demandMap.containsKey(key)) {
				demandList = demandMap.get(key);
			}
			demandList.add(rec);
			demandMap.put(key, demandList);
			
		}		
		
		for (int rec=1; rec<=sourceTable.size(); rec++) {
			
			String key = getSourceKey(true, sourceTable, rec);
			
			List<Integer> sourceList = new ArrayList<>();
			if (sourceMap.containsKey(key)) {
				sourceList = sourceMap.get(key);
			}
			sourceList.add(rec);
			sourceMap.put(key, sourceList);
			
		}
		
		// Only keys present on both sides are matched; each key's supply rows serve that key's
		// demand rows in demandTable row order.
		for (String key: demandMap.keySet()) {
			if (!sourceMap.containsKey(key)) continue;
			
			List<Integer> demandList = demandMap.get(key);
			List<Integer> sourceList = sourceMap.get(key);
			
			for (Integer rec: demandList) {
				
				double qty = demandTable.getValueNum(rec, "qty");
				double demandQty = demandTable.getValueNum(rec, "demandQty");
				double supplyQty = demandTable.getValueNum(rec, "supplyQty");
				double tempQty = MathLib.round(qty - demandQty - supplyQty, getQtyDecimal(beId));
				
				for (Integer index: sourceList) {

					double curQty = sourceTable.getValueNum(index, "qty");
					double curDemandQty = sourceTable.getValueNum(index, "demandQty");
					double curSupplyQty = sourceTable.getValueNum(index, "supplyQty");
					double curTempQty = MathLib.round(curQty - curDemandQty - curSupplyQty, getQtyDecimal(beId));
					
					if (curTempQty<=0) continue;

					if (supplyTable!=null) {
						appendSupplyTable(demandTable, rec, supplyTable, sourceTable, index, (tempQty>curTempQty ? curTempQty : tempQty));
					}
					
					if (tempQty>curTempQty) {
						sourceTable.setValue(index, "supplyQty", MathLib.round(curSupplyQty + curTempQty, getQtyDecimal(beId)));
						demandQty = MathLib.round(demandQty + curTempQty, getQtyDecimal(beId));
						tempQty = MathLib.round(tempQty - curTempQty, getQtyDecimal(beId));
					} else {
						sourceTable.setValue(index, "supplyQty", MathLib.round(curSupplyQty + tempQty, getQtyDecimal(beId)));
						demandQty = MathLib.round(demandQty + tempQty, getQtyDecimal(beId));
						tempQty = 0;
					}
					
					if (tempQty<=0) break;
				}
				
				demandTable.setValue(rec, "demandQty", demandQty);
				
			}
			
		}
		
		// Fully consumed rows are left out of the returned copy; sourceTable itself still holds
		// them with updated supplyQty.
		for (int rec=1; rec<=sourceTable.size(); rec++) {
			
			if (MathLib.round(sourceTable.getDouble(rec, "qty") - sourceTable.getDouble(rec, "supplyQty") - sourceTable.getDouble(rec, "demandQty"), getQtyDecimal(beId))<=0) continue;
			
			int index = retTable.addRow();
			SqlTableLib.copyRow(rec, sourceTable, index, retTable);
			
		}
		
		return retTable;
			
	}
	
	/**
	 * Adds one mrp_reorder row for each product with positive minBQty whose attrib is not vir.
	 * Availability starts from etdMap (negated open demand) and adds stock qty and open supply.
	 * The shortage minBQty - available is rounded up to a multiple of batchQty. Returns the demand
	 * table and an empty table. Example: minBQty 100, stock 30, supply 20, open demand 40,
	 * batchQty 25. Available is -40 + 30 + 20 = 10, so the shortage is 90, rounded to 100. The row
	 * gets qty 40, supplyQty 50 and demandQty 100.
	 */
	public static List<SqlTable> mrp_gen_etd(long beId, PrqDto dto, SqlTable proList, SqlTable demandTable,
														 		  SqlTable sourceTable, SqlTable stkTable, Map<Long, Double> etdMap) {
		List<SqlTable> results = new ArrayList<>();
		
		demandTable.addField(new SqlTableField("proUnit", Long.class));
		demandTable.addField(new SqlTableField("proAttrib", String.class));
		
		String tranType = "mrp_reorder";
		
		Map<Long, Integer> proMap = new HashMap<>();
		for (int rec=1; rec<=proList.size(); rec++) {
			
			if (proList.getDouble(rec, "minBQty")<=0) continue;
			if (proList.getValueStr(rec, "attrib").equals("vir")) continue;
	
			proMap.put(proList.getLong(rec, "proId"), rec);
			
		}
		
		Map<Long, Double> availMap = new HashMap<>();
		
		//STK
		for (int rec=1; rec<=stkTable.size(); rec++) {
			
			long proId = stkTable.getLong(rec, "proId");
			if (!proMap.containsKey(proId)) continue;
			
			double availQty = 0;
			
			// The first row seen for a product starts from its etdMap balance, so open demand is
			// counted once per product.
			if (availMap.containsKey(proId)) {
				availQty = availMap.get(proId);
			} else if (etdMap.containsKey(proId)) {
				availQty = etdMap.get(proId);
			}
	
			availQty += stkTable.getDouble(rec, "qty");
			availMap.put(proId, availQty);
		
		}
		
		//COM
		for (int rec=1; rec<=sourceTable.size(); rec++) {
			
			long proId = sourceTable.getLong(rec, "proId");
			if (!proMap.containsKey(proId)) continue;
			
			double availQty = 0;
			if (availMap.containsKey(proId)) {
				availQty = availMap.get(proId);
			} else if (etdMap.containsKey(proId)) {
				availQty = etdMap.get(proId);
			}
	
			double curQty = MathLib.round(sourceTable.getDouble(rec, "qty") - sourceTable.getDouble(rec, "supplyQty") - sourceTable.getDouble(rec, "demandQty"), getQtyDecimal(beId));
			
			availQty += curQty;
			availMap.put(proId, availQty);
		
		}
		
		// Products with no stock or supply rows take availability from etdMap alone, or 0 when
		// that is absent too.
		for (Long proId: proMap.keySet()) {
			
			double demandQty = proList.getDouble(proMap.get(proId), "minBQty");
			double availQty = 0;
			if (availMap.containsKey(proId)) {
				availQty = availMap.get(proId);
			} else if (etdMap.containsKey(proId)) {
				availQty = etdMap.get(proId);
			}
			
			double myQty = demandQty - availQty;
			if (myQty<=0 && dto.isShortageOnly()) continue; //# Apply to mrp_reorder only
			
			double batchQty = proList.getDouble(proMap.get(proId), "batchQty");
			// A zero batchQty makes the rounding below keep the shortage as it is.
			if (batchQty==0) batchQty = myQty;
			
			double etd = 0;
			if (etdMap.containsKey(proId)) {
				etd = etdMap.get(proId);
			}
			
			// demandQty becomes the open demand, and availQty drops the demand part so it counts
			// stock and supply only; with no open demand the row's qty is the size of the
			// shortage.
			demandQty = -etd;
			availQty -= etd;
			if (demandQty<=0) demandQty = MathLib.abs(myQty);
			
			// The negated test below also turns NaN into 0, which arises when both shortage and
			// batchQty are 0, since 0/0 is NaN.
			myQty = batchQty * MathLib.ceil(myQty/batchQty);
			if (!(myQty>0)) myQty = 0; //# Apply to mrp_reorder only, not consider slevel
			
			// The suggested date is etdAsAt, or today when etdAsAt is the maximum date, moved back
			// by the product's leadTime in days.
			Date dDate = (dto.getEtdAsAt().compareTo(DateLib.getMaxDate())==0 ? DateLib.dateAdd(DateLib.getCurDate(), -(ConvertLib.toInteger(proList.getValue(proMap.get(proId), "leadTime"))), "d") : DateLib.dateAdd(dto.getEtdAsAt(), -(ConvertLib.toInteger(proList.getValue(proMap.get(proId), "leadTime"))), "d"));
			
			int i = demandTable.addRow();
			demandTable.setValue(i, "status", "Y");
			demandTable.setValue(i, "dDate", dDate);
			demandTable.setValue(i, "tranType", tranType);
			demandTable.setValue(i, "proId", proId);
			demandTable.setValue(i, "qty", demandQty);
			demandTable.setValue(i, "supplyQty", availQty); 
			demandTable.setValue(i, "demandQty", myQty); 
			
			demandTable.setValue(i, "proUnit", proList.getValue(proMap.get(proId), "unitId"));
			demandTable.setValue(i, "proAttrib", proList.getValue(proMap.get(proId), "attrib"));
			demandTable.setValue(i, "bUnitId", proList.getValue(proMap.get(proId), "bUnitId"));
			demandTable.setValue(i, "pUnitId", proList.getValue(proMap.get(proId), "pUnitId"));
			demandTable.setValue(i, "ratioN", proList.getValue(proMap.get(proId), "ratioN"));
			demandTable.setValue(i, "ratioD", proList.getValue(proMap.get(proId), "ratioD"));
			
		}
		
		results.add(demandTable);
		results.add(demandTable.genEmptyTable());
		
		return results;
		
	}
	
	/**
	 * Allocates to each demand row with positive open quantity first the product's stock rows,
	 * then its supply rows, both in table order, writing one link row per portion. Optionally it
	 * drops covered rows (shortageOnly) and adds mrp_avail rows for available-level gaps
	 * (fillAvail). It then fills product fields and rewrites every row's counters so supplyQty is
	 * the covered amount and demandQty the unmet amount. Returns [demand, links, supply, stock].
	 */
	public static List<SqlTable> mrp_gen_etd(long beId, PrqDto dto, List<Long> skipProList, SqlTable proList, SqlTable demandTable,
													  SqlTable supplyTable, SqlTable sourceTable, SqlTable stkTable) {
		List<SqlTable> results = new ArrayList<>();
		
		demandTable.addField(new SqlTableField("proUnit", Long.class));
		demandTable.addField(new SqlTableField("proAttrib", String.class));
		stkTable.addField(new SqlTableField("tranType", String.class)); //tranType -> mrp_stk
				
		Map<Long, Integer> proMap = new HashMap<>();
		for (int rec=1; rec<=proList.size(); rec++) {	
			proMap.put(proList.getLong(rec, "proId"), rec);
		}
		
		Map<Long, List<Integer>> comMap = getRecList(sourceTable, "proId");
		Map<Long, List<Integer>> stkMap = getRecList(stkTable, "proId");
		
		for (int rec=1; rec<=demandTable.size(); rec++) {
			
			long proId = demandTable.getLong(rec, "proId");
			// The open quantity is what source matching and safety-level stock left uncovered;
			// only positive amounts are allocated.
			double myQty = MathLib.round(demandTable.getDouble(rec, "qty") - demandTable.getDouble(rec, "supplyQty") - demandTable.getDouble(rec, "demandQty"), getQtyDecimal(beId));
			
			if (myQty>0) {
			
				double supply;
				double calcQty = myQty;
				// Stock comes first; each stock row gives at most its qty - demandQty.
				if (stkMap.containsKey(proId)) {
					
					List<Integer> recList = stkMap.get(proId);
					for (Integer index: recList) {
						
						double demandQty = stkTable.getDouble(index, "demandQty");
						double curQty = MathLib.round(stkTable.getDouble(index, "qty") - demandQty, getQtyDecimal(beId));
						
						if (curQty<=0) continue;
						
						double tempQty = 0;
						if (calcQty>curQty) {
							tempQty  = curQty;
							calcQty -= curQty;
						} else {
							tempQty = calcQty;
							calcQty = 0;
						}
						
						if (supplyTable!=null) {
							stkTable.setValue(index, "tranType", "mrp_stk");
							appendSupplyTable(demandTable, rec, supplyTable, stkTable, index, tempQty);
						}
						stkTable.setValue(index, "demandQty", MathLib.round(demandQty+tempQty, getQtyDecimal(beId)));
						
						if (calcQty<=0) break;
						
					}
					
				}
				
				// Supply rows come next, and their free amount also subtracts the supplyQty
				// already taken by source matching.
				if (calcQty>0) {
					if (comMap.containsKey(proId)) {
						
						List<Integer> recList = comMap.get(proId);
						for (Integer index: recList) {
							
							double demandQty = sourceTable.getDouble(index, "demandQty");
							double curQty = MathLib.round(sourceTable.getDouble(index, "qty") - sourceTable.getDouble(index, "supplyQty") - demandQty, getQtyDecimal(beId));
							
							if (curQty<=0) continue;
							
							double tempQty = 0;
							if (calcQty>curQty) {
								tempQty  = curQty;
								calcQty -= curQty;
							} else {
								tempQty = calcQty;
								calcQty = 0;
							}
							
							if (supplyTable!=null) {
								appendSupplyTable(demandTable, rec, supplyTable, sourceTable, index, tempQty);
							}
							sourceTable.setValue(index, "demandQty", MathLib.round(demandQty+tempQty, getQtyDecimal(beId)));
							
							if (calcQty<=0) break;
								
						}
						
					}
				}
				
				// After this line, supplyQty holds minus everything that covers the row, so qty +
				// supplyQty - demandQty equals the unmet calcQty. Example: qty 10 with stock 6
				// leaves calcQty 4 and supplyQty 4 - 10 - 0 = -6, and 10 - 6 - 0 = 4.
				supply = MathLib.round(calcQty - myQty - demandTable.getDouble(rec, "supplyQty"), getQtyDecimal(beId));
				demandTable.setValue(rec, "supplyQty", supply); //supply 由etd貢獻
				
			}
			
		}
		
		// Covered demand rows (unmet ≤ 0) are deleted together with their link rows, which carry
		// the same qtyTypeId-prefixed key because appendSupplyTable copies the demand identity.
		if (dto.isShortageOnly()) {
			
			List<String> delList = new ArrayList<>();
			
			ITableDelete deleteDemand = new TableDeleteAdapter(demandTable) {
				@Override
				public boolean condition() {
					boolean flag = MathLib.round(demandTable.getDouble(srcRow, "qty") + demandTable.getDouble(srcRow, "supplyQty") 
													- demandTable.getDouble(srcRow, "demandQty"), getQtyDecimal(beId))<=0;
					if (flag) delList.add(getQtyKey(demandTable, srcRow));
					return flag;
				}
			};
			deleteDemand.action();
			
			ITableDelete deleteSupply = new TableDeleteAdapter(supplyTable) {
				@Override
				public boolean condition() {
					return delList.contains(getQtyKey(supplyTable, srcRow));
				}
			};
			deleteSupply.action();
			
		}
		
		// Fills available-level gaps only when the stock service can be obtained; otherwise the
		// step is skipped silently.
		if (dto.isFillAvail()) {
			
			StockLocal stockEJB = TrdgEJBLib.getStockEJB();
			
			if (stockEJB!=null) {
			
				Map<Long, Double> fillMap = new HashMap<>();
				for (int rec=1; rec<=demandTable.size(); rec++) {
					
					long proId = demandTable.getLong(rec, "proId");
					if (skipProList!=null && skipProList.contains(proId)) continue;
					
					double fillQty = 0;
					if (fillMap.containsKey(proId)) {
						fillQty = fillMap.get(proId);
					}
			
					// Only rows whose unmet quantity is zero or more count; rows short 3 and 2
					// give a fillQty of 5 for the product.
					double curQty = MathLib.round(demandTable.getDouble(rec, "qty") + demandTable.getDouble(rec, "supplyQty") - demandTable.getDouble(rec, "demandQty"), getQtyDecimal(beId));
					if (curQty<0) continue;
					
					fillQty = MathLib.round(fillQty + curQty, getQtyDecimal(beId));
					fillMap.put(proId, fillQty);
				
				}
				
				Map<Long, List<Long>> avaliMap = new HashMap<>();
				for (long proId: proMap.keySet()) {
					if (skipProList!=null && skipProList.contains(proId)) continue;
					
					int proIndex = proMap.get(proId);
					if (proList.getValueStr(proIndex, "attrib").equals("vir")) continue;
					
					// maxAvailDef picks the available level per product; when it starts with
					// avail, that prefix and the next character are dropped and the rest is read
					// as an id, with 0 meaning none.
					String availDef = proList.getValueStr(proIndex, "maxAvailDef");
					if (availDef.startsWith("avail")) availDef = availDef.substring(6);
					long availId = ConvertLib.toLong(availDef);
					if (availId==0) continue;
					
					List<Long> curList = ListLib.newList();
					if (avaliMap.containsKey(availId)) {
						curList = avaliMap.get(availId);
					}
					
					curList.add(proId);
					avaliMap.put(availId, curList);
				
				}
				
				for (long availId: avaliMap.keySet()) {
					
					List<Long> curList = avaliMap.get(availId);
					
					// Products of one level are queried in batches of 200; 450 products make three
					// calls of 200, 200 and 50.
					double proSize = 200;
					if (curList.size()<=proSize) {

						appendAvailTable(beId, dto, availId, curList, demandTable, fillMap, proList, proMap, stockEJB);
						
					} else {
						
						int count =  ConvertLib.toInteger(MathLib.ceil(curList.size()/proSize));
						
						for (int i=0; i<count; i++) {
							
							int minRec = ConvertLib.toInteger(i * proSize + 1);
							int MaxRec = ConvertLib.toInteger((i+1) * proSize);
							
							List<Long> tempList = ListLib.newList(); 
							for (int rec=minRec; rec<=MaxRec && curList.size()>=rec; rec++) {
								tempList.add(curList.get(rec-1));
							}
							
							appendAvailTable(beId, dto, availId, tempList, demandTable, fillMap, proList, proMap, stockEJB);
							
						}
						
					}
					
				}
				
			}
			
		}
		
		// Every demand row's proId must be in proList, as the row index is unboxed from proMap.
		for (int rec=1; rec<=demandTable.size(); rec++) {
			
			long proId = demandTable.getLong(rec, "proId");
			int i = proMap.get(proId);
			
			demandTable.setValue(rec, "proUnit", proList.getValue(i, "unitId"));
			demandTable.setValue(rec, "proAttrib", proList.getValue(i, "attrib"));
			demandTable.setValue(rec, "bUnitId", proList.getValue(i, "bUnitId"));
			demandTable.setValue(rec, "pUnitId", proList.getValue(i, "pUnitId"));
			demandTable.setValue(rec, "ratioN", proList.getValue(i, "ratioN"));
			demandTable.setValue(rec, "ratioD", proList.getValue(i, "ratioD"));
			
			// Descriptions are refreshed from the product only for semiPro and material rows, and
			// only when the table has a type column.
			if (demandTable.isFieldExist("type")) {
				String type = demandTable.getValueStr(rec, "type");
				
				if (MacUtil.isIn(type, new String[] { "semiPro", "material" })) {
					demandTable.setValue(rec, "bDesc", proList.getValue(i, "bDesc"));
					demandTable.setValue(rec, "dDesc", proList.getValue(i, "dDesc"));
					demandTable.setValue(rec, "i18nField", resetProI18nField(proList, i));
				}
			}
			
			double qty = demandTable.getDouble(rec, "qty");
			double supplyQty = demandTable.getDouble(rec, "supplyQty");
			double demandQty = demandTable.getDouble(rec, "demandQty");
			
			// Uses the values read before either set. With the example above (qty 10, supplyQty
			// -6, demandQty 0), supplyQty becomes 6 covered and demandQty becomes 4 unmet. An
			// mrp_avail row with all three at x ends as 0 covered and x unmet.
			demandTable.setValue(rec, "supplyQty", MathLib.round(demandQty-supplyQty, getQtyDecimal(beId))); //supplyQty: stk + avail + etd
			demandTable.setValue(rec, "demandQty", MathLib.round(qty+supplyQty-demandQty, getQtyDecimal(beId)));
			
		}
		
		results.add(demandTable);
		results.add(supplyTable);
		results.add(sourceTable);
		results.add(stkTable);
		
		return results;
		
	}
	
	/**
	 * Asks the stock service for the available level of a batch of products, passed as a
	 * comma-separated id list, as at etdAsAt. For each product whose level plus fillQty is still
	 * below zero, it adds an mrp_avail demand row for the gap. Example: a level of -15 with
	 * fillQty 5 gives a diff of -10 and a row of 10. All three quantity columns are set to the gap
	 * so the final rewrite in mrp_gen_etd leaves it fully unmet.
	 */
	public static void appendAvailTable(long beId, PrqDto dto, long availId, List<Long> proList, SqlTable demandTable, 
													  		  Map<Long, Double> fillMap, SqlTable proTable, Map<Long, Integer> proMap, StockLocal stockEJB) {
		
		String proIds = "";
		for (long proId: proList) {
			
			if (!StringLib.isEmpty(proIds)) proIds+=",";
			proIds+=proId;
		}
		
		SqlTable availTable = stockEJB.viewAvailLvl(beId, proIds, 0L, "", DateLib.dateToString(dto.getEtdAsAt()), availId, dto.isIncludeNonApv());
		if (availTable!=null && availTable.size()>0) {
			
			for (Iterator<?> recIt = availTable.iterator(); recIt.hasNext();) {
				
				int rec = (Integer) recIt.next();
				
				long proId = availTable.getLong(rec, "proId");
				double availQty = availTable.getDouble(rec, "avail");
				
				// Returned products must be in proMap, since the index is unboxed directly.
				int proIndex = proMap.get(proId);
				
				double fillQty = 0;
				if (fillMap.containsKey(proId)) {
					fillQty = fillMap.get(proId);
				}
				
				double diff = MathLib.round(availQty + fillQty, getQtyDecimal(beId));
				if (diff<0) {
				
					Date dDate = (dto.getEtdAsAt().compareTo(DateLib.getMaxDate())==0 ? DateLib.dateAdd(DateLib.getCurDate(), -(ConvertLib.toInteger(proTable.getValue(proIndex, "leadTime"))), "d") : DateLib.dateAdd(dto.getEtdAsAt(), -(ConvertLib.toInteger(proTable.getValue(proIndex, "leadTime"))), "d"));
					
					int i = demandTable.addRow();
					demandTable.setValue(i, "status", "Y");
					demandTable.setValue(i, "dDate", dDate);
					demandTable.setValue(i, "tranType", "mrp_avail");
					demandTable.setValue(i, "proId", proId);
					demandTable.setValue(i, "qty", -diff); 
					demandTable.setValue(i, "supplyQty", -diff); 
					demandTable.setValue(i, "demandQty", -diff); 
					
					demandTable.setValue(i, "proUnit", proTable.getValue(proIndex, "unitId"));
					demandTable.setValue(i, "proAttrib", proTable.getValue(proIndex, "attrib"));
					demandTable.setValue(i, "bUnitId", proTable.getValue(proIndex, "bUnitId"));
					demandTable.setValue(i, "pUnitId", proTable.getValue(proIndex, "pUnitId"));
					demandTable.setValue(i, "ratioN", proTable.getValue(proIndex, "ratioN"));
					demandTable.setValue(i, "ratioD", proTable.getValue(proIndex, "ratioD"));
					demandTable.setValue(i, "bDesc", proTable.getValue(proIndex, "bDesc"));
					demandTable.setValue(i, "dDesc", proTable.getValue(proIndex, "dDesc"));
					
					demandTable.setValue(i, "i18nField", resetProI18nField(proTable, proIndex));
					
				}
			}
			
		}
		
	}
	
	/**
	 * Writes one link row. The demand side (qtyTypeId, tranType, tranId, proId, lot, pproId) comes
	 * from the demand row and sTranType from the source row's tranType. When the source table has
	 * a tranId column, its id, lot, status and dates are copied too. supplyQty is the portion
	 * allocated.
	 */
	public static void appendSupplyTable(SqlTable demandTable, int index, SqlTable supplyTable, SqlTable sourceTable, int rec, double supplyQty) {
		
		int i = supplyTable.addRow();
		
		supplyTable.setValue(i, "qtyTypeId", demandTable.getValue(index, "qtyTypeId"));
		supplyTable.setValue(i, "tranType", demandTable.getValue(index, "tranType"));
		supplyTable.setValue(i, "tranId", demandTable.getValue(index, "tranId"));
		supplyTable.setValue(i, "proId", demandTable.getValue(index, "proId"));
		supplyTable.setValue(i, "lot", demandTable.getValue(index, "lot"));
		supplyTable.setValue(i, "pproId", demandTable.getValue(index, "pproId"));
		
		supplyTable.setValue(i, "sTranType", sourceTable.getValue(rec, "tranType"));
		if (sourceTable.isFieldExist("tranId")) {
			supplyTable.setValue(i, "sTranId", sourceTable.getValue(rec, "tranId"));
			supplyTable.setValue(i, "sLot", sourceTable.getValue(rec, "lot"));
			supplyTable.setValue(i, "status", sourceTable.getValue(rec, "status"));
			supplyTable.setValue(i, "sdDate", sourceTable.getValue(rec, "dDate"));
			supplyTable.setValue(i, "tDate", sourceTable.getValue(rec, "tDate"));
		}
		
		supplyTable.setValue(i, "supplyQty", supplyQty);
		
	}
	
	/**
	 * Groups 1-based row numbers by the long value of keyField, keeping row order within each
	 * group; the allocation loops rely on that order.
	 */
	private static Map<Long, List<Integer>> getRecList(SqlTable myTable, String keyField) {
		
		Map<Long, List<Integer>> myMap = new HashMap<>();
		for (int rec=1; rec<=myTable.size(); rec++) {
			
			long key = myTable.getLong(rec, keyField);
			
			List<Integer> recList = new ArrayList<>();
			if (myMap.containsKey(key)) {
				recList = myMap.get(key);
			}
			
			recList.add(rec);
			myMap.put(key, recList);
			
		}
		
		return myMap;
		
	}
	
	/**
	 * The qtyTypeId prefix keeps rows of different quantity types apart even when transaction,
	 * product and lot match.
	 */
	private static String getQtyKey(SqlTable myTable, int srcRow) {
		return myTable.getValueStr(srcRow, "qtyTypeId") + "^v^" + getKey(false, myTable, srcRow);
	}
	
	/**
	 * Joins tranType, tranId, proId and lot with the ^v^ separator, plus pproId when asked. An
	 * empty or 0 pproId falls back to proId. Example: so, 5, 9, L1 with no pproId and withPproId
	 * true gives so^v^5^v^9^v^L1^v^9.
	 */
	private static String getKey(boolean withPproId, SqlTable myTable, int srcRow) {
		
		String proId = myTable.getValueStr(srcRow, "proId");
		String pproId = myTable.getValueStr(srcRow, "pproId");
		if (StringLib.isEmpty(pproId) || pproId.equals("0")) pproId = proId; 
		
		String key = myTable.getValueStr(srcRow, "tranType")+"^v^"+myTable.getValueStr(srcRow, "tranId")
						+"^v^"+proId+"^v^"+myTable.getValueStr(srcRow, "lot");
		if (withPproId) {
			key+="^v^"+pproId;
		}
		
		return key;
		
	}
	
	private static String getSourceQtyKey(SqlTable myTable, int srcRow) {
		return myTable.getValueStr(srcRow, "qtyTypeId") + "^v^" + getSourceKey(false, myTable, srcRow);
	}
	
	/**
	 * Same layout built from sTranType, sTranId and sLot, so a row's source key equals its source
	 * row's own key.
	 */
	private static String getSourceKey(boolean withPproId, SqlTable myTable, int srcRow) {
		
		String proId = myTable.getValueStr(srcRow, "proId");
		String pproId = myTable.getValueStr(srcRow, "pproId");
		if (StringLib.isEmpty(pproId) || pproId.equals("0")) pproId = proId; 
		
		String key = myTable.getValueStr(srcRow, "sTranType")+"^v^"+myTable.getValueStr(srcRow, "sTranId")
						+"^v^"+proId+"^v^"+myTable.getValueStr(srcRow, "sLot");
		if (withPproId) {
			key+="^v^"+pproId;
		}
		
		return key;
		
	}
	
	/**
	 * With an empty filter map every row is kept. Otherwise a row stays only if its tranType is a
	 * map key and its tranId is in that key's list, or the list holds 0; every other row is
	 * deleted, including rows whose type is not a key. Walking backwards means a deletion never
	 * shifts rows still to be checked.
	 */
	public static void apply_tran_filter(long beId, SqlTable etdList, PrqDto dto) {
		
		HashMap<String, List<Long>> tranMap = dto.getTranFilterMap();
		if (tranMap.size()==0) return;
		
		for (int rec=etdList.size(); rec>0; rec--) {
		
			String tranType = etdList.getValueStr(rec, "tranType");
			long tranId = etdList.getLong(rec, "tranId");
			
			if (tranMap.containsKey(tranType)) {
				
				List<Long> tranList = tranMap.get(tranType);
				if (tranList.contains(tranId) || isFilterAll(tranList)) continue;
				
			}
			
			etdList.deleteRow(rec);
		
		}
		
	}
	
	/**
	 * A 0 in the list makes apply_tran_filter keep every row of that transaction type.
	 */
	public static boolean isFilterAll(List<Long> tranList) {
		
		boolean filter = false;
		for (Long tranId: tranList) {
			if (tranId==0) {
				filter = true;
				break;
			}
		}
		
		return filter;
		
	}
	
	/**
	 * Gives each demand row an mrp_priority: the priorityOrder of the first rule that applies,
	 * else 99999. It also gives an mrp_order: the row's rank within a group sorted by that rule's
	 * prioritySort, else 99999. The table is then sorted by product, those two columns and fields
	 * chosen by allocationPriority. Rows whose qtySourceId has no rules get 99999 for both and
	 * sort after ranked rows of their product.
	 */
	public static SqlTable reorder_etdList(long beId, SqlTable etdList, PrqDto dto) {
		
		etdList.addField(new SqlTableField("mrp_priority", Integer.class));
		etdList.addField(new SqlTableField("mrp_order", Integer.class));
		etdList.addField(new SqlTableField("mrp_sortField", String.class));
		
		HashMap<Long, List<Integer>> priorityMap = new HashMap<>();
		
		// The copy is sorted by priorityOrder then itemNo, so each source id's rule list is tried
		// in that order and dto's table keeps its own order.
		SqlTable priorityTable = dto.getPriorityTable().genEmptyTable();
		SqlTableLib.append(priorityTable, dto.getPriorityTable());
		MacSqlTableLib.changeOrder(priorityTable, new String[] { "priorityOrder", "itemNo" }); 
		for (int rec=1; rec<=priorityTable.size(); rec++) {
			
			long qtySourceId = priorityTable.getLong(rec, "qtySourceId");
			if (qtySourceId==0) continue;
			
			List<Integer> recList = new ArrayList<>();
			if (priorityMap.containsKey(qtySourceId)) {
				recList = priorityMap.get(qtySourceId);
			}
			recList.add(rec);
			priorityMap.put(qtySourceId, recList);
			
		}
		
		Map<String, SqlTable> sortMap = new HashMap<>();
		for (int rec=1; rec<=etdList.size(); rec++) {
			
			long qtySourceId = etdList.getLong(rec, "qtySourceId");
			
			if (priorityMap.containsKey(qtySourceId)) {
				
				SqlTable sortTable = reorder_etdList(beId, etdList, rec, priorityTable, priorityMap.get(qtySourceId));
				if (sortTable!=null) {
					
					String sortField = etdList.getValueStr(rec, "mrp_sortField");
					int mrp_priority = etdList.getInteger(rec, "mrp_priority");
					
					if (!StringLib.isEmpty(sortField)) {
						
						// Rows share a sort group only when source id, priority and the
						// prioritySort text all match; the text after the first underscore is the
						// JSON sort spec, as the numeric parts hold no underscore.
						String key = qtySourceId+"."+mrp_priority+"_"+sortField;
						
						SqlTable cacheTable = sortMap.get(key);
						if (cacheTable==null) {
							cacheTable = sortTable;
						} else {
							SqlTableLib.append(cacheTable, sortTable);
						}
						
						sortMap.put(key, cacheTable);
						
					}
					
				}
			
			} else {
				
				etdList.setValue(rec, "mrp_priority", 99999);
				etdList.setValue(rec, "mrp_sortField", "");
				etdList.setValue(rec, "mrp_order", 99999);
				
			}
			
		}
		
		for (String sortKey: sortMap.keySet()) {
			
			SqlTable sortTable = sortMap.get(sortKey);
			String prioritySort = sortKey.substring(sortKey.indexOf("_")+1);
			
			// Each item names a column of the sort table in the table.field form built by
			// appendSourceData; asc sorts ascending and any other value descending.
			List<PrqSortItem> sortList = MacJSONUtil.jsonToList(prioritySort, PrqSortItem.class);
			if (sortList!=null && sortList.size()>0) {
				
				String[] fieldList = new String[sortList.size()];
				Boolean[] orderList = new Boolean[sortList.size()];
				
				int i = 0;
				for (PrqSortItem item: sortList) {
					
					fieldList[i] = item.getKey();
					orderList[i] = item.getSortType().equals("asc");
					
					i++;
					
				}
				
				MacSqlTableLib.changeOrder(sortTable, fieldList, orderList);
				
				// etd_rec maps each sorted row back to its demand row, which receives its 1-based
				// rank as mrp_order.
				for (int rec=1; rec<=sortTable.size(); rec++) {
					etdList.setValue(sortTable.getInteger(rec, "etd_rec"), "mrp_order", rec);
				}
				
			}
			
		}
		
		// Any other allocationPriority leaves etdList in its current order.
		if (dto.getAllocationPriority().equals("sourceType")) {
			MacSqlTableLib.changeOrder(etdList, new String[] { "proId", "mrp_priority", "mrp_order", "tranType", "tranCode", "pproId", "lot" });
		} else if (dto.getAllocationPriority().equals("ETD")) {
			MacSqlTableLib.changeOrder(etdList, new String[] { "proId", "mrp_priority", "mrp_order", "dDate", "tranCode", "pproId", "lot" });
		} else if (dto.getAllocationPriority().equals("tDate")) {
			MacSqlTableLib.changeOrder(etdList, new String[] { "proId", "mrp_priority", "mrp_order", "tDate", "tranCode", "pproId", "lot" });
		}
		
		return etdList;
		
	}
	
	/**
	 * Finds the first rule in recList that applies to demand row index. A rule with an empty
	 * priorityFilter applies at once. Otherwise the source needs a footer table and the row's
	 * module a search named under prqFilter_<footer>. The filter plus the footer line's id is then
	 * searched, and a non-empty result applies the rule. Sets mrp_priority and mrp_sortField,
	 * resets mrp_order to 99999, and returns the row's sort table tagged with etd_rec, or null.
	 */
	public static SqlTable reorder_etdList(long beId, SqlTable etdList, int index, SqlTable priorityTable, List<Integer> recList) {
		
		SqlTable etdSortTable = null;
		
		String footerName = "";
		SqlTable availSourceTable = getAvailSourceTable(etdList.getLong(index, "qtySourceId"));
		if (availSourceTable!=null && availSourceTable.size()==1) {
			footerName = availSourceTable.getValueStr(1, "footerTableName");
		}
		
		int order = 99999;
		String sortField = "";
		
		for (Integer rec: recList) {
			
			String priorityFilter = priorityTable.getValueStr(rec, "priorityFilter");
			if (MacUtil.isEmptyFilter(priorityFilter)) {
				order = priorityTable.getInteger(rec, "priorityOrder");
				sortField = priorityTable.getValueStr(rec, "prioritySort");
				break;
			}
			
			if (StringLib.isEmpty(footerName)) continue;
			
			Module module = CawGlobal.getModule(etdList.getValueStr(index, "tranType"));
			if (module!=null && (module.getParam().containsKey("prqFilter_"+footerName))) {
			
				String searchName = module.getParam().get("prqFilter_"+footerName);
				
				if (etdSortTable==null) {
					etdSortTable = genSortTable(etdList, index, footerName);
				}
				// The filter search needs the footer line id held in the sort table, so a row
				// without one cannot match filtered rules.
				if (etdSortTable==null || etdSortTable.size()<=0) continue;
				
				FilterGroupDto filterDto = MacJSONUtil.jsonToObject(priorityFilter, FilterGroupDto.class);
				List<FormatCond> conds = StLookupLib.filter2Cond(filterDto);
				conds.add(MacUtil.simpleCond("id", "=", etdSortTable.getValueStr(1, "id")));
				
				MacSearchLocal searchLocal = MacEJBLib.getMacSearchEJB();
				if (searchLocal==null) continue;
				
				SqlTable myTable = searchLocal.searchData(beId, searchName, null, conds, null, null, false, true, true);
				if (myTable!=null && myTable.size()>0) {
					
					order = priorityTable.getInteger(rec, "priorityOrder");
					sortField = priorityTable.getValueStr(rec, "prioritySort");
					break;
					
				}
				
			}
			
		}
		
		etdList.setValue(index, "mrp_priority", order);
		etdList.setValue(index, "mrp_sortField", sortField);
		etdList.setValue(index, "mrp_order", 99999);
		
		// A rule without a filter never built the sort table, so it is built now, but only when
		// the rule has a sort spec and the source has a footer.
		if (etdSortTable==null && order != 99999 && !StringLib.isEmpty(footerName) && !StringLib.isEmpty(sortField)) {
			etdSortTable = genSortTable(etdList, index, footerName);
		}
		if (etdSortTable!=null && etdSortTable.size()>0) {
			
			etdSortTable.addField(new SqlTableField("etd_rec", Integer.class));
			etdSortTable.setValue(1, "etd_rec", index);
			
		}
		
		return etdSortTable;
		
	}
	
	/**
	 * Builds a one-row table of the demand row's values for sorting. Footer fields are named
	 * footerName.field and main fields mainTable.field, and the footer line's id is added as well.
	 * If either part is missing the row has no columns. Returns null when no entity can be built
	 * for the row.
	 */
	public static SqlTable genSortTable(SqlTable etdList, int index, String footerName) {
		
		SqlTable sortTable = null;
		
		SqlEntity calcEntity = genAdjSqlEntity(etdList, index, true);
		if (calcEntity!=null) {
		
			sortTable = new SqlTable();
			sortTable.addRow();
			
			SqlTable mainTable = calcEntity.getMainData();
			SqlTable footerTable = calcEntity.getData(footerName);
			if (footerTable!=null && footerTable.size()>0 && mainTable!=null && mainTable.size()>0) {
				
				sortTable.addField(new SqlTableField("id", Long.class));
				sortTable.setValue(1, "id", footerTable.getValue(1, "id"));
				
				appendSourceData(footerName, footerTable, sortTable);
				appendSourceData(calcEntity.getMainTableName(), mainTable, sortTable);
				
			}
			
		}
		
		return sortTable;
		
	}
	
	/**
	 * Copies row 1 of srcTable into tarTable as tableName.field, leaving out Str, Img and Other
	 * columns, so sort specs can only name the remaining types.
	 */
	public static void appendSourceData(String tableName, SqlTable srcTable, SqlTable tarTable) {
		
		for (SqlTableField field: srcTable.getFields()) {
			
			if (MacUtil.isIn(field.getClassType().toString(), new String[] { SqlClassType.Str.toString(), SqlClassType.Img.toString(), SqlClassType.Other.toString() })) continue;
			
			String key = tableName+"."+field.getName();
			tarTable.addField(new SqlTableField(key, field.getFieldClass()));
			tarTable.setValue(1, key, srcTable.getValue(1, field.getName()));
			
		}
		
	}
	
	/**
	 * Runs quantity formulas from qtyAdjTable. Rules are grouped by qtySourceId in table order,
	 * ignoring id 0, and each row not marked skipAdjQty receives the rules for its own
	 * qtySourceId. Returns at once when the table is null.
	 */
	public static void adj_qty_etdList(long beId, SqlTable etdList, SqlTable proList, PrqDto dto) {
		
		if (dto.getQtyAdjTable()==null) return;
		
		HashMap<Long, List<Integer>> qtyAdjMap = new HashMap<>();
		for (int rec=1; rec<=dto.getQtyAdjTable().size(); rec++) {
			
			long qtySourceId = dto.getQtyAdjTable().getLong(rec, "qtySourceId");
			if (qtySourceId==0) continue;
			
			List<Integer> recList = new ArrayList<>();
			if (qtyAdjMap.containsKey(qtySourceId)) {
				recList = qtyAdjMap.get(qtySourceId);
			}
			recList.add(rec);
			qtyAdjMap.put(qtySourceId, recList);
			
		}
		
		for (int rec=1; rec<=etdList.size(); rec++) {
			
			if (etdList.getBoolean(rec, "skipAdjQty")) continue;
			
			long qtySourceId = etdList.getLong(rec, "qtySourceId");
			
			if (qtyAdjMap.containsKey(qtySourceId)) {
				adj_qty_etdList(beId, etdList, rec, dto, qtyAdjMap.get(qtySourceId));
			}
			
		}
		
	}
	
	/**
	 * Picks the first rule that applies: an empty adjFilter, or a non-empty search result for the
	 * filter restricted to this row's footer line. Its adjFormula is then evaluated as a number
	 * over the row's main and footer data. A non-zero result, rounded to quantity decimals,
	 * replaces qty; a zero result leaves qty as it was.
	 */
	public static void adj_qty_etdList(long beId, SqlTable etdList, int index, PrqDto dto, List<Integer> recList) {
		
		String adjFormula = "";
		SqlEntity calcEntity = null;
		
		SqlTable qtyAdjTable = dto.getQtyAdjTable();
		for (Integer rec: recList) {
			
			String adjFilter = qtyAdjTable.getValueStr(rec, "adjFilter");
			if (MacUtil.isEmptyFilter(adjFilter)) {
				adjFormula = qtyAdjTable.getValueStr(rec, "adjFormula");
				break;
			}
			
			// A filtered rule needs exactly one availSource entry for the row's qtySourceId, whose
			// footerTableName names the line table to search.
			SqlTable availSourceTable = getAvailSourceTable(etdList.getLong(index, "qtySourceId"));
			if (availSourceTable==null || availSourceTable.size()!=1) continue;
			
			String footerName = availSourceTable.getValueStr(1, "footerTableName");
			
			Module module = CawGlobal.getModule(etdList.getValueStr(index, "tranType"));
			if (module!=null && (module.getParam().containsKey("prqFilter_"+footerName))) {
			
				String searchName = module.getParam().get("prqFilter_"+footerName);
				
				if (calcEntity==null) {
					// The entity is built once per row and reused by later rules and by the
					// formula; true means no fallback to the parent product's line.
					calcEntity = genAdjSqlEntity(etdList, index, true);
				}
				if (calcEntity==null) continue;
				
				FilterGroupDto filterDto = MacJSONUtil.jsonToObject(adjFilter, FilterGroupDto.class);
				List<FormatCond> conds = StLookupLib.filter2Cond(filterDto);
				SqlTable mainFooter = calcEntity.getData(footerName);
				// The entity exists only when its footer line was found, so row 1 is present.
				conds.add(MacUtil.simpleCond("id", "=", mainFooter.getValueStr(1, "id")));
				
				MacSearchLocal searchLocal = MacCheckerUtil.getMacSearchEJB();
				if (searchLocal==null) continue;
				
				SqlTable myTable = searchLocal.searchData(beId, searchName, null, conds);
				if (myTable!=null && myTable.size()>0) {
					
					adjFormula = qtyAdjTable.getValueStr(rec, "adjFormula");
					break;
					
				}
				
			}
			
		}
		
		if (!StringLib.isEmpty(adjFormula)) {
			
			if (calcEntity==null) {
				// Built here only when the chosen rule had no filter; false lets the lookup fall
				// back to the parent product's line.
				calcEntity = genAdjSqlEntity(etdList, index, false);
			}
			if (calcEntity==null) return;
			
			FormulaDto formulaDto = new FormulaDto();
			formulaDto.setFormula(adjFormula);
			formulaDto.setData(genFormulaData(etdList, index, calcEntity));
			formulaDto.setType(FormulaReturnType.NUMBER); 
			Object value = FormulaLib.run(formulaDto);
			
			if (ConvertLib.toDouble(value)!=0) {
				double qty = MathLib.round(ConvertLib.toDouble(value), getQtyDecimal(beId));
				etdList.setValue(index, "qty", qty);
			}
			
		}
		
	}
	
	/**
	 * First moves dDate of every row whose product is in proList back by that product's leadTime
	 * days; leadTime 5 makes it five days earlier, and rows of unlisted products keep their date.
	 * Then rows with positive open quantity and no skipAdjDDate flag get date formulas from
	 * etdAdjTable, grouped by qtySourceId. A null etdAdjTable only skips the formula step.
	 */
	public static void adj_dDate_etdList(long beId, SqlTable etdList, SqlTable proList, PrqDto dto) {
		
		Map<Long, Integer> proMap = new HashMap<>();
		for (int rec=1; rec<=proList.size(); rec++) {
			proMap.put(proList.getLong(rec, "proId"), rec);
		}
		
		HashMap<Long, List<Integer>> etdAdjMap = new HashMap<>();
		if (dto.getEtdAdjTable()!=null) {
			
			for (int rec=1; rec<=dto.getEtdAdjTable().size(); rec++) {
				
				long qtySourceId = dto.getEtdAdjTable().getLong(rec, "qtySourceId");
				if (qtySourceId==0) continue;
				
				List<Integer> recList = new ArrayList<>();
				if (etdAdjMap.containsKey(qtySourceId)) {
					recList = etdAdjMap.get(qtySourceId);
				}
				recList.add(rec);
				etdAdjMap.put(qtySourceId, recList);
				
			}
			
		}
		
		for (int rec=1; rec<=etdList.size(); rec++) {
			
			double qty = MathLib.round(etdList.getDouble(rec, "qty") - etdList.getDouble(rec, "supplyQty") - etdList.getDouble(rec, "demandQty"), getQtyDecimal(beId));
			long qtySourceId = etdList.getLong(rec, "qtySourceId");
			long proId = etdList.getLong(rec, "proId");
			
			if (proMap.containsKey(proId)) {
				etdList.setValue(rec, "dDate", DateLib.dateAdd((Date)etdList.getValue(rec, "dDate"), -(ConvertLib.toInteger(proList.getValue(proMap.get(proId), "leadTime"))), "d"));
			}
			
			if (qty<=0) continue;
			if (etdList.getBoolean(rec, "skipAdjDDate")) continue;
			
			if (etdAdjMap.containsKey(qtySourceId)) {
				adj_dDate_etdList(beId, etdList, rec, dto, etdAdjMap.get(qtySourceId));
			}
			
		}
		
	}
	
	/**
	 * Chooses a rule the same way as the quantity version, but evaluates the formula as a DATE and
	 * parses its text; only a parsed date later than DateLib's empty time replaces dDate.
	 */
	public static void adj_dDate_etdList(long beId, SqlTable etdList, int index, PrqDto dto, List<Integer> recList) {
		
		String adjFormula = "";
		SqlEntity calcEntity = null;
		
		SqlTable etdAdjTable = dto.getEtdAdjTable();
		for (Integer rec: recList) {
			
			String adjFilter = etdAdjTable.getValueStr(rec, "adjFilter");
			if (MacUtil.isEmptyFilter(adjFilter)) {
				adjFormula = etdAdjTable.getValueStr(rec, "adjFormula");
				break;
			}
			
			SqlTable availSourceTable = getAvailSourceTable(etdList.getLong(index, "qtySourceId"));
			if (availSourceTable==null || availSourceTable.size()!=1) continue;
			
			String footerName = availSourceTable.getValueStr(1, "footerTableName");
			
			Module module = CawGlobal.getModule(etdList.getValueStr(index, "tranType"));
			if (module!=null && (module.getParam().containsKey("prqFilter_"+footerName))) {
			
				String searchName = module.getParam().get("prqFilter_"+footerName);
				
				if (calcEntity==null) {
					calcEntity = genAdjSqlEntity(etdList, index, true);
				}
				if (calcEntity==null) continue;
				
				FilterGroupDto filterDto = MacJSONUtil.jsonToObject(adjFilter, FilterGroupDto.class);
				List<FormatCond> conds = StLookupLib.filter2Cond(filterDto);
				SqlTable mainFooter = calcEntity.getData(footerName);
				conds.add(MacUtil.simpleCond("id", "=", mainFooter.getValueStr(1, "id")));
				
				MacSearchLocal searchLocal = MacCheckerUtil.getMacSearchEJB();
				if (searchLocal==null) continue;
				
				SqlTable myTable = searchLocal.searchData(beId, searchName, null, conds);
				if (myTable!=null && myTable.size()>0) {
					
					adjFormula = etdAdjTable.getValueStr(rec, "adjFormula");
					break;
					
				}
				
			}
			
		}
		
		if (!StringLib.isEmpty(adjFormula)) {
			
			if (calcEntity==null) {
				calcEntity = genAdjSqlEntity(etdList, index, false);
			}
			if (calcEntity==null) return;
			
			FormulaDto formulaDto = new FormulaDto();
			formulaDto.setFormula(adjFormula);
			formulaDto.setData(genFormulaData(etdList, index, calcEntity));
			formulaDto.setType(FormulaReturnType.DATE); 
			Object value = FormulaLib.run(formulaDto);
			
			if (!StringLib.isEmpty(ConvertLib.toString(value))) {
				Date dDate = DateLib.parseDate(ConvertLib.toString(value));
				if (dDate!=null && dDate.after(DateLib.getEmptyTime())) {
					etdList.setValue(index, "dDate", dDate);
				}
			}
			
		}
		
	}
	
	/**
	 * Flattens the entity into formula variables: the main table's columns and each sub-table's
	 * columns, keyed <table>_<column>, with lookups expanded by addFormulaData. A null entity
	 * gives an empty map.
	 */
	private static Map<String, Object> genFormulaData(SqlTable etdList, int index, SqlEntity myEntity) {
		
		Map<String, Object> formulaData = new HashMap<>();
		
		if (myEntity!=null) {
			
			addFormulaData(formulaData, myEntity.getMainData(), myEntity.getMainTableName());
			
			for (String footerTableName: myEntity.getSubDatas().keySet()) {
				addFormulaData(formulaData, myEntity.getSubDatas().get(footerTableName), footerTableName);
			}
			
		}
		
		return formulaData;
		
	}
	
	private static void addFormulaData(Map<String, Object> formulaData, SqlTable myTable, String myTableName) {
		addFormulaData(formulaData, myTable, myTableName, true);
	}
	
	/**
	 * Adds one variable per data-dictionary column of the table, keyed myTableName_column with
	 * underscores removed from the column name, taking the value from row 1. For non-zero lookup
	 * columns whose pattern is not erp_import_id, the top level loads the looked-up record of the
	 * search's access module and adds its columns one level deeper; for pro the matching proco row
	 * is added too. The second level adds only the lookup's code and desc as _c and _d.
	 */
	private static void addFormulaData(Map<String, Object> formulaData, SqlTable myTable, String myTableName, boolean showSecLevel) {
		
		String chkTableName = myTableName;
		// Nested names such as soitem_proId_pro carry prefixes; only the part after the last
		// underscore names the dictionary table, here pro.
		if (chkTableName.contains("_")) {
			String[] tables = chkTableName.split("_");
			chkTableName = tables[tables.length-1];
		}
		
		DdTable ddTable = CawGlobal.getDDTable(chkTableName);
		for (DdColumn col: ddTable.getColumn().values()) {
			
			String colName = col.getName().replace("_", "");
			String keyValue = myTableName+"_"+colName;
			formulaData.put(keyValue, myTable.getValue(1, col.getName()));
			
			CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
			if (((Object) pattern) instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
				
				long lookupValue = ConvertLib.toLong(myTable.getValue(1, col.getName()));
				if (lookupValue!=0) {
						
					if (showSecLevel) {
						
						StSearchInfo stSearch = CawGlobal.getSearchInfo(col.getDefPattern());
						if (stSearch!=null && !StringLib.isEmpty(stSearch.getAccessModule())) {
							
							Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
							if (chkModule!=null) {
								
								String mainTableName = chkModule.getMainTable();
								// The recursive call reads row 1 only, so only the first record
								// found is used.
								SqlTable mainTable = CawDs.getResult("select * from "+mainTableName+" where id = "+lookupValue);
								addFormulaData(formulaData, mainTable, keyValue+"_"+mainTableName, false);
								
								if (mainTableName.equals("pro")) {
									mainTableName = "proco";
									mainTable = CawDs.getResult("select * from "+mainTableName+" where hId = "+lookupValue);
									addFormulaData(formulaData, mainTable, keyValue+"_"+mainTableName, false);
								}
								
							}
							
						}
						
					} else {
				
						StLookupDto dto = StLookupLib.getDto(pattern.getCode(), myTable.getLong(1, col.getName()));
						if (dto!=null) {
							formulaData.put(keyValue+"_c", dto.getCode());
							formulaData.put(keyValue+"_d", dto.getDesc());
						}
					
					}
				
				}
				
			}
			
		}
		
	}
	
	/**
	 * Builds an entity from the row's transaction. The main part is the module's main record with
	 * id = tranId. The footer part is the availSource footer line with hId = tranId, the
	 * configured product field = proId and the lot field = lot. When validFilter is false and no
	 * line matches, it retries with pproId in the product field. If that finds a line, proId is
	 * written into it so formulas see the demand product. Returns null without a module, an
	 * availSource entry or a footer line.
	 */
	private static SqlEntity genAdjSqlEntity(SqlTable etdList, int index, boolean validFilter) {
		
		Module module = CawGlobal.getModule(etdList.getValueStr(index, "tranType"));
		if (module!=null) {
		
			SqlTable availSourceTable = getAvailSourceTable(etdList.getLong(index, "qtySourceId"));
			if (availSourceTable==null) return null;
			
			SqlTable mainTable = CawDs.getResult("select * from "+module.getMainTable()+" where id = "+etdList.getLong(index, "tranId"));
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from "+availSourceTable.getValueStr(1, "footerTableName"));
			sb.append(" where hId = "+etdList.getLong(index, "tranId"));
			sb.append(" and "+availSourceTable.getValueStr(1, "proFieldName")+" = "+etdList.getLong(index, "proId"));
			// Single quotes in the lot are doubled so the value stays inside its quoted literal.
			sb.append(" and "+availSourceTable.getValueStr(1, "lotFieldName")+" = '"+etdList.getValueStr(index, "lot").replace("'", "''")+"'");
			
			SqlTable footerTable = CawDs.getResult(sb.toString());
			if (!validFilter && (footerTable==null || footerTable.size()==0) && etdList.isFieldExist("pproId")) {
				
				sb = new StringBuilder();
				sb.append(" select * from "+availSourceTable.getValueStr(1, "footerTableName"));
				sb.append(" where hId = "+etdList.getLong(index, "tranId"));
				sb.append(" and "+availSourceTable.getValueStr(1, "proFieldName")+" = "+etdList.getLong(index, "pproId"));
				sb.append(" and "+availSourceTable.getValueStr(1, "lotFieldName")+" = '"+etdList.getValueStr(index, "lot").replace("'", "''")+"'");
				
				footerTable = CawDs.getResult(sb.toString());
				if (footerTable!=null && footerTable.size()>0) {
					footerTable.setValue(1, availSourceTable.getValueStr(1, "proFieldName"), etdList.getLong(index, "proId"));
				}
				
			}
			
			if (footerTable==null || footerTable.size()==0) return null;
			
			SqlEntity calcEntity = new SqlEntity();
			calcEntity.setModuleType(module.getName());
			calcEntity.setMainData(mainTable);
			calcEntity.setMainTableName(module.getMainTable());
			
			Map<String, SqlTable> subDatas = new HashMap<>();
			subDatas.put(availSourceTable.getValueStr(1, "footerTableName"), footerTable);
			calcEntity.setSubDatas(subDatas);
			
			return calcEntity;
		
		}
		
		return null;
		
	}
	
	/**
	 * Scans the cached erp_availSource table (key 0) and returns a one-row copy of the entry whose
	 * id equals qtySourceId, or null when none matches; the cache entry must be present.
	 */
	private static SqlTable getAvailSourceTable(long qtySourceId) {
		
		SqlTable availSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
		for (int index = 1; index<=availSource.size(); index++) {
			if (qtySourceId == availSource.getLong(index, "id")) {
				return SqlTableLib.copyRow(index, availSource); 
			}
		}
		
		return null;
		
	}
	
	/**
	 * All rounding here uses the quantity precision TradeUtil returns for prqPr and this business
	 * entity.
	 */
	private static int getQtyDecimal(long beId) {
		return TradeUtil.getQtyDecimal(beId, "prqPr");
	}


}
