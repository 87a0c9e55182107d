/*
 * These are save and delete checks for a document whose main footer rows can drive an
 * automatically generated production assembly (asb) entity. The annotations set the order of the
 * save checks before the save: order 0 prunes the process and material subfooters, 188 fills in or
 * validates the assembly currency and rate, and 189 builds the assembly through PapdLocal. Before
 * building it, genAsb stores a JSON snapshot of the existing assembly in the param's JSON object
 * under toEntityForRollBack, and the save rollback check reads that snapshot back. After a save a
 * stored procedure runs, and after a delete the linked assembly is removed.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.entity.AutoAsbInfo;
import com.zaldator.erp.trdg.share.interfaces.local.PapdLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 	自动生成生产装配单相关的保存、删除检查
 */
public class AutoAsbChecker {

	/**
	 * This is a save pre-check with order 0. It hands off to the public static pruning routine,
	 * which can also be called without a checker instance.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 0)
	public CheckMsg clear_subFooter(SeSaveParam param) {
		return clear_subFooter_data(param);
	}
	 
	/**
	 * 	<b>检查必填字段（生产装配币别、汇率非空检查）</b>
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 188, actionBreaker = true)
	public CheckMsg checkFieldNecessary(SeCurdParam param) {
		
		SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
		SqlTable mainTable = entity.getMainData();
		// Row 1 of the main table holds the header. Its beId decides whether papd and auto
		// assembly are switched on.
		long beId = entity.getMainData().getLong(1, "beId");
		
		// When auto assembly is off, the else branch copies the header currency and rate into
		// every main footer row.
		boolean autoAsb = PapdUtil.enablePapd(beId) && PapdUtil.checkAutoAsbModule(beId, param.getModule());
		if (autoAsb) {
			/**
			 * mainFooter.asbCurId, mainfooter.asbRate
			 * 	自动产生装配时，这两个字段是必填的
			 */
			defaultAsbCur(param);
			
			if (!(param instanceof SeSaveParam)) 
				return null;
			
