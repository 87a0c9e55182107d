/*
 * Maps lookup ids held in filter groups and lookup lists to the ids of records that carry the same
 * code. handlerFilterGroupLookupId walks a filter tree, drops criteria it cannot resolve and
 * gathers the ids of lookup fields into stSearchIdMap, keyed by lookup pattern. codeMatchCode
 * takes lookup dtos grouped by search type, records each id's code into stSearchIdCodeMap and
 * resolves those codes through EntityHandlerLib.getIdByCode into old-id to new-id maps.
 * handlerFilterGroupLookupString then rewrites criteria values using both maps and returns a
 * CheckMsg for the first criterion it cannot resolve. Both filter walkers come in a module-based
 * form and a main-table-name form, which parse field paths differently.
 */
package com.zaldator.erp.core.ejb.dataobject;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteria;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless holder of static helpers; nothing is shared between calls except the maps the caller
 * passes in.
 */
public class ErpDataObjectLib {

	/**
	 * Returns an empty map at once for a null or empty dtoMap. Otherwise stSearchIdCodeMap is
	 * filled as a side effect. The result is built in three passes: record id to code, resolve
	 * codes to ids with one getIdByCode call per search type, then join the two. Example:
	 * {"PRODUCT": [(5,"A1"), (7,"B2")]} with getIdByCode giving {"A1": 105} yields {"PRODUCT": {5:
	 * 105}}; id 7 is left out. Keys already in stSearchIdCodeMap but absent from dtoMap are
	 * resolved as well.
	 */
	public static Map<String, Map<Long, Long>> codeMatchCode(long beId, Map<String, List<StLookupDto>> dtoMap,
			Map<String, Map<Long, String>> stSearchIdCodeMap) {
		Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
		if (dtoMap == null || dtoMap.isEmpty()) {
			return stSearchIdIdMap;
		}
		// A null argument gets a local map, so the caller does not see the id-to-code data in that
		// case.
		if (stSearchIdCodeMap == null) {
			stSearchIdCodeMap = new HashMap<>();
		}

		for (Map.Entry<String, List<StLookupDto>> entry : dtoMap.entrySet()) {
			Map<Long, String> idCodeMap = new HashMap<>();
			// Replaces any map already stored under this search type. A repeated id in the list
			// keeps the code of its last dto.
			stSearchIdCodeMap.put(entry.getKey(), idCodeMap);
			for (StLookupDto stLookupDto : entry.getValue()) {
				idCodeMap.put(stLookupDto.getId(), stLookupDto.getCode());
			}
		}

		Map<String, Map<String, Long>> stSearchCodeIdMap = new HashMap<>();
		for (Map.Entry<String, Map<Long, String>> entry : stSearchIdCodeMap.entrySet()) {
			String key = entry.getKey();
			Map<Long, String> idCodeMap = entry.getValue();
			// Empty maps are not sent to getIdByCode. They still reach the join pass, where the
			// inner loop does not run, so the search type maps to an empty result map.
			if (idCodeMap.isEmpty()) {
				continue;
			}
			Map<String, Long> codeIdsMap = EntityHandlerLib.getIdByCode(key, key, idCodeMap.values(), null, beId, key,
					null, null, null, 0);
			stSearchCodeIdMap.put(key, codeIdsMap);
		}

		for (Map.Entry<String, Map<Long, String>> entry : stSearchIdCodeMap.entrySet()) {
			String key = entry.getKey();
			Map<Long, String> idCodeMap = entry.getValue();
			Map<String, Long> codeIdsMap = stSearchCodeIdMap.get(key);
			Map<Long, Long> IdIdMap = new HashMap<>();
			for (Map.Entry<Long, String> idCodeEntry : idCodeMap.entrySet()) {
				Long id = codeIdsMap.get(idCodeEntry.getValue());
				// Codes that did not resolve, or that resolved to a non-positive id, are omitted.
				// Callers therefore treat a missing key as "no new id".
				if (id == null || id <= 0) {
					continue;
				}
				IdIdMap.put(idCodeEntry.getKey(), id);
			}
			stSearchIdIdMap.put(key, IdIdMap);
		}
		return stSearchIdIdMap;
	}

