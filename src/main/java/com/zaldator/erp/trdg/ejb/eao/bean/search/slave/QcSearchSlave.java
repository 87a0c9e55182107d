/*
 * Prepares the qc, asi, aso, exstk and defstkreg lookups and post-processes their rows.
 * beforeDatalookup chooses extra columns by search name. Header searches get flow type, staff and
 * department columns plus search-specific reference, source, man or location fields. Footer
 * searches get source, product, lot, unit and header columns, and qcplan and qcsett get their
 * other* free-text fields. afterDatalookup relies on those columns: it resolves sourceType and
 * sourceId into a sourceCode for qc and footer searches, and it replaces an "others" choice in
 * qcplan or qcsett rows with the matching free text.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/QcSearchSlave")
@Local(SearchSlave.class)
public class QcSearchSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		String stSearch = param.getStSearch();
		// These searches get a sourceCode column filled from the record each row's source points
		// at.
		if (MacUtil.isIn(stSearch, new String[] { "qc", "multiqc", "asofooter", "asifooter", "qcfooter", "qcfooter2" })) {
			SqlTable myTable = result.getResultTable();

			// Source ids are gathered per sourceType first, so that StLookupLib.fillCacheDto can
			// load each type in one call before the per-row reads below. For example, rows with
			// types A, A, B and ids 5, 7, 5 give {A=[5, 7], B=[5]}.
			Map<String, Set<Long>> lookupIds = new HashMap<>();
			for (int rec : myTable) {
				long sourceId = myTable.getLong(rec, "sourceId");
				// An id of 0 means the row has no source; it is not looked up and ends with an
				// empty code.
				if (sourceId == 0) {
					continue;
				}
				String sourceType = myTable.getValueStr(rec, "sourceType");

				Set<Long> ids = new HashSet<>();
				// The existing set for the type is reused, so repeated ids for one type are stored
				// once.
				if (lookupIds.containsKey(sourceType)) {
					ids = lookupIds.get(sourceType);
				}
				ids.add(sourceId);
				lookupIds.put(sourceType, ids);
			}

			StLookupLib.fillCacheDto(lookupIds);

			for (int rec : myTable) {
				// Every row gets a sourceCode, left empty when it has no source or the lookup
				// returns no record.
				String sourceCode = "";
				long sourceId = myTable.getLong(rec, "sourceId");
				if (sourceId != 0) {
					String sourceType = myTable.getValueStr(rec, "sourceType");
					StLookupDto dto = StLookupLib.getDto(sourceType, sourceId);
					if (dto != null) {
						sourceCode = dto.getCode();
					}
				}
				myTable.setValue(rec, "sourceCode", sourceCode);
			}

		} else if (stSearch.equals("qcplan")) {
			SqlTable myTable = result.getResultTable();
			for (int rec = 1; rec <= myTable.size(); rec++) {
				// "others" is replaced only when the free text is non-empty. For example,
				// qcStandard "others" with otherQcStd "X1" becomes "X1", while an empty otherQcStd
				// leaves "others".
				if (myTable.getValueStr(rec, "qcStandard").equals("others")
						&& !StringLib.isEmpty(myTable.getValueStr(rec, "otherQcStd"))) {
					myTable.setValue(rec, "qcStandard", myTable.getValueStr(rec, "otherQcStd"));
				}
				if (myTable.getValueStr(rec, "qcClass").equals("others")
						&& !StringLib.isEmpty(myTable.getValueStr(rec, "otherQcClass"))) {
					myTable.setValue(rec, "qcClass", myTable.getValueStr(rec, "otherQcClass"));
				}
				if (myTable.getValueStr(rec, "qcLevel").equals("others")
						&& !StringLib.isEmpty(myTable.getValueStr(rec, "otherQcLvl"))) {
					myTable.setValue(rec, "qcLevel", myTable.getValueStr(rec, "otherQcLvl"));
				}
			}
		} else if (stSearch.equals("qcsett")) {
			SqlTable myTable = result.getResultTable();
			for (int rec = 1; rec <= myTable.size(); rec++) {
				// Applies the same rule as qcplan to the plan columns joined through qcPlanId,
				// which beforeDatalookup requests for qcsett.
				if (myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.qcStandard").equals("others")
						&& !StringLib.isEmpty(myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.otherQcStd"))) {
					myTable.setValue(rec, "qcsett.qcPlanId.qcplan.qcStandard",
							myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.otherQcStd"));
				}
				if (myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.qcClass").equals("others")
						&& !StringLib.isEmpty(myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.otherQcClass"))) {
					myTable.setValue(rec, "qcsett.qcPlanId.qcplan.qcClass",
							myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.otherQcClass"));
				}
				if (myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.qcLevel").equals("others")
						&& !StringLib.isEmpty(myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.otherQcLvl"))) {
					myTable.setValue(rec, "qcsett.qcPlanId.qcplan.qcLevel",
							myTable.getValueStr(rec, "qcsett.qcPlanId.qcplan.otherQcLvl"));
				}
			}
		}
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		String stSearch = param.getStSearch();

		// For header searches, per-search fields come first, followed by a block of flow type,
		// staff and department columns shared by all five.
		if ("multiasi".equals(stSearch) || "multiaso".equals(stSearch) || "multiexstk".equals(stSearch)
				|| "multiqc".equals(stSearch) || "multidefstkreg".equals(stSearch)) {

			if ("multiasi".equals(stSearch) || "multiaso".equals(stSearch) || "multiqc".equals(stSearch)) {
				param.addExtraField("asnRefType");
				param.addExtraField("asnRefId");
				param.addExtraField("curId");
				if ("multiqc".equals(stSearch)) {
					param.addExtraField("sourceId");
					param.addExtraField("sourceType");
				}
				if ("multiasi".equals(stSearch) || "multiaso".equals(stSearch)) {
					param.addExtraField("manId");
					param.addExtraField("position");
					// multiasi reads man through the vent path, and multiaso through the cust
					// path.
					if ("multiasi".equals(stSearch)) {
						param.addExtraField(stSearch + ".manId.vent.man");
					} else {
						param.addExtraField(stSearch + ".manId.cust.man");
					}
				}
			} else if ("multiexstk".equals(stSearch)) {
				param.addExtraField("locId");
				param.addExtraField(stSearch + ".locId.loc.code");
				param.addExtraField(stSearch + ".locId.loc.desc");
				param.addExtraField(stSearch + ".locId.loc.i18nField");
			}

			// These run for all five header searches, so multidefstkreg gets only this shared set.
			param.addExtraField("flowTypeId");
			param.addExtraField("staffId");
			param.addExtraField("cnDeptId");
			param.addExtraField("virDeptId");

			param.addExtraField(stSearch + ".flowTypeId.bsFLowType.id");
			param.addExtraField(stSearch + ".flowTypeId.bsFLowType.code");
			param.addExtraField(stSearch + ".flowTypeId.bsFLowType.desc");
			param.addExtraField(stSearch + ".staffId.staff.id");
			param.addExtraField(stSearch + ".staffId.staff.code");
			param.addExtraField(stSearch + ".staffId.staff.desc");
			param.addExtraField(stSearch + ".cnDeptId.dept.id");
			param.addExtraField(stSearch + ".cnDeptId.dept.code");
			param.addExtraField(stSearch + ".cnDeptId.dept.desc");
			param.addExtraField(stSearch + ".virDeptId.virdept.id");
			param.addExtraField(stSearch + ".virDeptId.virdept.code");
			param.addExtraField(stSearch + ".virDeptId.virdept.desc");

		} else if ("asifooter".equals(stSearch) || "asofooter".equals(stSearch) || "exstkfooter".equals(stSearch)
				|| "qcfooter".equals(stSearch) || "qcfooter2".equals(stSearch)
				|| "defstkregfooter".equals(stSearch)) {

			// Only the two qc footer searches add asnRefType, asnRefId, curId and reDeliveryType.
			if ("qcfooter".equals(stSearch) || "qcfooter2".equals(stSearch)) {
				param.addExtraField("asnRefType");
				param.addExtraField("asnRefId");
				param.addExtraField("curId");
				param.addExtraField("reDeliveryType");
			}
			// Source fields are requested for every footer search; afterDatalookup reads sourceId
			// and sourceType to build sourceCode for asifooter, asofooter, qcfooter and qcfooter2.
			param.addExtraField("sourceType");
			param.addExtraField("sourceId");
			param.addExtraField("sourceLot");

			param.addExtraField("proId");
			param.addExtraField("lot");
			param.addExtraField("hId");
			param.addExtraField("unitId");

			param.addExtraField(stSearch + ".unitId.price.id");
			param.addExtraField(stSearch + ".unitId.price.unitId.unit.code");

			// The header name comes from the text before "footer". "qcfooter2" gives "qc", so the
			// path is "qcfooter2.hId.multiqc.id", and "defstkregfooter" maps to multidefstkreg.
			String multiStr = stSearch.substring(0, stSearch.indexOf("footer"));
			param.addExtraField(stSearch + ".hId.multi" + multiStr + ".id");
			param.addExtraField(stSearch + ".hId.multi" + multiStr + ".flowTypeId");
			param.addExtraField(stSearch + ".hId.multi" + multiStr + ".virDeptId");

			if ("qcfooter2".equals(stSearch)) {
				// qcfooter2 also reads the product's inventoryItem through the qcfooter path.
				param.addExtraField("qcfooter.proId.proco.inventoryItem");
			}

		} else if ("qc".equals(stSearch)) {
			// Here only sourceId is added, although afterDatalookup reads sourceType from each qc
			// row as well.
			param.addExtraField("sourceId");
		} else if ("multiqc".equals(stSearch)) {
			param.addExtraField("sourceId");
		} else if ("qcplan".equals(stSearch)) {
			// The other* free-text fields are fetched so that afterDatalookup can replace an
			// "others" choice.
			param.addExtraField("multiSample");
			param.addExtraField("otherQcStd");
			param.addExtraField("otherQcClass");
			param.addExtraField("otherQcLvl");
			param.addExtraField("i18nField");
		} else if ("qcsett".equals(stSearch)) {
			// The joined plan fields, including the three other* texts, are what afterDatalookup
			// reads for qcsett rows.
			param.addExtraField("hId");
			param.addExtraField("qcTypeId");
			param.addExtraField("qcPlanId");
			param.addExtraField("qcsett.hId.qcset.desc");
			param.addExtraField("qcsett.qcPlanId.qcplan.desc");
			param.addExtraField("qcsett.qcTypeId.qctype.desc");
			param.addExtraField("qcsett.qcPlanId.qcplan.otherQcStd");
			param.addExtraField("qcsett.qcPlanId.qcplan.otherQcClass");
			param.addExtraField("qcsett.qcPlanId.qcplan.otherQcLvl");
		}
	}
}