			Module module = param.getModuleInfo();
			// The message is built up front but only returned if a locator was added. Each locator
			// carries the footer table name, the column, the row index and the row id, so the
			// missing cell can be pointed at.
			CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
			boolean fileMiss = false;
			String mainFooterName = module.getParam().get("mainFooter");
			SqlTable mainFooter = entity.getData(mainFooterName);
			// Table rows are 1-based, so the loop runs from 1 to size inclusive.
			for(int i=1;i<=mainFooter.size(); i++) {
				// Only rows with a positive asbQty must carry their own assembly currency and
				// rate; other rows are overwritten with the header values. For example, row 2 with
				// asbQty 5 and asbCurId 0 gets a locator on asbCurId, while row 3 with asbQty 0
				// takes the header curId and rate.
				if(mainFooter.getValueNum(i, "asbQty")>0) {
					
					double asbCurId = mainFooter.getValueNum(i, "asbCurId");
					if(asbCurId <= 0) {
						fileMiss = true;
						
						MsgLocator locator = new MsgLocator(mainFooterName, "asbCurId");
						locator.setId(mainFooter.getLong(i, "id"));
						locator.setRow(i);
						msg.getLocators().add(locator);
					}
					
					double asbRate = mainFooter.getValueNum(i, "asbRate");
					if(asbRate<=0) {
						fileMiss = true;
						
						MsgLocator locator = new MsgLocator(mainFooterName, "asbRate");
						locator.setId(mainFooter.getLong(i, "id"));
						locator.setRow(i);
						msg.getLocators().add(locator);
					}
				} else {
					mainFooter.setValue(i, "asbCurId", mainTable.getValue(1, "curId"));
					mainFooter.setValue(i, "asbRate", mainTable.getValue(1, "rate"));
				}
			}
			// This one message holds every missing cell across all rows, so a single check reports
			// all gaps at once.
			if(fileMiss) {
				return msg;
			}
			
		} else {
			Module module = param.getModuleInfo();
			String mainFooterName = module.getParam().get("mainFooter");
			SqlTable mainFooter = entity.getData(mainFooterName);
			// In this branch a missing or empty main footer is skipped, so a module without one
			// saves unchanged.
			if(mainFooter !=null && mainFooter.size()>0) {
				for(int i=1;i<=mainFooter.size(); i++) {
					mainFooter.setValue(i, "asbCurId", mainTable.getValue(1, "curId"));
					mainFooter.setValue(i, "asbRate", mainTable.getValue(1, "rate"));
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 	<b>删除后删除装配单数据</b>
	 */
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 299, actionBreaker = true)
	public CheckMsg deleteAsbBeforeDelete(SeDeleteParam param) {
		// This is a global switch with no beId, unlike the per-business-entity enablePapd used in
		// the save checks.
		if(!PapdUtil.usePapd()) {
			return null;
		}
		
		PapdLocal papdLocal = getPapdEJB();
		// The assembly is looked up by module and entity id, so it is removed only after the
		// owning document has been deleted.
		return papdLocal.deleteAsb(param.getModuleInfo(), param.getEntityId());
	}
	
	/**
	 * 	<b>保存回滚时删除或还原对应装配单</b>
	 */
	@EntityCheck(range = CheckRange.ROLLBACK, type = CheckType.SAVE, checkOrder = 400, actionBreaker = true)
	public CheckMsg deleteAsb(SeSaveParam param) {
		if(!PapdUtil.usePapd()) {
			return null;
		}
		
		// A non-positive entity id is taken as a new document whose save rolled back, so any
		// assembly created during that save is deleted. For an existing document, the previous
		// assembly is re-saved from the snapshot instead.
		if(param.getEntityId()<=0) {
			PapdLocal papdLocal = getPapdEJB();
			
			// Only the first positive asbId found is passed to deleteAsb.
			long asbId = 0l;
			SqlTable mainFooter = param.getSqlEntity().getData(param.getModuleInfo().getParam().get("mainFooter"));
			for(int i=1;i<=mainFooter.size(); i++) {
				if(mainFooter.getValueNum(i, "asbId")>0) {
					asbId = mainFooter.getLong(i, "asbId");
					break;
				}
			}
			
			if(asbId>0) {
				// Every row linked to an assembly has asbId and asbLotNoId reset to 0, so the
				// entity in memory no longer refers to the removed assembly.
				for(int i=1;i<=mainFooter.size(); i++) {
					if(mainFooter.getValueNum(i, "asbId")>0) {
						mainFooter.setValue(i, "asbId", 0);
						mainFooter.setValue(i, "asbLotNoId", 0);
					}
				}
				return papdLocal.deleteAsb(asbId);
			}
		} else {
			// This key is written by genAsb only when an assembly already existed with a positive
			// id.
			if(param.getJsonParam()!=null && param.getJsonParam().containsKey("toEntityForRollBack")) {
				String toEntityForRollBack = (String) param.getJsonParam().get("toEntityForRollBack");
				SqlEntity toEntity = MacJSONUtil.jsonToObject(toEntityForRollBack, SqlEntity.class);
				if(toEntity != null && toEntity.getMainData().getLong(1, "id")>0) {
					// 调用EJB保存的造数据方法, 使用异常旧值覆盖新值的方式
					PapdLocal papdLocal = TrdgEJBLib.getPapdEJB();
					// The old snapshot is saved as the assembly with its revision raised by one.
					// Before that, clearFooterId empties the subtable keys so those rows are
					// written from the snapshot values.
					int iRev = toEntity.getMainData().getInteger(1, "iRev");
					toEntity.getMainData().setValue(1, "iRev", iRev + 1);
					clearFooterId(toEntity);
					CheckResult result = papdLocal.saveEntity("asb", "asb", toEntity);
					if(result != null && !result.isPass()) {
						// Only the first failing message is logged and returned; passing messages
						// are ignored.
						for (CheckMsg msg: result.getMsgs()) {
							if(msg != null && !msg.isPass()){
								CawLog.error(msg);
								return msg;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 	<b>生成装配单</b>
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 189, actionBreaker = true)
	public CheckMsg genAsb(SeSaveParam param) {
		
		long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		
		boolean autoAsb = PapdUtil.enablePapd(beId) && PapdUtil.checkAutoAsbModule(beId, param.getModule());
		if (autoAsb) {
			PapdLocal papdLocal = TrdgEJBLib.getPapdEJB();
		
			boolean needGen = false;
			String mainFooterName = param.getModuleInfo().getParam().get("mainFooter");
			SqlTable mainFooter = param.getSqlEntity().getData(mainFooterName);
			// needGen is true if any main footer row has a positive asbQty. If none does, the else
			// branch deletes the assembly linked to this document.
			for(int i=1;i<=mainFooter.size(); i++) {
				if(mainFooter.getValueNum(i, "asbQty")>0) {
					needGen = true;
					break;
				}
			}
			if(needGen) {
				
				// This fetches the assembly currently linked to the document, if any, using the
				// header id as a string. The result may be null and is still passed to genAsbInfo.
				SqlEntity toEntity = papdLocal.getAsbEntity(param.getModule(), param.getSqlEntity().getMainData().getValueStr(1, "id"));
				if(toEntity != null && toEntity.getMainData().getLong(1, "id")>0) {
					String toEntityForRollBack = MacJSONUtil.objectToJson(toEntity);
					JSONObject json = param.getJsonParam();
					// A param without a JSON object gets a new one, so the rollback copy is kept.
					if(json == null) {
						json = new JSONObject();
						param.setJsonParam(json);
					}
					json.put("toEntityForRollBack", toEntityForRollBack);
				}
				
				List<CheckMsg> msgList = papdLocal.genAsbInfo(param.getSqlEntity(), param.getModuleInfo(), toEntity);
				
				if(msgList!=null && msgList.size()>0) {
					// In import mode, plain messages are returned instead of the HTML link. retMsg
					// ends up as the last failing message; for example, with fail A, pass B and
					// fail C, C is returned.
					if(param.getJsonParam() != null && param.getJsonParam().getBooleanValue("import_check")) {
						CheckMsg retMsg = null;
						for(CheckMsg msg : msgList) {
							if(!msg.isPass()) {
								retMsg = msg;
							}
							// Only the first locator of each message is inspected; a message with
							// no locators is skipped.
							MsgLocator loc = (msg.getLocators() == null || msg.getLocators().isEmpty()) ? null : msg.getLocators().get(0);
							// If a message points at flowTypeId, the loop stops at once and
							// returns a required-field message. It locates every row with a
							// positive asbQty and no asbFlowTypeId.
							if(loc != null && loc.getColName().equals("flowTypeId")) {
								CheckMsg mg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
								// SqlTable is iterated directly here, and each value is used as a
								// row index.
								for (int i : mainFooter) {
									if(mainFooter.getValueNum(i, "asbQty")>0) {
										if(mainFooter.getLong(i, "asbFlowTypeId") <= 0) {
											MsgLocator locator = new MsgLocator(mainFooterName, "asbFlowTypeId", i);
											mg.addLocators(locator);
										}
									}
								}
								return mg;
							}
						}
						return retMsg;
					} 
					
					// isPass becomes false as soon as any message fails. The combined message
					// carries that flag, so a list with no failures is still returned, but marked
					// as passed.
					boolean isPass = true;
					for(CheckMsg msg : msgList) {
						if(!msg.isPass()) {
							isPass = false;
							break;
						}
					}
					
					// The messages and the snapshot are bundled, turned into JSON and placed in
					// the link parameters that openFrame receives.
					AutoAsbInfo info = new AutoAsbInfo();
					info.setMsgList(msgList);
					info.setMyEntity(toEntity);
					
					CheckMsg mg = CheckMsgLib.createMsg(TrdgError.AUTOASB_ERROR, "ASB error");
					mg.setHtmlMessage(true);
					mg.setPass(isPass);
					Map<String, Object> params = new HashMap<>();
					params.put("AutoAsbInfo", MacJSONUtil.objectToJson(info));
					// The JSON is HTML-escaped so it can sit inside the double-quoted onclick
					// attribute.
					String asbInfo = "<a onclick=\"top.myApp.openFrame('asb',"+JSONObject.toJSONString(params).replace("&","&amp;").replace("\"","&quot;").replace("'","&#39;").replace("<","&lt;").replace(">","&gt;")+")\">["+CawGlobal.getMess("ce01_trdg.productAssembly")+"]</a>";
					// The %asb% placeholder in the localized error text is replaced by the link.
					mg.setInfo_desc(CawGlobal.getMess("ce01_trdg.autoASBError").replace("%asb%", asbInfo));
					return mg;
				}
				
				
			} else {
				return papdLocal.deleteAsb(param.getModuleInfo(), param.getEntityId());
			}
		}
		
		return null;
	}
	
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg genAsbReset(SeSaveParam param) {
		// This runs after the save and re-reads beId, so it acts only when auto assembly is
		// enabled.
		long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		
		boolean autoAsb = PapdUtil.enablePapd(beId) && PapdUtil.checkAutoAsbModule(beId, param.getModule());
		if (autoAsb) {
			SqlEntity entity = param.getSqlEntity();
			// The table names come from the entity's own module type, not from
			// param.getModuleInfo.
			String mainFooter = CawGlobal.getModule(entity.getModuleType()).getParam().get("mainFooter");
			String matFooter = CawGlobal.getModule(entity.getModuleType()).getParam().get("matFooter");
			
			SqlTable myTable = entity.getData(mainFooter);
			
			long asbId = 0l;
			// This finds the first positive asbId, or 0 if no row is linked to an assembly.
			for(int i=1;i<=myTable.size(); i++) {
				if(myTable.getLong(i, "asbId")>0) {
					asbId = myTable.getLong(i, "asbId");
					break;
				}
			}
			
			// The procedure receives beId, the header id, the asbId and the two footer table
			// names. The names are placed in quotes inside the concatenated CALL text.
			CawDs.getSqlResults("CALL after_gen_asb(" + beId + ", " + entity.getMainData().getLong(1, "id") + ", " + asbId + ", '" + mainFooter + "', '" + matFooter + "')");
			return null;
		}
		
		return null;
	}
	
	
	@Deprecated
	private PapdLocal getPapdEJB() {
		// This only forwards to TrdgEJBLib; the delete paths use it, while the other methods call
		// TrdgEJBLib directly.
		return TrdgEJBLib.getPapdEJB();
	}
	
	private void defaultAsbCur (SeCurdParam param) {
		Module module = param.getModuleInfo();
		String mainFooterName = module.getParam().get("mainFooter");
		String processFooterName = module.getParam().get("processFooter");
		

		SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
		SqlTable mainTable = entity.getMainData();
		
		SqlTable mainFooter = entity.getData(mainFooterName);
		SqlTable processFooter = entity.getData(processFooterName);
		// The index is keyed by each process row's footer key, and action() builds it before any
		// seek call. A seek result of 0 or less is treated as no match.
		ITableStaticIndex processFooterIndex = new TableStaticIndexAdapter(processFooter) {
			@Override
			public String getIndexKey() {
				return MacUtil.getFooterKey(src,srcRow);
			}
		};
		processFooterIndex.action();
		
		// Rows with process content keep their own values, so checkFieldNecessary validates them.
		// Only rows with asbCurId exactly 0 are defaulted.
		for(int i=1;i<=mainFooter.size(); i++) {
			//不存在于加工内容中且未设币别时，从主档带入币别和汇率
			if(processFooterIndex.seek(MacUtil.getFooterKey(mainFooter,i)) <= 0 && mainFooter.getLong(i, "asbCurId") == 0) {
				mainFooter.setValue(i, "asbCurId", mainTable.getValue(1, "curId"));
				mainFooter.setValue(i, "asbRate", mainTable.getValue(1, "rate"));
			}
		}
	}
	
	/**
	 * This prunes in three passes and always returns null. First it drops process rows with no
	 * matching main row or no processId. Then it drops material rows, together with their lot
	 * rows, that have no matching process row, processId or proId. Finally it zeroes asbQty on
	 * main rows left without process rows.
	 */
	public static CheckMsg clear_subFooter_data(SeSaveParam param) {
		CheckMsg msg = null;
		
		SqlEntity entity = param.getSqlEntity();
		String moduleName = param.getModule();
		Module module = CawGlobal.getModule(moduleName);
		SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
		SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));
		
		// For example, with main keys A and B and process rows A (processId 7), C (processId 3)
		// and B (processId 0), the rows C and B are deleted. Main row B then ends with asbQty 0.
		TableStaticIndexAdapter mainFooterIndex = MacUtil.getStaticIndex(mainFooter, new String[] {"footerKey"});
		if(processFooter != null && processFooter.size() > 0 ) {
			
			ITableDelete delete = new TableDeleteAdapter(processFooter) {
				@Override
				public boolean condition() {
					if(mainFooterIndex.seek(MacUtil.getFooterKey(processFooter,srcRow)) <= 0 || processFooter.getLong(srcRow, "processId") <= 0) {
						return true;
					}
					return false;
				}
			};
			delete.action();
		}
		
		SqlTable matFooter = entity.getData(module.getParam().get("matFooter"));
		SqlTable matLotno = entity.getData(module.getParam().get("matLotno"));
		TableStaticIndexAdapter processFooterIndex = MacUtil.getStaticIndex(processFooter, new String[] {"footerKey", "ndFooterKey"});
		// The loop walks backwards so that deleting a row does not shift rows still to be visited.
		for(int matFooterRec=matFooter.size(); matFooterRec>=1; matFooterRec--) {
			if(processFooterIndex.seek(MacUtil.getIndexStr(matFooter, matFooterRec, new String[] {"footerKey", "ndFooterKey"})) <= 0 || matFooter.getLong(matFooterRec, "processId") <= 0 || matFooter.getLong(matFooterRec, "proId") <= 0) {

				// The key is captured before deleteRow removes the row, because the lot deletion
				// below compares each lot row's footer key against it.
				String matFooterKey = matFooter.getValueStr(matFooterRec, "footerKey");
				matFooter.deleteRow(matFooterRec);
				
				ITableDelete delete = new TableDeleteAdapter(matLotno) {
					@Override
					public boolean condition() {
						if(matFooterKey.equals(MacUtil.getFooterKey(matLotno, srcRow))) {
							return true;
						}
						return false;
					}
				};
				delete.action();
			}
		}
		
		// The index is rebuilt on footerKey alone, so a main row counts as processed if any
		// remaining process row shares its key.
		processFooterIndex = MacUtil.getStaticIndex(processFooter, new String[] {"footerKey"});
		
		for(int i : mainFooter) {
			if(processFooterIndex.seek(MacUtil.getIndexStr(mainFooter, i, new String[] {"footerKey"})) <= 0) {
				mainFooter.setValue(i, "asbQty", 0);
			}
		}
		
		return msg;
	}
	

	//清空脚本主子档的ID字段
	public void clearFooterId(SqlEntity tarEntity) {
		//清空子档中的pk
		Module tarModule = CawGlobal.getModule(tarEntity.getModuleType());
		// Each subtable named in the target module's params has its primary keys cleared. Absent
		// or empty tables are skipped, and the header keys are left as they are.
		SqlTable footerTable  = tarEntity.getData(tarModule.getParam().get("mainFooter"));
		if(footerTable != null && footerTable.size() > 0) {
			EntityLib.clearPk(footerTable, tarModule.getParam().get("mainFooter"));
		}
		SqlTable lotnoTable  = tarEntity.getData(tarModule.getParam().get("mainLotno"));
		if(lotnoTable != null && lotnoTable.size() > 0) {
			EntityLib.clearPk(lotnoTable, tarModule.getParam().get("mainLotno"));
		}
		SqlTable processFooter  = tarEntity.getData(tarModule.getParam().get("processFooter"));
		if(processFooter != null && processFooter.size() > 0) {
			EntityLib.clearPk(processFooter, tarModule.getParam().get("processFooter"));
		}
		SqlTable matFooter  = tarEntity.getData(tarModule.getParam().get("matFooter"));
		if(matFooter != null && matFooter.size() > 0) {
			EntityLib.clearPk(matFooter, tarModule.getParam().get("matFooter"));
		}
		SqlTable asbbomtlot  = tarEntity.getData(tarModule.getParam().get("asbbomtlot"));
		if(asbbomtlot != null && asbbomtlot.size() > 0) {
			EntityLib.clearPk(asbbomtlot, tarModule.getParam().get("asbbomtlot"));
		}
	}
}
