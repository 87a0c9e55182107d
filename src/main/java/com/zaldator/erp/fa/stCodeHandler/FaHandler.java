/*
 * Hooks fixed-asset rules into generic data import and code lookup. getIdByCode resolves account
 * codes to ids for six account fields of ce01_fa modules. handlerEntityBeforeImport prepares
 * records before import: for fixed assets it marks the first depreciation row as the opening
 * balance and, when recalculation is requested, flags rows already covered by vouchers or a lock
 * date, using getMaxVoucherDate and getMaxFrozenDate, before calling
 * FixedAssetUtil.recalDepreciation. For disposals it can reload exchange rates and domestic
 * amounts on the footer rows.
 */
package com.zaldator.erp.fa.stCodeHandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.importation.ReloadRateImportDto;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.stCodeHandler.CoreHandlerLib;
import com.zaldator.erp.fa.share.importation.FaRecalcDepreDto;
import com.zaldator.erp.fa.share.util.FixedAssetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FaHandler extends EntityHandlerAdapter {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Long> getIdByCode(String searchType, String moduleType, Collection<String> codeList, long beId,
			Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName,
			int sqlTableRow, Map<String, Object> paramMap) {
		// An entity's own module type overrides the moduleType argument.
		if (entity != null) {
			moduleType = entity.getModuleType();
		}
		if (!MacUtil.matchAppModule(moduleType, "ce01_fa")) {
			return null;
		}
		if (fieldName == null) {
			return null;
		}
		// Only these six account fields are resolved here; any other field, a missing search type
		// or an unknown search type returns null.
		if (MacUtil.isIn(fieldName,
				new String[] { "faAccId", "accDepreAccId", "depreExpAccId", "accImpairAccId", "impairAccId", "plDisposalAccId" })) {
			if (StringLib.isEmpty(searchType)) {
				return null;
			}
			if (CawGlobal.getSearchInfo(searchType) == null) {
				return null;
			}
			Map<String, Long> retMap = new HashMap<String, Long>();
			String codeVal = "";
			// Builds a quoted IN list, so codes A1 and B2 become 'A1','B2', with each code passed
			// through replaceSqlStr first. An empty codeList leaves codeVal empty and an empty map
			// is returned.
			for (String curCode : codeList) {
				String safeCode = StringLib.replaceSqlStr(curCode);
				codeVal += (StringLib.isEmpty(codeVal) ? "'" + safeCode + "'" : ",'" + safeCode + "'");
			}
			if (!StringLib.isEmpty(codeVal)) {
				// Accounts are looked up in one chart of accounts: the default for the business
				// entity, replaced by the first row's coaSetId when the target table carries that
				// field.
				long coaSetId = MacUtil.getCoaSetId(beId);
				if (entity != null && entity.getData(tableName).isFieldExist("coaSetId")) {
					coaSetId = entity.getData(tableName).getLong(1, "coaSetId");
				}
				List<FormatCond> appendConds = new ArrayList<>();
				appendConds.add(MacUtil.simpleCond("code", "in", codeVal));
				appendConds.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
				// addMultiSourceApvCond may add further conditions from paramMap to the same list
				// before the search runs.
				CoreHandlerLib.addMultiSourceApvCond(beId, searchType, paramMap, appendConds);
				SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(beId), searchType,
						(List) null, appendConds);
				if (myTable != null && myTable.size() > 0) {
					for (int i = 1; i <= myTable.size(); i++) {
						// Keys are the codes as returned by the search; a code with no match is
						// simply absent from the map.
						retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
					}
				}
			}
			return retMap;
		} else {
			return null;
		}

	}

	@Override
	public void handlerEntityBeforeImport(SqlEntity entity, boolean save, long beId, DataImportConfig dataImportConfig) {
		String moduleName = entity.getModuleType();
		if (MacUtil.isIn(moduleName, new String[] { "faFixedAsset" })) {

			// Depreciation is recalculated only when the import passes a FaRecalcDepreDto whose
			// isRecalcRepre is true.
			Object dtoObj = dataImportConfig.getParamMap().get("recalcDepreDto");
			int amtDeci = MacUtil.getAmtDecimal(beId);
			boolean recalcDepre = false;
			if (dtoObj != null && dtoObj instanceof FaRecalcDepreDto) {
				FaRecalcDepreDto recalcDepreDto = (FaRecalcDepreDto) dtoObj;
				if (recalcDepreDto != null) {
					recalcDepre = recalcDepreDto.isRecalcRepre();
				}
			}

			SqlTable mainfa = entity.getMainData();
            SqlTable fadepret = entity.getData("fadepret");
            // These flag columns are added first so the loops below and getMaxFrozenDate can set
            // them.
            fadepret.addField(new SqlTableField("voucherGenerated", Boolean.class));
            fadepret.addField(new SqlTableField("postStatus", Boolean.class));
            fadepret.addField(new SqlTableField("isFrozen", Boolean.class));
            Date maxVoucherDate = DateLib.getEmptyTime();
            Date maxFrozenDate = DateLib.getEmptyTime();
            String curDomSym = "";

            // Exactly the first schedule row is marked as the initial balance.
            for (int i = 1; i <= fadepret.size(); i++) {
                if (i == 1) {
                    fadepret.setValue(i, "isInitBalance", true);
                } else {
                    fadepret.setValue(i, "isInitBalance", false);
                }
            }
			
			if (recalcDepre) {
	            // An existing asset (id above zero) keeps the schedule rows that already carry a
	            // voucher or fall on or before the lock date; a new asset has its schedule
	            // cleared.
	            if (mainfa.getLong(1, "id") > 0) {
	                List<Date> voucherDates = new ArrayList<>();
	                maxVoucherDate = getMaxVoucherDate(entity, voucherDates);
	                maxFrozenDate = getMaxFrozenDate(entity);
	                // The later of the last voucher date and the lock date becomes the cut-off
	                // passed to recalDepreciation.
	                if (maxFrozenDate.compareTo(maxVoucherDate) > 0) {
	                    maxVoucherDate = maxFrozenDate;
	                }
	            	if (fadepret.size() > 0) {
	            		for (int i=1;i<=fadepret.size();i++) {
	            			Date tDate = (Date)fadepret.getObject(i, "tDate");
	            			// Rows matching a voucher date are flagged voucherGenerated, rows on
	            			// or before the lock date are flagged isFrozen, and every other row
	            			// has impairAmt reset to 0.
	            			if (voucherDates.contains(tDate) || tDate.compareTo(maxFrozenDate) <= 0) {
	            				if (voucherDates.contains(tDate)) {
	            					fadepret.setValue(i, "voucherGenerated", true);
	            				}
	            				if (tDate.compareTo(maxFrozenDate) <= 0) {
	            					fadepret.setValue(i, "isFrozen", true);
	            				}
	            			}else {
	            				fadepret.setValue(i, "impairAmt", 0.0);
	            			}
	            		}
	            	}
	            } else {
	                // With no saved asset there are no vouchers to look up, so maxVoucherDate
	                // stays at the empty time from DateLib.
	                fadepret.clear();
	            }
	            FixedAssetUtil.recalDepreciation(entity, maxVoucherDate, curDomSym, amtDeci);
			}
			// Independently of the recalculation flag, an asset marked depreNotReq whose schedule
			// is empty also goes through recalDepreciation.
			if (fadepret.size() <= 0 && mainfa.getBoolean(1, "depreNotReq")) {
				FixedAssetUtil.recalDepreciation(entity, maxVoucherDate, curDomSym, amtDeci);
			}
		} else if (MacUtil.isIn(moduleName, new String[] { "faDisposal" })) {
			Module module = CawGlobal.getModule(moduleName);
			Object dtoObj = dataImportConfig.getParamMap().get("reloadRateDto");

			SqlTable main = entity.getMainData();
			boolean reloadRate = false;
			if (dtoObj != null && dtoObj instanceof ReloadRateImportDto) {
				ReloadRateImportDto reloadRateDto = (ReloadRateImportDto) dtoObj;
				if (reloadRateDto != null) {
					reloadRate = reloadRateDto.isReloadRate();
				}
			}

			// The footer table name is read from the module's mainFooter parameter.
			SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));

			if (reloadRate) {
				// A one-column curId table receives the footer rows so the distinct currencies can
				// be sent to getRateMulti as an XML list.
				SqlTable curTable = new SqlTable();
				curTable.addField(new SqlTableField("curId", Long.class));
				if (mainFooter != null && mainFooter.size() > 0) {
					SqlTableLib.append(curTable, mainFooter);
				}

				if (curTable != null && curTable.size() > 0) {
					String curIds = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(curTable, "curId"), new String[] { "curId" });
					long domCurId = MacUtil.getDomCurId(beId);
					ErpQueryLocal local = MacEJBLib.getQueryEJB();
					// Rates are fetched against the domestic currency for the tDate of the first
					// main row, on behalf of the current user.
					SqlTable rateInfo = local.getRateMulti(CawContext.getUser().getUid(), curIds, domCurId, main.getValueStr(1, "tDate"));

					if (rateInfo != null && rateInfo.size() > 0) {
						TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo, new String[] { "curId" });
						if (mainFooter != null && mainFooter.size() > 0) {
							for (int i : mainFooter) {
								long curId = mainFooter.getLong(i, "curId");
								// seek gives a positive row number when the currency has a rate;
								// footer rows without one keep their existing rate and domAmt.
								int rateInfoRec = rateInfoIndex.seek(curId + "");
								if (rateInfoRec > 0) {
									double rate = rateInfo.getValueNum(rateInfoRec, "openRate");
									mainFooter.setValue(i, "rate", rate);

									// domAmt is amt times the open rate, rounded to the amount
									// decimals, so 100 at 7.8312 with 2 decimals gives 783.12.
									double domAmt = MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"), MacUtil.getAmtDecimal(beId));
									mainFooter.setValue(i, "domAmt", domAmt);
								}
							}
						}
					}
				}
			}
		}

	}

    /**
     * Queries headers of this module whose sTranId is the asset id and which either have a
     * non-zero sumJLId or have detail rows in t, then returns the latest tDate, or the empty time
     * when there are none. Every tDate found is also added to voucherDates for the caller's
     * membership test.
     */
    private Date getMaxVoucherDate(SqlEntity entity, List<Date> voucherDates) {
        SqlTable mainfa = entity.getMainData();
        Date maxVoucherDate = DateLib.getEmptyTime();

        if (mainfa != null) {
            long id = mainfa.getLong(1, "id");
            if (id > 0) {
                SqlTable vouchers = CawDs.getResult("select * from maint A where A.ce01Module = '" + entity.getModuleType() + "' "
                        + "AND A.sTranId = " + id + " AND (A.sumJLId != 0 or exists ( select * from t abc where abc.hId = A.id ) )");
                if (vouchers != null && vouchers.size() > 0) {
                    for (int i = 1; i <= vouchers.size(); i++) {
                        Date voucherDate = (Date) vouchers.getObject(i, "tDate");
                        if (voucherDate != null && voucherDate.after(maxVoucherDate)) {
                            maxVoucherDate = voucherDate;
                        }
						// Dates are collected even when they do not exceed the current maximum.
						voucherDates.add(voucherDate);
                    }
                }
            }
        }

        return maxVoucherDate;
    }

    /**
     * Returns the lock date for fadepret tDate taken from the fieldMaxDateList of the CheckMsg
     * from LockDateUtil, or the empty time when no message or entry exists. It also sets isFrozen
     * on every schedule row, true when the row date is on or before that lock date.
     */
    private Date getMaxFrozenDate(SqlEntity entity) {
        Date maxDepretFrozenDate = DateLib.getEmptyTime();

		CheckMsg msg = LockDateUtil.checkEntity(entity.getModuleType(), entity, null);
		if (msg != null) {
			JSONObject jsonStr = JSON.parseObject(msg.getJsonStr());
			if (jsonStr != null && jsonStr.containsKey("fieldMaxDateList")) {
				JSONObject fieldMaxDateList = jsonStr.getJSONObject("fieldMaxDateList");
				if (fieldMaxDateList != null && fieldMaxDateList.containsKey("fadepret^v^tDate")) {
					maxDepretFrozenDate = fieldMaxDateList.getDate("fadepret^v^tDate");
				}
			}
		}

		SqlTable fadepret = entity.getData("fadepret");
		for (int i : fadepret) {
			if (maxDepretFrozenDate.compareTo((Date) fadepret.getValue(i, "tDate")) >= 0){
				fadepret.setValue(i, "isFrozen", true);
			} else {
				fadepret.setValue(i, "isFrozen", false);
			}
		}
        return maxDepretFrozenDate;
    }

    /**
     * Adds nothing to the base implementation.
     */
    @Override
    public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config, Set<Long> updateSuccessIdSet) {
        super.afterDataImportFinished(moduleName, beId, config, updateSuccessIdSet);
    }
}
