/*
 * Runs as a set of before-save checks on entities whose module carries an attribute-set setting,
 * each taking the SeSaveParam and returning either a CheckMsg or null. Together they report
 * required attribute fields left empty, zero out lookup attributes that fall outside the chosen
 * set, and check that the chosen set belongs to the module. They also check parent and sub value
 * links between attributes, and that every referenced attribute value id exists in attvalue. One
 * check rebuilds the record's white and black access sub-tables from the access lists of the
 * chosen attribute values, changing the entity in place. Another queues serial-number UPDATE
 * statements in the param's after-save SQL list.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, so nothing is shared between checks or calls; each method reads everything from
 * the SeSaveParam it is given.
 */
public class UdfAttributeChecker {

    /**
     * Searches the required footer rows of the entity's attribute set and tests each matching
     * field for emptiness according to its column type. All empty fields go into one message with
     * one locator each. It returns null when the module has no allowAttSet key, when no set is
     * chosen, or when every required field is filled.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkComplusory(SeSaveParam param) {
        CheckMsg msg = null;
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        // Only the presence of the key is tested, not its value, so a key set to false still
        // enables this check.
        if (module == null || !module.getParam().containsKey("allowAttSet")) {
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        // Row 1 of the main data holds the record being saved; every table in this class is read
        // with 1-based rows.
        long attSetId = entity.getMainData().getLong(1, "udfATattSetId");
        long beId = entity.getMainData().getLong(1, "beId");

        // A set id of 0 means no attribute set is chosen, so nothing is required and null is
        // returned.
        if (attSetId != 0) {
            MacSearchLocal search = MacEJBLib.getMacSearchEJB();
            if (search == null) {
                // An unavailable search bean is reported as an error instead of silently passing
                // the save.
                msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
                msg.setInfo_desc("MacSearchLocal can not access");
                return msg;
            }

            List<FormatCond> appCond = new ArrayList<FormatCond>();
            appCond.add(MacUtil.simpleCond("id", "=", attSetId + ""));
            // The second condition narrows the footer rows to those flagged required, so each
            // result row is one required attribute type of this set.
            appCond.add(MacUtil.simpleCond("coreSearchAttSet.id.attSetFooter.required", "=", "1"));

            // This prefix is shared by the extra fields requested and by the three reads in the
            // loop; a change here must keep both sides in step.
            String attTypePath = "coreSearchAttSet.id.attSetFooter.attTypeId.attType.";
            List<String> extraFields = new ArrayList<String>();
            extraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId");
            extraFields.add(attTypePath + "code");
            extraFields.add(attTypePath + "desc");
            extraFields.add(attTypePath + "colType");

            SqlTable attTypes = search.searchData(beId, "coreSearchAttSet", extraFields, appCond);

            if (attTypes != null && attTypes.size() > 0) {
                for (int i = 1; i <= attTypes.size(); i++) {
                    String curAttTypeCode = attTypes.getString(i, attTypePath + "code");
                    String curAttTypeDesc = attTypes.getString(i, attTypePath + "desc");
                    String colType = attTypes.getString(i, attTypePath + "colType");
                    String fieldName = MacUtil.getUDFAttFieldName(curAttTypeCode);

                    boolean isEmpty = false;
                    switch (colType) {
                        case "string":
                        case "text":
                        case "image":
                            isEmpty = StringLib.isEmpty(entity.getMainData().getString(1, fieldName));
                            break;
                        case "lookup":
                            // A lookup field stores the id of a chosen value, so 0 means nothing
                            // is chosen.
                            isEmpty = entity.getMainData().getLong(1, fieldName) == 0;
                            break;
                        case "date":
                            isEmpty = DateLib.isEmptyDate((Date) entity.getMainData().getObject(1, fieldName));
                            break;
                        case "number":
                            // A stored value of 0 counts as empty, so a required number attribute
                            // cannot be saved as zero.
                            isEmpty = entity.getMainData().getValueNum(1, fieldName) == 0;
                            break;
                        // Boolean and unrecognised column types are never reported as empty.
                        case "boolean":
                        default:
                            break;
                    }
                    if (isEmpty) {
                        // The message is created for the first empty field only, so its
                        // description names that field; later empty fields only add locators. With
                        // attributes A and B both empty, the text names A and the message carries
                        // two locators.
                        if (msg == null) {
                            msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                            msg.setInfo_desc(CawGlobal.getMess("ce01_core.udfAttrRequired").replace("%fn%", curAttTypeDesc));
                        }
                        msg.addLocators(new MsgLocator(entity.getMainTableName(), fieldName));
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Runs only when the record has udfATupdateAccess and useAccess set, an attribute set is
     * chosen, and both this module and the attValue module have cached access control turned on.
     * Across every chosen value that uses access, it intersects the white user and white role
     * lists and unions the black user and black role lists. It then prunes and fills the record's
     * _white and _black tables to match. It returns null even after changing those tables; a
     * message comes back only when a bean is unavailable.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg autoUpdateAccess(SeSaveParam param) {
        CheckMsg msg = null;

        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);

        if (module == null || !module.getParam().containsKey("allowAttSet")) {
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        long attSetId = entity.getMainData().getLong(1, "udfATattSetId");
        long beId = entity.getMainData().getLong(1, "beId");
        boolean autoUpdate = entity.getMainData().getBoolean(1, "udfATupdateAccess");
        boolean useAccess = entity.getMainData().getBoolean(1, "useAccess");

        if (!autoUpdate || !useAccess || attSetId == 0) {
            return null;
        }

        // The cache is keyed by module name; a missing entry or disabled access means there is
        // nothing to sync, so null is returned without a message.
        AccessControl ac = (AccessControl) CawCache.getObject(AccessControl.CACHE_KEY, moduleName);
        boolean moduleUseAccess = false;
        boolean moduleUseWhiteUserList = false;
        boolean moduleUseWhiteRoleList = false;
        boolean moduleUseBlackUserList = false;
        boolean moduleUseBlackRoleList = false;
        if (ac == null) {
            return null;
        } else {
            moduleUseAccess = ac.isUseAccess();
            if (!moduleUseAccess) {
                return null;
            }
            moduleUseWhiteUserList = ac.isUseWhiteListUser();
            moduleUseWhiteRoleList = ac.isUseWhiteListRole();
            moduleUseBlackUserList = ac.isUseBlackListUser();
            moduleUseBlackRoleList = ac.isUseBlackListRole();
        }

        // The attValue settings decide which list kinds are gathered from each value, while the
        // module settings above decide which kinds are rewritten on the record. If attValue turns
        // a kind off while the module turns it on, the gathered list stays empty and the passes
        // below remove every non-zero id of that kind.
        AccessControl attValueAc = (AccessControl) CawCache.getObject(AccessControl.CACHE_KEY, "attValue");
        boolean attValueUseAccess = false;
        boolean attValueUseWhiteUserList = false;
        boolean attValueUseWhiteRoleList = false;
        boolean attValueUseBlackUserList = false;
        boolean attValueUseBlackRoleList = false;
        if (attValueAc == null) {
            return null;
        } else {
            attValueUseAccess = attValueAc.isUseAccess();
            if (!attValueUseAccess) {
                return null;
            }
            attValueUseWhiteUserList = attValueAc.isUseWhiteListUser();
            attValueUseWhiteRoleList = attValueAc.isUseWhiteListRole();
            attValueUseBlackUserList = attValueAc.isUseBlackListUser();
            attValueUseBlackRoleList = attValueAc.isUseBlackListRole();
        }

        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        if (search == null) {
            msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal is can not access");
            msg.setInfo_desc("MacSearchLocal is can not access");
            return msg;
        }

        SqlEntityEAOLocal entitySearch = MacCheckerUtil.getSqlEntityEAO();
        if (entitySearch == null) {
            msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SqlEntityEAOLocal is can not access");
            msg.setInfo_desc("SqlEntityEAOLocal is can not access");
            return msg;
        }

        List<FormatCond> appCond = new ArrayList<FormatCond>();
        // Unlike the required check, no required filter is applied, so every footer attribute type
        // of the set is considered.
        appCond.add(MacUtil.simpleCond("id", "=", attSetId + ""));

        List<String> extraFields = new ArrayList<String>();
        extraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId");
        extraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");

        SqlTable attTypes = search.searchData(beId, "coreSearchAttSet", extraFields, appCond);

        if (attTypes != null && attTypes.size() > 0) {
            // The white lists hold running intersections and the black lists running unions; the
            // contains tests below keep the black lists free of repeats.
            List<Long> allWhiteUser = new ArrayList<Long>();
            List<Long> allWhiteRole = new ArrayList<Long>();
            List<Long> allBlackUser = new ArrayList<Long>();
            List<Long> allBlackRole = new ArrayList<Long>();
            // These flags mark whether any value has supplied a non-empty whitelist yet; a value
            // with an empty whitelist neither seeds nor narrows the result.
            boolean whiteUserSeeded = false;
            boolean whiteRoleSeeded = false;
            for (int i = 1; i <= attTypes.size(); i++) {
                String curAttTypeCode = attTypes.getString(i, "coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");
                String fieldName = MacUtil.getUDFAttFieldName(curAttTypeCode);
                // An attribute left at 0 has no value to read access lists from and contributes
                // nothing.
                long attValueId = entity.getMainData().getLong(1, fieldName);
                if (attValueId != 0) {
                    Set<Long> curWhiteUser = new HashSet<Long>();
                    Set<Long> curWhiteRole = new HashSet<Long>();
                    SeReadParam readParam = new SeReadParam("attValue");
                    readParam.setEntityId(attValueId);
                    // The full attValue entity is loaded because its access lists live in its
                    // attvalue_white and attvalue_black sub-tables.
                    SqlEntity attValueEntity = entitySearch.loadEntity(readParam);

                    // A value that does not use access is treated the same as an unset attribute
                    // and adds no ids.
                    if (attValueEntity != null && attValueEntity.getMainData().getBoolean(1, "useAccess")) {

                        SqlTable attvalue_white = attValueEntity.getData("attvalue_white");
                        SqlTable attvalue_black = attValueEntity.getData("attvalue_black");

                        if (attvalue_white != null && attvalue_white.size() > 0) {
                            for (int whiteCounter = 1; whiteCounter <= attvalue_white.size(); whiteCounter++) {
                                // A white row may carry a user id, a role id or both; each
                                // non-zero id goes into its own set when attValue enables that
                                // list kind.
                                if (attValueUseWhiteUserList && attvalue_white.getLong(whiteCounter, "userId") != 0) {
                                    curWhiteUser.add(attvalue_white.getLong(whiteCounter, "userId"));
                                }
                                if (attValueUseWhiteRoleList && attvalue_white.getLong(whiteCounter, "roleId") != 0) {
                                    curWhiteRole.add(attvalue_white.getLong(whiteCounter, "roleId"));
                                }
                            }
                        }

                        if (attvalue_black != null && attvalue_black.size() > 0) {
                            for (int blackCounter = 1; blackCounter <= attvalue_black.size(); blackCounter++) {
                                long blackUserId = attvalue_black.getLong(blackCounter, "userId");
                                long blackRoleId = attvalue_black.getLong(blackCounter, "roleId");
                                // Black ids are unioned across all values, and the contains test
                                // keeps one entry per id.
                                if (attValueUseBlackUserList && blackUserId != 0 && !allBlackUser.contains(blackUserId)) {
                                    allBlackUser.add(blackUserId);
                                }

                                if (attValueUseBlackRoleList && blackRoleId != 0 && !allBlackRole.contains(blackRoleId)) {
                                    allBlackRole.add(blackRoleId);
                                }
                            }
                        }

                        if (whiteUserSeeded) {
                            if (curWhiteUser.size() > 0) {
                                allWhiteUser.retainAll(curWhiteUser);
                            }

                        } else {
                            // The first non-empty whitelist seeds the intersection. If a later
                            // value has a whitelist with no overlap, allWhiteUser becomes empty
                            // and stays empty. For example, {1,2} then {3} gives {}, and a
                            // further {4} still gives {}.
                            allWhiteUser.addAll(curWhiteUser);
                            whiteUserSeeded = curWhiteUser.size() > 0;
                        }

                        // Role intersection follows the same rule as users: {10,20}, then an empty
                        // list, then {20,30} gives {20}.
                        if (whiteRoleSeeded) {
                            if (curWhiteRole.size() > 0) {
                                allWhiteRole.retainAll(curWhiteRole);
                            }
                        } else {
                            allWhiteRole.addAll(curWhiteRole);
                            whiteRoleSeeded = curWhiteRole.size() > 0;
                        }

                    }
                }
            }

            // The sub-tables are named after the main table plus a suffix; if the entity lacks
            // one, every pass over it is skipped.
            SqlTable whiteData = entity.getData(entity.getMainTableName() + "_white");
            SqlTable blackData = entity.getData(entity.getMainTableName() + "_black");

            // The condition matches rows whose non-zero userId is not in the computed
            // intersection; role-only rows with userId 0 are left alone. With allWhiteUser {5},
            // rows holding userId 5, 7 and 0 give a match only for 7.
            if (whiteData != null && moduleUseWhiteUserList) {
                ITableDelete whiteDelete = new TableDeleteAdapter(whiteData) {
                    @Override
                    public boolean condition() {
                        return (whiteData.getLong(srcRow, "userId") != 0) && !allWhiteUser.contains(whiteData.getLong(srcRow, "userId"));
                    }
                };
                whiteDelete.action();
            }

            // The same rule applied to roles; a row carrying both ids can be matched by either
            // this pass or the user pass.
            if (whiteData != null && moduleUseWhiteRoleList) {
                ITableDelete whiteDelete = new TableDeleteAdapter(whiteData) {
                    @Override
                    public boolean condition() {
                        return (whiteData.getLong(srcRow, "roleId") != 0) && !allWhiteRole.contains(whiteData.getLong(srcRow, "roleId"));
                    }
                };
                whiteDelete.action();
            }

            // Black rows are matched against the union, so only ids that no chosen value
            // blacklists are matched.
            if (blackData != null && moduleUseBlackUserList) {
                ITableDelete blackDelete = new TableDeleteAdapter(blackData) {
                    @Override
                    public boolean condition() {
                        return (blackData.getLong(srcRow, "userId") != 0) && !allBlackUser.contains(blackData.getLong(srcRow, "userId"));
                    }
                };
                blackDelete.action();
            }

            if (blackData != null && moduleUseBlackRoleList) {
                ITableDelete blackDelete = new TableDeleteAdapter(blackData) {
                    @Override
                    public boolean condition() {
                        return (blackData.getLong(srcRow, "roleId") != 0) && !allBlackRole.contains(blackData.getLong(srcRow, "roleId"));
                    }
                };
                blackDelete.action();
            }

            // The add passes run after the delete passes, so each index is built on the already
            // pruned table.
            if (whiteData != null) {
                if (moduleUseWhiteUserList) {
                    // The index key is the userId as text, and seek is called with id + "", so
                    // both sides must use the same string form; a negative result means the id has
                    // no row yet.
                    ITableStaticIndex whiteDataUserStaticIndex = new TableStaticIndexAdapter(whiteData) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "userId");
                        }
                    };
                    whiteDataUserStaticIndex.action();

                    // The index is built once before the loop, so rows appended inside it are not
                    // indexed; this holds because allWhiteUser has no repeats, being seeded from a
                    // set and only narrowed by retainAll.
                    for (int i = 0; i < allWhiteUser.size(); i++) {
                        int rowIndex = whiteDataUserStaticIndex.seek((allWhiteUser.get(i) + ""));
                        if (rowIndex < 0) {
                            // The new row is the last one, so setValue on row size() fills it;
                            // only userId is set on it.
                            whiteData.addRow();
                            whiteData.setValue(whiteData.size(), "userId", allWhiteUser.get(i));
                        }
                    }
                }

                if (moduleUseWhiteRoleList) {
                    ITableStaticIndex whiteDataRoleStaticIndex = new TableStaticIndexAdapter(whiteData) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "roleId");
                        }
                    };
                    whiteDataRoleStaticIndex.action();

                    for (int i = 0; i < allWhiteRole.size(); i++) {
                        int rowIndex = whiteDataRoleStaticIndex.seek((allWhiteRole.get(i) + ""));
                        if (rowIndex < 0) {
                            // Role rows are added separately from user rows, so a user and a role
                            // never share one new row.
                            whiteData.addRow();
                            whiteData.setValue(whiteData.size(), "roleId", allWhiteRole.get(i));
                        }
                    }
                }
            }

            if (blackData != null) {
                if (moduleUseBlackUserList) {
                    ITableStaticIndex blackDataUserStaticIndex = new TableStaticIndexAdapter(blackData) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "userId");
                        }
                    };
                    blackDataUserStaticIndex.action();

                    // allBlackUser is repeat-free thanks to the contains test above, so each
                    // missing black user is appended once.
                    for (int i = 0; i < allBlackUser.size(); i++) {
                        int rowIndex = blackDataUserStaticIndex.seek((allBlackUser.get(i) + ""));
                        if (rowIndex < 0) {
                            blackData.addRow();
                            blackData.setValue(blackData.size(), "userId", allBlackUser.get(i));
                        }
                    }
                }

                if (moduleUseBlackRoleList) {
                    ITableStaticIndex blackDataRoleStaticIndex = new TableStaticIndexAdapter(blackData) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "roleId");
                        }
                    };
                    blackDataRoleStaticIndex.action();

                    for (int i = 0; i < allBlackRole.size(); i++) {
                        int rowIndex = blackDataRoleStaticIndex.seek((allBlackRole.get(i) + ""));
                        if (rowIndex < 0) {
                            blackData.addRow();
                            blackData.setValue(blackData.size(), "roleId", allBlackRole.get(i));
                        }
                    }
                }
            }

        }
        // The work is done in place on the entity's sub-tables, so the check returns no message.
        return null;
    }

    /**
     * Reads updateRuleNextSerialNo from the JSON param as pairs of id and serial number joined by
     * a dash, with pairs separated by semicolons. For "12-305;13-8" it queues two statements in
     * getSqlAfter without running them here. It does not depend on the module's attribute-set
     * setting and always returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg updateNextSerialNo(SeSaveParam param) {
        if (param.getJsonParam().containsKey("updateRuleNextSerialNo")) {
            String nextSerialNo = ConvertLib.toString(param.getJsonParam().get("updateRuleNextSerialNo"));
            // An entry without exactly one dash, or with non-digit text such as "12-abc" or "5",
            // fails the test below and is skipped.
            String[] arrNsn = nextSerialNo.split(";");

            for (String nsn : arrNsn) {
                String[] arrTemp = nsn.split("-");
                // only numeric id / serial number pairs are written into the statement
                if (arrTemp.length == 2 && arrTemp[0].trim().matches("\\d+") && arrTemp[1].trim().matches("\\d+")) {
                    // The part before the dash is the row id and the part after is the new value,
                    // so "12-305" sets nextSerialNo to 305 where id is 12.
                    param.getSqlAfter().add("UPDATE attsetfieldgen SET nextSerialNo= " + arrTemp[1] + " WHERE id = " + arrTemp[0]);
                }
            }

        }

        return null;
    }

    /**
     * Checks that a chosen set id belongs to this module, then zeroes lookup attributes not in the
     * set. It then checks each attribute that has a parent type in the set: its value must be a
     * sub value of the chosen parent value. Failures are collected in one message whose JSON lists
     * each failing field.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkValidAttSetTypeValue(SeSaveParam param) {
        CheckMsg msg = null;

        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);

        if (module == null || !module.getParam().containsKey("allowAttSet")) {
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }

        long attSetId = entity.getMainData().getLong(1, "udfATattSetId");
        long beId = entity.getMainData().getLong(1, "beId");

        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        // A positive set id must match an attSet row for this module; otherwise the save fails at
        // once with a locator on udfATattSetId.
        if (attSetId > 0) {
            List<FormatCond> appendConds = new ArrayList<FormatCond>();
            appendConds.add(MacUtil.simpleCond("id", "=", attSetId + ""));
            appendConds.add(MacUtil.simpleCond("appModule", "=", moduleName));
            SqlTable attValueSqlTable = search.searchData(beId, "attSet", null, appendConds);
            if (attValueSqlTable == null || attValueSqlTable.size() <= 0) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("msg.dataTran.invaildLookup"));
                msg.setInfo_desc(CawGlobal.getMess("msg.dataTran.invaildLookup"));
                msg.addLocators(new MsgLocator(entity.getMainTableName(), "udfATattSetId"));
                return msg;
            }
        }

        SqlTable allAttTypeSqlTable = UdfAttributeUtil.getAttTypesByModule(moduleName);
        SqlTable avaAttTypeSqlTable = UdfAttributeUtil.getAttTypesByAttSetId(attSetId);
        // Both maps go from attribute type id to its 1-based row, so a type's row can be found
        // again by id later.
        Map<Long, Integer> allAttTypeIds = new HashMap<Long, Integer>();
        Map<Long, Integer> avaAttTypeIds = new HashMap<Long, Integer>();
        List<Long> attValueIds = new ArrayList<Long>();
        String strAttValueIds = "";
        if (avaAttTypeSqlTable != null && avaAttTypeSqlTable.size() > 0) {
            for (int i = 1; i <= avaAttTypeSqlTable.size(); i++) {
                long curId = avaAttTypeSqlTable.getLong(i, "attSetFooter.attTypeId.attType.id");
                // Rows whose type id is not positive are left out of the set map.
                if (curId > 0) {
                    avaAttTypeIds.put(curId, i);
                }
            }
        }
        if (allAttTypeSqlTable != null && allAttTypeSqlTable.size() > 0) {
            for (int i = 1; i <= allAttTypeSqlTable.size(); i++) {
                long curId = allAttTypeSqlTable.getLong(i, "id");
                allAttTypeIds.put(curId, i);
                String attTypeCode = allAttTypeSqlTable.getString(i, "code");
                String colType = allAttTypeSqlTable.getString(i, "colType");
                // Only lookup types are handled. Those outside the chosen set are zeroed on the
                // entity when the field exists, which clears values left over from another set.
                // Chosen values inside the set are joined into a comma list, so values 31 and 47
                // give "31,47".
                if (curId > 0 && "lookup".equals(colType)) {
                    if (!avaAttTypeIds.containsKey(curId)) {
                        if (entity != null && entity.getMainData() != null && entity.getMainData().isFieldExist(UdfAttributeUtil.getUDFAttFieldName(attTypeCode))) {
                            entity.getMainData().setValue(1, UdfAttributeUtil.getUDFAttFieldName(attTypeCode), 0);
                        }
                    } else {
                        long attValueId = entity.getMainData().getLong(1, UdfAttributeUtil.getUDFAttFieldName(attTypeCode));
                        if (attValueId > 0) {
                            attValueIds.add(attValueId);
                            strAttValueIds = strAttValueIds + (StringLib.isEmpty(strAttValueIds) ? "" : ",") + attValueId;
                        }
                    }
                }
            }
        }
        List<FormatCond> appendConds = new ArrayList<FormatCond>();
        appendConds.add(MacUtil.simpleCond("id", "in", strAttValueIds));
        List<String> extraFields = new ArrayList<String>();
        extraFields.add("attTypeId");
        extraFields.add("coreSearchAttValue.id.attValueSub.subAttValueId");
        // Each result row is one pair of value and sub value, so a value with several sub values
        // appears on several rows.
        SqlTable attValueSqlTable = search.searchData(beId, "coreSearchAttValue", extraFields, appendConds);
        // The map is keyed by the attribute type of each chosen value and lists its sub value ids;
        // value 31 of type 5 with subs 80 and 81 gives {5: [80, 81]}.
        Map<Long, List<Long>> attValueRelationship = new HashMap<Long, List<Long>>();
        if (attValueSqlTable != null && attValueSqlTable.size() > 0) {
            for (int i = 1; i <= attValueSqlTable.size(); i++) {
                long subAttValueId = attValueSqlTable.getLong(i, "coreSearchAttValue.id.attValueSub.subAttValueId");
                long attTypeId = attValueSqlTable.getLong(i, "attTypeId");
                List<Long> relation = new ArrayList<Long>();
                if (attValueRelationship.containsKey(attTypeId)) {
                    relation = attValueRelationship.get(attTypeId);
                }
                if (!relation.contains(subAttValueId)) {
                    relation.add(subAttValueId);
                }
                attValueRelationship.put(attTypeId, relation);
            }
        }

        // An attribute is checked only when it has a parent type that is also in the set and it
        // holds a value; with a parent type that has no chosen value, there is no map entry, so
        // the check fails.
        if (avaAttTypeSqlTable != null && avaAttTypeSqlTable.size() > 0) {
            JSONArray array = new JSONArray();
            DdTable ddTable = CawGlobal.getDDTable(entity.getMainTableName());
            String tableMess = ddTable.getMess();
            for (int i = 1; i <= avaAttTypeSqlTable.size(); i++) {
                String attTypeCode = avaAttTypeSqlTable.getString(i, "attSetFooter.attTypeId.attType.code");
                long supAttTypeId = avaAttTypeSqlTable.getLong(i, "attSetFooter.attTypeId.attType.supAttType");
                long attValueId = entity.getMainData().getLong(1, UdfAttributeUtil.getUDFAttFieldName(attTypeCode));
                if (supAttTypeId > 0 && attValueId > 0 && avaAttTypeIds.containsKey(supAttTypeId)) {
                    // With type 6 under parent type 5 and {5: [80, 81]}, a value of 82 fails while
                    // 80 passes.
                    boolean relationFail = false;
                    if (attValueRelationship.containsKey(supAttTypeId)) {
                        if (!attValueRelationship.get(supAttTypeId).contains(attValueId)) {
                            relationFail = true;
                        }
                    } else {
                        relationFail = true;
                    }

                    if (relationFail) {
                        if (msg == null) {
                            // One message collects every failure; each field with a data
                            // dictionary column adds a JSON object, and the array is stored on the
                            // message at the end.
                            msg = CheckMsgLib.createMsg(CoreError.ATT_VALUE_REL_ERROR, "");
                        }
                        DdColumn ddColumn = ddTable.getColumn().get(UdfAttributeUtil.getUDFAttFieldName(attTypeCode));
                        if (ddColumn != null) {
                            JSONObject obj = new JSONObject();
                            obj.put("tableMess", tableMess);
                            obj.put("fieldMess", ddColumn.getMess());
                            if (allAttTypeIds.containsKey(supAttTypeId)) {
                                // The parent's row is found through allAttTypeIds so its code
                                // gives the parent column, whose label becomes relMess.
                                String thisCode = allAttTypeSqlTable.getValueStr(allAttTypeIds.get(supAttTypeId), "code");
                                ddColumn = ddTable.getColumn().get(UdfAttributeUtil.getUDFAttFieldName(thisCode));
                                if (ddColumn != null) {
                                    obj.put("relMess", ddColumn.getMess());
                                }
                            }
                            array.add(obj);
                        }
                    }
                }
            }
            if (msg != null) {
                msg.setJsonStr(array.toJSONString());
            }
        }

        return msg;
    }

    /**
     * Collects the non-zero ids held by long UDF fields named with the udfAT prefix on the main
     * table, and looks them up in attvalue. Every field whose id has no attvalue row gets a
     * locator on one failing message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
    public CheckMsg validationAttrFK(SeSaveParam param) {
        CheckMsg msg = null;

        Module module = param.getModuleInfo();
        if (module == null || !module.getParam().containsKey("allowAttSet")) {
            return msg;
        }

        boolean allowAttSet = false;
        boolean attrTemp = false;
        // Because the method has already returned when the key is absent, the template test only
        // matters when allowAttSet is present but converts to false.
        if (module.getParam().containsKey("allowAttSet")) {
            allowAttSet = ConvertLib.toBoolean(module.getParam().get("allowAttSet"));
        }
        if (module.getParam().containsKey("template")) {
            attrTemp = "attribute".equals(module.getParam().get("template"));
        }

        if (!(allowAttSet || attrTemp)) {
            return msg;
        }

        SqlTable mainTable = param.getSqlEntity().getMainData();
        DdTable mdTable = CawGlobal.getDDTable(module.getMainTable());
        String ids = "";
        // Keyed by id: if two fields hold the same id, only the later field name is kept, so that
        // id gives one locator.
        Map<Long, String> fieldMap = new HashMap<>();
        for (DdColumn ddCol : mdTable.getColumn().values()) {
            if (!ddCol.isUdf()) {
                continue;
            }
            String fieldName = ddCol.getName();
            // long.class is the primitive long type, so only fields of that Java type are checked.
            if (!(fieldName.startsWith("udfAT") && long.class.equals(ddCol.getJavaType()))) {
                continue;
            }
            long curId = mainTable.getLong(1, fieldName);
            if (curId != 0) {
                if (!StringLib.isEmpty(ids)) {
                    ids += ",";
                }
                ids += curId;
                fieldMap.put(curId, fieldName);
            }
        }

        if (!StringLib.isEmpty(ids)) {
            StringBuilder sb = new StringBuilder();
            sb.append(" select id");
            sb.append(" from attvalue ");
            sb.append(" where id in (" + ids + ")");
            // ids is the comma-joined list built above, for example "31,47".
            SqlTable chkTable = CawDs.getResult(sb.toString());

            if (chkTable != null && chkTable.size() > 0) {
                for (Iterator<?> iterator = chkTable.iterator(); iterator.hasNext();) {
                    // The iterator yields row numbers, which are used to read each found id;
                    // removing it leaves only the ids that have no attvalue row.
                    int rec = (Integer) iterator.next();
                    long id = chkTable.getLong(rec, "id");
                    fieldMap.remove(id);
                }
            }
            // Each field still in the map holds an id that was not found, and each gets one
            // locator on the main table.
            if (fieldMap.size() > 0) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.attValueRelError"));
                for (String fieldName : fieldMap.values()) {
                    msg.addLocators(new MsgLocator(module.getMainTable(), fieldName));
                }
            }
        }

        return msg;
    }
}