	/**
	 * Wraps codeMatchCode for a single search type and returns its inner map, or an empty map.
	 * stSearchType must not be null because isEmpty is called on it. The id-to-code map built
	 * along the way is discarded.
	 */
	public static Map<Long, Long> getOldNewIdMap(long beId, String stSearchType, List<StLookupDto> dtoList) {
		Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
		Map<Long, Long> myMap = new HashMap<>();
		if (stSearchType.isEmpty() || (dtoList == null)) {
			return myMap;
		}
		Map<String, List<StLookupDto>> dtoMap = new HashMap<>();
		dtoMap.put(stSearchType, dtoList);
		Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<String, Map<Long, Long>>();
		if (dtoMap == null || dtoMap.isEmpty()) {
			return myMap;
		} else {
			stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
			if (stSearchIdIdMap != null && stSearchIdIdMap.containsKey(stSearchType)) {
				myMap = stSearchIdIdMap.get(stSearchType);
			}
		}

		return myMap;
	}

	/**
	 * Resolves codes through a search query instead of getIdByCode. dtoList and every dto code
	 * must be non-null. The code condition is appended to appendConds, so a list passed in by the
	 * caller grows by one entry per call. An empty dtoList runs no search and returns an empty
	 * map.
	 */
	public static Map<Long, Long> getOldNewIdMap(long beId, String stSearchType, List<StLookupDto> dtoList,
			List<FormatCond> appendConds) {
		Map<Long, Long> retMap = new HashMap<>();

		StringBuffer codeList = new StringBuffer();
		for (StLookupDto dto : dtoList) {
			// Each code is quoted and embedded single quotes are doubled, so O'Neil becomes
			// 'O''Neil',.
			codeList.append("'" + dto.getCode().replaceAll("'", "''") + "',");
		}
		String codeListStr = codeList.toString();
		if (!codeListStr.isEmpty()) {
			List<String> extraFieldList = ListLib.newList();
			extraFieldList.add("code");
			extraFieldList.add("id");
			if (appendConds == null) {
				appendConds = ListLib.newList();
			}
			// The substring drops the trailing comma left by the loop above.
			appendConds.add(MacUtil.simpleCond("code", "in", codeListStr.substring(0, codeListStr.length() - 1)));
			// Only the code and id columns are requested, because those two are all the mapping
			// needs.
			SqlTable result = MacEJBLib.getMacSearchEJB().searchData(beId, stSearchType, extraFieldList, appendConds,
					false);
			if ((result != null) && (result.size() > 0)) {
				// The result is indexed on code so that each dto needs one seek rather than a
				// scan.
				TableStaticIndexAdapter resultIndex = MacUtil.getStaticIndex(result, new String[] { "code" });
				for (StLookupDto dto : dtoList) {
					long id = dto.getId();
					String code = dto.getCode();
					int resultRec = resultIndex.seek(code);
					// Only a positive record position is taken as a match; dtos whose code is not
					// found are absent from the map.
					if (resultRec > 0) {
						retMap.put(id, result.getLong(resultRec, "id"));
					}
				}
			}
		}

		return retMap;
	}

