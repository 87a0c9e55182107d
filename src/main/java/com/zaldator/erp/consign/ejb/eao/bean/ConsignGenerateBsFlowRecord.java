package com.zaldator.erp.consign.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consign.ejb.util.ConsignGenBsFlowRecoredUtil;
import com.zaldator.erp.core.share.interfaces.GenerateBsFlowRecord;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsignGenerateBsFlowRecord implements GenerateBsFlowRecord {
	@Override
	public void beforeCopyData(SqlEntity myEntity, JSONObject data) {
		String moduleName = myEntity.getModuleType();
		// Trading modules need the lot number field added before the data is copied.
		if(MacUtil.matchAppModuleItself(moduleName, "ce01_trdg")) {//need append lotno field data
			TrdgGenBsFlowRecoredUtil.appendLotnoField(myEntity);
		}
	}

	@Override
	public void afterCopyData(SqlEntity myEntity, JSONObject jsonParam) {
		String moduleName = myEntity.getModuleType();
		// matchSource starts true, so the branch below always runs and its else-if test has no
		// effect.
		boolean mathcModule = false, matchSource = true;
		if(MacUtil.matchAppModuleItself(moduleName, "ce01_consign")) {//reset the transaction date
			SqlTable mainTable = myEntity.getMainData();
			TrdgGenBsFlowRecoredUtil.resetTDate(mainTable, moduleName);
			mathcModule = true;
		}else if(MacUtil.matchAppDependence(moduleName, "ce01_consign")) {
			matchSource = true;
		}
		
		if(mathcModule || matchSource) {
			Module module = CawGlobal.getModule(moduleName);
			String mainFooterName = "";
			String remTableName = "";
			// A missing module parameter leaves the name empty; an empty mainFooter name skips all
			// source filling.
			if(module.getParam().containsKey("mainFooter")) {
				mainFooterName = module.getParam().get("mainFooter");
			}
			if(module.getParam().containsKey("remTable")) {
				remTableName = module.getParam().get("remTable");
			}
			if(!StringLib.isEmpty(mainFooterName)) {
				SqlTable mainFooter = myEntity.getData(mainFooterName);
				if(mainFooter != null && mainFooter.size() > 0) {//check if exist items
					SqlTable remTable = null;
					if(myEntity.getSubDatas().containsKey(remTableName)) {
						//if the remenber table exist, return the table
						remTable = myEntity.getData(remTableName);
					}
					
					Map<String, List<Integer>> sourceMap = new HashMap<>();
					// Groups footer row numbers by sourceType, keeping only rows whose source
					// module is on the other side of the ce01_consign relation.
					for(int rec : mainFooter) {
						String sourceType = mainFooter.getValueStr(rec, "sourceType");
						if(StringLib.isEmpty(sourceType)) {
							continue;//skip if source type not filled
						}else {
							// The sub-footer key is generated for every row that has a sourceType,
							// even rows that are then left out of the grouping.
							MacUtil.genSubFooterkey(rec, mainFooter);
							String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);//get the source type full module info
							//check if need fill the source info of ce01_consign
							if((mathcModule && MacUtil.matchAppDependence(sourceModule, "ce01_consign")) ||
									(matchSource && MacUtil.matchAppModuleItself(sourceModule, "ce01_consign"))) {
								//check the source type will group to get the group info and number of rec info
								List<Integer> recList = ListLib.newList();
								if(sourceMap.containsKey(sourceType)) {
									recList = sourceMap.get(sourceType);
								}
								recList.add(rec);
								sourceMap.put(sourceType, recList);
							}
						}
					}
					if(sourceMap.size() > 0) {//check if exist source type item
						// Document sources are filled first, and product rows are priced last by
						// the second loop.
						for(String sourceType : sourceMap.keySet()) {
							if(!"pro".equals(sourceType)) {
								//do not need check the pro type
								ConsignGenBsFlowRecoredUtil.fillinSourceInfo(myEntity, remTableName, remTable, mainFooterName, mainFooter, sourceType, sourceMap.get(sourceType), jsonParam);
							}
						}
						for(String sourceType : sourceMap.keySet()) {
							if("pro".equals(sourceType)) {
								//only calculate the pro type
								TrdgGenBsFlowRecoredUtil.fillProInfo(myEntity, mainFooter, sourceMap.get(sourceType), "saleUnit", jsonParam);
								// sourceMap has at most one "pro" key, so stopping here skips
								// nothing.
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void applySpecialFunction(SqlEntity myEntity, JSONObject data) {
		String moduleName = myEntity.getModuleType();
		if(MacUtil.matchAppModuleItself(moduleName, "ce01_consign")) {//need fill the update flowTypeId if need
			SqlTable mainTable = myEntity.getMainData();
			long beId = mainTable.getLong(1, "beId");
			// Only sales editors get the customer assigned.
			if(TradeUtil.isSalesEditor(moduleName, beId)) {
				TrdgGenBsFlowRecoredUtil.assignCus(myEntity);
			}
			
			// Defaults are set here for currency, staff and flow type, then the rate is set once
			// currency is known.
			TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "curId", MacUtil.getDomCurId(beId));
			TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "staffId", MacUtil.getDefStaffId());
			TrdgGenBsFlowRecoredUtil.assignField(mainTable, 1, "flowTypeId", TradeUtil.getDefFlowType(beId, moduleName));
			
			TrdgGenBsFlowRecoredUtil.assignRate(myEntity.getMainData());
			
			Module module = CawGlobal.getModule(moduleName);
			if(module.getParam().containsKey("mainFooter")) {
				String mainFooterName = module.getParam().get("mainFooter");
				SqlTable mainFooter = myEntity.getData(mainFooterName);
				if(mainFooter != null && mainFooter.size() > 0) {//check if exist items
					if(MacUtil.matchAppModuleItself(moduleName, "ce01_consign")) {
						//need using the customer to reload the price
						TrdgGenBsFlowRecoredUtil.reloadProPrice(myEntity, mainTable, mainFooterName, mainFooter, data);
					}
					// Location and lot number are filled in only when the module affects
					// inventory.
					if(TradeUtil.checkInventoryModule(beId, moduleName)) {
						//the module will hit inventory, we need allocate the fall back field information
						TrdgGenBsFlowRecoredUtil.assignLoc(mainTable, mainFooter);
						TrdgGenBsFlowRecoredUtil.assignLotno(myEntity, mainFooter);//assign the lotno
					}
				}
			}
		}
	}
}