	/**
	 * Walks the group recursively and collects the ids used by lookup-typed criteria into
	 * stSearchIdMap under the column's default pattern. Criteria that are blank or unresolvable
	 * against the module or data dictionary are removed from their own group. Nested groups are
	 * recursed into but never removed. Null arguments make it return without change.
	 */
	public static void handlerFilterGroupLookupId(FilterGroupDto filterData, Module module,
			Map<String, Set<Long>> stSearchIdMap) {
		if (filterData == null || module == null || stSearchIdMap == null) {
			return;
		}
		// Removal is deferred until after the loop, because removing from getCriterias() while
		// iterating over it would break the iteration.
		Set<FilterCriteria> removeSet = new HashSet<>();
		for (FilterCriteria criteria : filterData.getCriterias()) {
			if (criteria instanceof FilterCriteriaDto) {
				FilterCriteriaDto filterCriteriaDto = (FilterCriteriaDto) criteria;
				if (StringLib.isEmpty(filterCriteriaDto.getField())) {
					removeSet.add(filterCriteriaDto);
					continue;
				}

				String moduleTableName = null;
				String moduleFieldName = null;
				String tableName = null;
				String fieldName = null;

				// for example PRODUCT_PACKING (Such as PO SO may appear)
				if (filterCriteriaDto.getField().indexOf(".") < 0) {
					tableName = module.getMainTable();
					fieldName = filterCriteriaDto.getField();
					moduleTableName = tableName;
					moduleFieldName = fieldName;
				}
				// for example PRODUCT#PRODUCT_PACKING.PRODUCT_CODE (Such as
				// MO_SFD may appear)
				// for Group MO_SFD# if module field use in stSearch
				else {
					// Example "MO_SFD#PRODUCT.CODE": splitting on the dot gives table part
					// "MO_SFD#PRODUCT" and field CODE. Splitting on # sets tableName to PRODUCT.
					// Splitting "MO_SFD" on the underscore gives module table MO and module field
					// SFD.
					String[] strArray = filterCriteriaDto.getField().split("\\.");
					tableName = strArray[0];
					fieldName = strArray[1];
					moduleTableName = tableName;
					moduleFieldName = fieldName;
					if (tableName.contains("#")) {
						strArray = tableName.split("#");
						tableName = strArray[1];
						String moduleTableField = strArray[0];
						if (moduleTableField.contains("_")) {
							strArray = moduleTableField.split("_");
							moduleTableName = strArray[0];
							moduleFieldName = strArray[1];
						}
					}
				}

				// Two columns are checked: the module-side column must exist in a table of the
				// module, and the target column supplies the pattern that is tested below.
				if (!module.getTable().containsKey(moduleTableName)) {
					removeSet.add(filterCriteriaDto);
					continue;
				}

				// handler if field is lookup
				DdTable table = CawGlobal.getDDTable(moduleTableName);
				if (table == null) {
					removeSet.add(filterCriteriaDto);
					continue;
				}
				DdColumn ddColumn = table.getColumn().get(moduleFieldName);
				if (ddColumn == null) {
					removeSet.add(filterCriteriaDto);
					continue;
				}

				table = CawGlobal.getDDTable(tableName);
				if (table == null) {
					removeSet.add(filterCriteriaDto);
					continue;
				}
				ddColumn = table.getColumn().get(fieldName);
				if (ddColumn == null) {
					removeSet.add(filterCriteriaDto);
					continue;
				}
				CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
				if (pattern instanceof LookupPattern) {
					Set<Long> idSet = stSearchIdMap.get(ddColumn.getDefPattern());
					if (idSet == null) {
						idSet = new HashSet<>();
						stSearchIdMap.put(ddColumn.getDefPattern(), idSet);
					}
					// The operator must be non-null. For IN and NOTIN the value is expected to be
					// an Object[], and each element is collected as a long.
					if (filterCriteriaDto.getOperator().equals(Operators.IN)
							|| filterCriteriaDto.getOperator().equals(Operators.NOTIN)) {
						Object[] objArray = (Object[]) filterCriteriaDto.getValue();
						for (Object object : objArray) {
							idSet.add(ConvertLib.toLong(object));
						}
					} else {
						idSet.add(ConvertLib.toLong(filterCriteriaDto.getValue()));
					}
				}

			} else if (criteria instanceof FilterGroupDto) {
				FilterGroupDto filterGroupDto = (FilterGroupDto) criteria;
				handlerFilterGroupLookupId(filterGroupDto, module, stSearchIdMap);
			}
		}
		filterData.getCriterias().removeAll(removeSet);
	}

	/**
	 * Same field parsing as the id-collecting walk, but it reports instead of removing. It returns
	 * a CheckMsg on the first unresolvable field or lookup code, or null when everything resolved.
	 * Values are rewritten in place with the new ids as strings. Criteria already rewritten before
	 * an error keep their new values. filterData, module and both maps must be non-null.
	 */
	public static CheckMsg handlerFilterGroupLookupString(FilterGroupDto filterData, Module module,
			Map<String, Map<Long, Long>> stSearchIdIdMap, Map<String, Map<Long, String>> stSearchIdCodeMap) {
		for (FilterCriteria criteria : filterData.getCriterias()) {
			if (criteria instanceof FilterCriteriaDto) {
				FilterCriteriaDto filterCriteriaDto = (FilterCriteriaDto) criteria;
				if (StringLib.isEmpty(filterCriteriaDto.getField())) {
					return CheckMsgLib.createMsg(CawError.FILTERGROUP_ERRORFIELD);
				}
				String moduleTableName = null;
				String moduleFieldName = null;
				String tableName = null;
				String fieldName = null;
				// for example PRODUCT_PACKING (Such as PO SO may appear)
				if (filterCriteriaDto.getField().indexOf(".") < 0) {
					tableName = module.getMainTable();
					fieldName = filterCriteriaDto.getField();
					moduleTableName = tableName;
					moduleFieldName = fieldName;
				}
				// for example PRODUCT#PRODUCT_PACKING.PRODUCT_CODE (Such as
				// MO_SFD may appear)
				// for Group MO_SFD# if module field use in stSearch
				else {
					String[] strArray = filterCriteriaDto.getField().split("\\.");
					// A field with more than two dotted parts cannot be resolved, so a message is
					// returned for it.
					if (strArray.length > 2) {
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
						msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
						return msg;
					}
					tableName = strArray[0];
					fieldName = strArray[1];
					moduleTableName = tableName;
					moduleFieldName = fieldName;
					if (tableName.contains("#")) {
						strArray = tableName.split("#");
						tableName = strArray[1];
						String moduleTableField = strArray[0];
						if (moduleTableField.contains("_")) {
							strArray = moduleTableField.split("_");
							moduleTableName = strArray[0];
							moduleFieldName = strArray[1];
						}
					}
				}
				if (!module.getTable().containsKey(moduleTableName)) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}

				DdTable table = CawGlobal.getDDTable(moduleTableName);
				if (table == null) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}
				DdColumn ddColumn = table.getColumn().get(moduleFieldName);
				if (ddColumn == null) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}

				table = CawGlobal.getDDTable(tableName);
				if (table == null) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}
				ddColumn = table.getColumn().get(fieldName);
				if (ddColumn == null) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}

				CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
				if (pattern instanceof LookupPattern) {
					// Either map may be absent for a pattern. A missing id map means no id of that
					// pattern can be translated, and a missing code map only removes the code from
					// the message.
					Map<Long, Long> idIdMap = stSearchIdIdMap.get(ddColumn.getDefPattern());
					Map<Long, String> oldIdMap = stSearchIdCodeMap.get(ddColumn.getDefPattern());

					if (filterCriteriaDto.getOperator().equals(Operators.IN)
							|| filterCriteriaDto.getOperator().equals(Operators.NOTIN)) {
						Object[] objArray = (Object[]) filterCriteriaDto.getValue();
						List<String> idList = new ArrayList<>();
						// Codes of ids that could not be translated are joined with "; " for the
						// error text.
						StringBuilder codeStr = new StringBuilder();
						for (Object object : objArray) {
							Long oldId = ConvertLib.toLong(object);
							if (idIdMap == null) {
								if (oldIdMap != null) {
									String code = oldIdMap.get(oldId);
									if (!StringLib.isEmpty(code)) {
										if (codeStr.length() > 0) {
											codeStr.append("; ");
										}
										codeStr.append(code);
									}
								}
							} else {
								Long newId = idIdMap.get(oldId);
								if (newId == null || newId == 0) {
									if (oldIdMap != null) {
										String code = oldIdMap.get(oldId);
										if (!StringLib.isEmpty(code)) {
											if (codeStr.length() > 0) {
												codeStr.append("; ");
											}
											codeStr.append(code);
										}
									}
									continue;
								}
								idList.add(ConvertLib.toString(newId));
							}
						}
						// One untranslated element is enough to fail. Example: values [5, 7], id
						// map {5: 105}, codes {5: "A1", 7: "B2"} gives idList ["105"] and codeStr
						// "B2", so the message ends "(B2)". With no id map, idList stays empty and
						// the call always fails.
						if (idList.isEmpty() || codeStr.length() > 0) {
							CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDLOOKUPCODE);
							msg.setInfo_desc(msg.getInfo_desc() + "(" + codeStr.toString() + ")");
							return msg;
						}
						filterCriteriaDto.setValue(idList.toArray());
					} else {
						Long oldId = ConvertLib.toLong(ConvertLib.toLong(filterCriteriaDto.getValue()));
						// A zero id counts as no value here, and the criterion is left unchanged.
						if (oldId == 0) {
							continue;
						}
						if (idIdMap == null) {
							CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDLOOKUPCODE);
							if (oldIdMap != null) {
								String code = oldIdMap.get(oldId);
								if (!StringLib.isEmpty(code)) {
									msg.setInfo_desc(msg.getInfo_desc() + "(" + code + ")");
								}
							}
							return msg;
						}
						Long newId = idIdMap.get(oldId);
						if (newId == null || newId == 0) {
							CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDLOOKUPCODE);
							if (oldIdMap != null) {
								String code = oldIdMap.get(oldId);
								if (!StringLib.isEmpty(code)) {
									msg.setInfo_desc(msg.getInfo_desc() + "(" + code + ")");
								}
							}
							return msg;
						}
						filterCriteriaDto.setValue(ConvertLib.toString(newId));
					}
				}
			} else if (criteria instanceof FilterGroupDto) {
				FilterGroupDto filterGroupDto = (FilterGroupDto) criteria;
				// The first message from a nested group stops the whole walk.
				CheckMsg msg = handlerFilterGroupLookupString(filterGroupDto, module, stSearchIdIdMap, stSearchIdCodeMap);
				if (msg != null) {
					return msg;
				}
			}
		}
		return null;
	}

	/**
	 * Variant that resolves fields without a module. Undotted fields belong to filterDataMainName.
	 * Dotted fields use their last two parts as table and field. When the last part is "id" and
	 * there are at least four parts, the fourth- and third-from-last parts are used. Example:
	 * "a.b.c.id" gives table a and field b, while "a.b.id" gives table b and field id.
	 */
	public static void handlerFilterGroupLookupId(FilterGroupDto filterData, Map<String, Set<Long>> stSearchIdMap, String filterDataMainName) {
		if (filterData == null || stSearchIdMap == null) {
			return;
		}
		Set<FilterCriteria> removeSet = new HashSet<>();
		for (FilterCriteria criteria : filterData.getCriterias()) {
			if (criteria instanceof FilterCriteriaDto) {
				FilterCriteriaDto filterCriteriaDto = (FilterCriteriaDto) criteria;
				if (StringLib.isEmpty(filterCriteriaDto.getField())) {
					removeSet.add(filterCriteriaDto);
					continue;
				}


				String tableName = null;
				String fieldName = null;

				// for example PRODUCT.ID/PRODUCT_PACKING.ID RESOURCE.TYPE
				if (filterCriteriaDto.getField().indexOf(".") < 0) {
					tableName = filterDataMainName;
					fieldName = filterCriteriaDto.getField();
				}
				else {
					String[] strArray = filterCriteriaDto.getField().split("\\.");
					if (strArray.length >= 2) {
						tableName = strArray[strArray.length-2];
						fieldName = strArray[strArray.length-1];
						if(fieldName.equals("id") && strArray.length >= 4) {
							tableName = strArray[strArray.length-4];
							fieldName = strArray[strArray.length-3];
						}
					}
				}
				// When the name is registered as a search type, it is replaced by that search
				// type's table before the dictionary lookup.
				StInfo stInfo = CawGlobal.getStInfo(tableName);
				if (stInfo != null) {
					tableName = stInfo.getTable();
				}

				// handler if field is lookup
				DdTable table = CawGlobal.getDDTable(tableName);
				if (table == null) {
					removeSet.add(filterCriteriaDto);
					continue;
				}
				DdColumn ddColumn = table.getColumn().get(fieldName);
				if (ddColumn == null) {
					removeSet.add(filterCriteriaDto);
					continue;
				}
				// An id column of a module's main table is given the module name as its pattern,
				// so the record's own id is collected like a lookup. The pattern is set on the
				// object returned by ClassLib.copyObject rather than on the dictionary column
				// itself.
				if(ddColumn.getName().equals("id")){
					String moduleName = EntityLib.getTableModule(tableName);
					if(!StringLib.isEmpty(moduleName)){
						Module module = CawGlobal.getModule(moduleName);
						if(module != null && module.getMainTable().equals(tableName)){
							ddColumn = ClassLib.copyObject(ddColumn);
							ddColumn.setDefPattern(moduleName);
						}
					}
				}
				CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
				if (pattern instanceof LookupPattern) {
					Set<Long> idSet = stSearchIdMap.get(ddColumn.getDefPattern());
					if (idSet == null) {
						idSet = new HashSet<>();
						stSearchIdMap.put(ddColumn.getDefPattern(), idSet);
					}
					// As in the module-based walk, IN and NOTIN values must be an Object[] and
					// each element is stored as a long.
					if (filterCriteriaDto.getOperator().equals(Operators.IN)
							|| filterCriteriaDto.getOperator().equals(Operators.NOTIN)) {
						Object[] objArray = (Object[]) filterCriteriaDto.getValue();
						for (Object object : objArray) {
							idSet.add(ConvertLib.toLong(object));
						}
					} else {
						idSet.add(ConvertLib.toLong(filterCriteriaDto.getValue()));
					}
				}

			} else if (criteria instanceof FilterGroupDto) {
				FilterGroupDto filterGroupDto = (FilterGroupDto) criteria;
				handlerFilterGroupLookupId(filterGroupDto, stSearchIdMap, filterDataMainName);
			}
		}
		filterData.getCriterias().removeAll(removeSet);
	}

	/**
	 * Mirror of the module-based rewrite that uses the main-table-name field parsing. There is no
	 * limit on the number of dotted parts, and it recurses with the same filterDataMainName.
	 */
	public static CheckMsg handlerFilterGroupLookupString(FilterGroupDto filterData,
														  Map<String, Map<Long, Long>> stSearchIdIdMap, Map<String, Map<Long, String>> stSearchIdCodeMap,
														  String filterDataMainName) {
		for (FilterCriteria criteria : filterData.getCriterias()) {
			if (criteria instanceof FilterCriteriaDto) {
				FilterCriteriaDto filterCriteriaDto = (FilterCriteriaDto) criteria;
				if (StringLib.isEmpty(filterCriteriaDto.getField())) {
					return CheckMsgLib.createMsg(CawError.FILTERGROUP_ERRORFIELD);
				}
				String tableName = null;
				String fieldName = null;

				// for example PRODUCT.ID PRODUCT_PACKING.ID RESOURCE.TYPE
				if (filterCriteriaDto.getField().indexOf(".") < 0) {
					tableName = filterDataMainName;
					fieldName = filterCriteriaDto.getField();
				}
				else {
					String[] strArray = filterCriteriaDto.getField().split("\\.");
					if (strArray.length >= 2) {
						tableName = strArray[strArray.length-2];
						fieldName = strArray[strArray.length-1];
						if(fieldName.equals("id") && strArray.length >= 4) {
							tableName = strArray[strArray.length-4];
							fieldName = strArray[strArray.length-3];
						}
					}
				}
				// Search type names are mapped to their table here too, so the dictionary check
				// matches what the id-collecting walk accepted.
				StInfo stInfo = CawGlobal.getStInfo(tableName);
				if (stInfo != null) {
					tableName = stInfo.getTable();
				}
				DdTable table = CawGlobal.getDDTable(tableName);
				if (table == null) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}
				DdColumn ddColumn = table.getColumn().get(fieldName);
				if (ddColumn == null) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDFIELD);
					msg.setInfo_desc(msg.getInfo_desc().replace("%fieldStr%", filterCriteriaDto.getField()));
					return msg;
				}

				CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
				if (pattern instanceof LookupPattern) {
					Map<Long, Long> idIdMap = stSearchIdIdMap.get(ddColumn.getDefPattern());
					Map<Long, String> oldIdMap = stSearchIdCodeMap.get(ddColumn.getDefPattern());

					if (filterCriteriaDto.getOperator().equals(Operators.IN)
							|| filterCriteriaDto.getOperator().equals(Operators.NOTIN)) {
						Object[] objArray = (Object[]) filterCriteriaDto.getValue();
						List<String> idList = new ArrayList<>();
						StringBuilder codeStr = new StringBuilder();
						for (Object object : objArray) {
							Long oldId = ConvertLib.toLong(object);
							if (idIdMap == null) {
								if (oldIdMap != null) {
									String code = oldIdMap.get(oldId);
									if (!StringLib.isEmpty(code)) {
										if (codeStr.length() > 0) {
											codeStr.append("; ");
										}
										codeStr.append(code);
									}
								}
							} else {
								Long newId = idIdMap.get(oldId);
								if (newId == null || newId == 0) {
									if (oldIdMap != null) {
										String code = oldIdMap.get(oldId);
										if (!StringLib.isEmpty(code)) {
											if (codeStr.length() > 0) {
												codeStr.append("; ");
											}
											codeStr.append(code);
										}
									}
									continue;
								}
								idList.add(ConvertLib.toString(newId));
							}
						}
						// Fails when no element translated or any element left a code behind,
						// exactly as in the module-based form.
						if (idList.isEmpty() || codeStr.length() > 0) {
							CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDLOOKUPCODE);
							msg.setInfo_desc(msg.getInfo_desc() + "(" + codeStr.toString() + ")");
							return msg;
						}
						filterCriteriaDto.setValue(idList.toArray());
					} else {
						// Unlike the module-based form, a zero id is not skipped; it goes through
						// the same translation as any other id.
						Long oldId = ConvertLib.toLong(ConvertLib.toLong(filterCriteriaDto.getValue()));
						if (idIdMap == null) {
							CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDLOOKUPCODE);
							if (oldIdMap != null) {
								String code = oldIdMap.get(oldId);
								if (!StringLib.isEmpty(code)) {
									msg.setInfo_desc(msg.getInfo_desc() + "(" + code + ")");
								}
							}
							return msg;
						}
						Long newId = idIdMap.get(oldId);
						if (newId == null || newId == 0) {
							CheckMsg msg = CheckMsgLib.createMsg(CawError.FILTERGROUP_CANNOTFINDLOOKUPCODE);
							if (oldIdMap != null) {
								String code = oldIdMap.get(oldId);
								if (!StringLib.isEmpty(code)) {
									msg.setInfo_desc(msg.getInfo_desc() + "(" + code + ")");
								}
							}
							return msg;
						}
						filterCriteriaDto.setValue(ConvertLib.toString(newId));
					}
				}
			} else if (criteria instanceof FilterGroupDto) {
				FilterGroupDto filterGroupDto = (FilterGroupDto) criteria;
				CheckMsg msg = handlerFilterGroupLookupString(filterGroupDto, stSearchIdIdMap, stSearchIdCodeMap, filterDataMainName);
				if (msg != null) {
					return msg;
				}
			}
		}
		return null;
	}

	/**
	 * Appends a lookup dto for each positive id in the comma list, skipping dtos the list already
	 * contains by equals. A null list is replaced by a new one; otherwise the given list is
	 * changed and returned. ids must not be null.
	 */
	public static List<StLookupDto> getDtoListByIdString(List<StLookupDto> dtoList, String searchType, String ids) {
		if (dtoList == null) {
			dtoList = new ArrayList<>();
		}
		List<Long> idList = getIdList(ids);
		for (long id : idList) {
			if (id <= 0) {
				continue;
			}
			StLookupDto stLookupDto = StLookupLib.getDto(searchType, id);
			if (!dtoList.contains(stLookupDto)) {
				dtoList.add(stLookupDto);
			}
		}
		return dtoList;
	}

	/**
	 * Parses a comma list of ids, keeping positive values once each in first-seen order. Example:
	 * "3, 5,3,-1" gives [3, 5]. ids must not be null. Each part is trimmed and must parse as a
	 * long; an empty part in the middle, as in "1,,2", makes parseLong throw
	 * NumberFormatException.
	 */
	public static List<Long> getIdList(String ids) {
		List<Long> idList = ListLib.newList();
		if (!ids.isEmpty()) {
			String[] idStrs = ids.split(",");
			if (idStrs != null && idStrs.length > 0) {
				for (int i = 0; i < idStrs.length; i++) {
					long id = Long.parseLong(idStrs[i].trim());
					if (id <= 0) {
						continue;
					}
					if (!idList.contains(id)) {
						idList.add(id);
					}
				}
			}
		}
		return idList;
	}
}
