/*
 * Manages frozen periods per business entity. It builds a per-module settings grid from the
 * navigation menu tree, returns the active frozen types with each stored frozen date, saves one
 * frozen date, and returns the latest dates that apply to a menu's module. Reads go through the
 * injected search bean and direct SQL, and the one write goes through the injected table save
 * bean. saveDate and saveFrozenDate run every UpdateFrozenDate implementation before and after
 * updateFrozenDate, then rebuild the frozen-date cache for the business entity and raise a cluster
 * event carrying its id. getConfSetting sorts its lookup tables by module before the recursive
 * appendMenu runs, because appendMenu's seeks depend on that order.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.UpdateFrozenDate;
import com.zaldator.erp.core.share.interfaces.local.FrozenPeriodLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.restful.FrozenPeriodRestful;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Frozen Period EJB
 *
 */
@Stateless(name = "ce01_core/FrozenPeriodEJB")
@Local({FrozenPeriodLocal.class, FrozenPeriodRestful.class})
public class FrozenPeriodEJB implements FrozenPeriodLocal, FrozenPeriodRestful {

    // Lookup bean used for every condition-based table read here.
    @EJB
    protected MacSearchLocal search;

    @EJB
    protected SqlTableCurdEAO stEAO;

    // Answers the settings grid. Its columns are moduleGroupMess, moduleMess and module, then one
    // frozenType_<id> column for each non-expired frozen type in search order, then modifyDate,
    // modifyUid and dateList. Its rows come from walking the navigation menu from its root.
    @Override
    public Response getConfSetting(long beId) {
        FormatCond cond = new FormatCond();
        cond.setCondString("expired = 0");
        List<FormatCond> condList = new ArrayList<>();
        condList.add(cond);
        SqlTable frozenType = search.searchData(0L, "frozenType", null, condList);

        ITableStaticIndex frozenStaticIndex = null;
        // The entity's mainfrozentype rows only decide, in appendMenu, whether stored settings or
        // cached module defaults fill each row.
        SqlTable main = search.searchDataByCond("mainfrozentype", " beId = " + beId);
        SqlTable data = search.searchDataByCond("frozensetting", " beId = " + beId);
        // Each module, modifyDate and modifyUid combination gives one row whose dateList joins
        // tableName.columnName pairs with ';', so two fields of one module saved together become
        // "t1.c1;t2.c2".
        String Sql = "select module, modifyDate, modifyUid, group_concat(CONCAT(tableName , '.' , columnName) separator ';') as dateList  from frozenfieldsetting where beId="
                + beId + " group by module, modifyDate, modifyUid";
        SqlTable subdata = CawDs.getSqlResult(new MacQuery(Sql));
        SqlTable result = new SqlTable();
        result.addField(new SqlTableField("moduleGroupMess", String.class));
        result.addField(new SqlTableField("moduleMess", String.class));
        result.addField(new SqlTableField("module", String.class));

        if (frozenType != null && frozenType.size() > 0) {
            // Rows are 1-based, so frozen types with ids 3 and 7 add columns frozenType_3 and
            // frozenType_7.
            for (int rec = 1; rec <= frozenType.size(); rec++) {
                result.addField(new SqlTableField("frozenType_" + frozenType.getLong(rec, "id"), Boolean.class));
            }
            // Indexes frozen-type rows by id so appendMenu can map a frozenTypeId to its row;
            // action is called here, before appendMenu seeks in the index.
            frozenStaticIndex = new TableStaticIndexAdapter(frozenType) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            frozenStaticIndex.action();
        }
        result.addField(new SqlTableField("modifyDate", Date.class));
        result.addField(new SqlTableField("modifyUid", Long.class));
        result.addField(new SqlTableField("dateList", String.class));

        // Sorting by module keeps each module's rows adjacent, which the seek-then-scan loop in
        // appendMenu relies on.
        if (data != null) {
            MacSqlTableLib.changeOrder(data, "module");
        }
        if (subdata != null) {
            MacSqlTableLib.changeOrder(subdata, new String[] {"module", "itemNo"});
        }

        MenuItemConfig menu = CawGlobal.getNavMenu("root");
        // Starts the walk at level 0 with an empty group name; the level-1 menus supply the group
        // names.
        appendMenu(beId, menu, result, main, data, subdata, frozenStaticIndex, frozenType, 0, "");
        return CheckMsgLib.getSqlTableRespBuilder(result).build();
    }

    // Depth-first walk that adds at most one row per menu item carrying a module, in menu order,
    // then recurses into the children with level + 1 and the current group name.
    private void appendMenu(long beId, MenuItemConfig menu, SqlTable result, SqlTable mainData, SqlTable initData, SqlTable subdata, ITableStaticIndex frozenStaticIndex, SqlTable frozenType, int level, String pName) {
        if (menu == null) {
            return;
        }
        // Each level-1 menu's message code becomes moduleGroupMess for itself and every
        // descendant; deeper levels pass it on unchanged.
        if (level == 1) {
            pName = menu.getMessCode();
        }
        String moduleName = menu.getModule();
        if(!StringLib.isEmpty(moduleName)) {
            boolean skipModule = false;
            Module module = CawGlobal.getModule(moduleName);
            // Only the modules of the program's applications (ce01_...) are listed. For a non-zero
            // business entity, modules that do not use both business entities and approval are also dropped.
            if(module != null && MacUtil.matchAppDependence(moduleName, "ce01_")){
                if(beId != 0) {
                    if(!module.isUseBe() || !module.isUseApv()){
                        skipModule = true;
                    }
                }
            }else{
                skipModule = true;
            }

            // A cached lockDate setting with skipChk true hides the module; the same setting
            // supplies the defaults below when the entity has no main frozen-type rows.
            JSONObject moduleSetting = (JSONObject) CawCache.getObject("erp_lockDate" , moduleName);
            if(moduleSetting != null && moduleSetting.getBooleanValue("skipChk")){
                skipModule = true;
            }
            if(! skipModule) {
                result.addRow();
                result.setString(result.size(), "moduleMess", menu.getMessCode());
                result.setString(result.size(), "moduleGroupMess", pName);
                result.setString(result.size(), "module", moduleName);
                // These defaults of empty time and user 0 stay unless a field-setting row for the
                // module is found.
                result.setValue(result.size(), "modifyDate", DateLib.getEmptyTime());
                result.setValue(result.size(), "modifyUid", 0L);
                // When the entity has main frozen-type rows, flags and dates come from the stored
                // tables; when it has none, they come from the cached module setting.
                if (mainData.size() > 0) {
                    // seek gives the first row of the module-sorted frozensetting whose module
                    // equals this row's module, or a value not above 0 when there is none; the
                    // loop then reads the following rows while the module stays the same.
                    int rowIndex = MacSqlTableLib.seek(initData, new String[] {"module"}, result, result.size());
                    if (rowIndex > 0) {
                        for (int rec = rowIndex; rec <= initData.size() && initData.getString(rec, "module").equals(moduleName); rec++) {
                            // A frozenTypeId whose type is expired or absent is not in the index,
                            // so its seek gives no positive row and no flag is set.
                            int index = frozenStaticIndex == null ? 0 : frozenStaticIndex.seek(initData.getValueStr(rec, "frozenTypeId"));
                            if (index > 0) {
                                result.setValue(result.size(), "frozenType_" + frozenType.getLong(index, "id"), 1);
                            }
                        }
                    }

                    // Only the first grouped field-setting row for the module is used, and its
                    // modifyDate, modifyUid and dateList fill the row.
                    rowIndex = MacSqlTableLib.seek(subdata, new String[] {"module"}, result, result.size());
                    if (rowIndex > 0) {
                        result.setValue(result.size(), "modifyDate", subdata.getValue(rowIndex, "modifyDate"));
                        result.setValue(result.size(), "modifyUid", subdata.getValue(rowIndex, "modifyUid"));
                        result.setValue(result.size(), "dateList", subdata.getValue(rowIndex, "dateList"));
                    }
                } else {
                    if (moduleSetting != null) {
                        // chkDate holds frozen-type codes separated by ';', and each code that
                        // equals a listed type's code ticks that type's column.
                        String[] chkDate = moduleSetting.getString("chkDate").split(";");
                        for (String key: chkDate) {
                            for (int rec = 1; rec <= frozenType.size(); rec++) {
                                if (key.equals(frozenType.getString(rec, "code")) && result.isFieldExist("frozenType_" + frozenType.getLong(rec, "id"))) {
                                    result.setValue(result.size(), "frozenType_" + frozenType.getLong(rec, "id"), 1);
                                }
                            }
                        }

                        String dateList = "";
                        // Each entry whose key contains "^v^" and holds an object adds
                        // tableName.columnName, so entries for t1.c1 and t2.c2 build
                        // "t1.c1;t2.c2;", and the trailing ';' is cut below.
                        for (String key: moduleSetting.keySet()) {
                            if (key.contains("^v^") && moduleSetting.get(key) instanceof JSONObject) {
                                dateList += ((JSONObject)moduleSetting.get(key)).getString("tableName") + "." + ((JSONObject)moduleSetting.get(key)).getString("columnName") + ";";
                            }
                        }
                        if (dateList.length() > 0) {
                            dateList = dateList.substring(0, dateList.length() - 1);
                        }
                        result.setValue(result.size(), "dateList", dateList);
                    }
                }
            }
        }
        if (menu.getChildren() != null) {
            for (MenuItemConfig subMenu : menu.getChildren()) {
                appendMenu(beId, subMenu, result, mainData, initData, subdata, frozenStaticIndex, frozenType, level + 1, pName);
            }
        }
    }

    @Override
    public Response getDateSetting(long beId) {
        // Frozen types come from the cache entry under key 0; when that entry is absent, the first
        // table in the answer is null.
        SqlTable cacheFrozenType = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
        SqlTable frozenType = null;

        if (cacheFrozenType != null) {
            frozenType = cacheFrozenType.genEmptyTable();
            // Appends only the cached rows whose expired flag is false into an empty table with
            // the same fields.
            ITableAppend footerAppend = new TableAppendAuto(frozenType, cacheFrozenType) {
                @Override
                public boolean condition() {
                    return !cacheFrozenType.getBoolean(incRow, "expired");
                }
            };
            footerAppend.action();
        }
        // The left outer join keeps frozen dates whose modifying user has no user row, and
        // modifyUserName is then ''.
        String SQL = " select a.*, ifnull(b.desc, '') as modifyUserName from frozendate a left outer join user b on a.modifyUid = b.id where a.beId = " + beId;
        SqlTable frozenDate = CawDs.getSqlResult(new MacQuery(SQL));

        List<SqlTable> result = new ArrayList<>();
        result.add(frozenType);
        result.add(frozenDate);
        // The answer is a JSON array of two tables: the active frozen types, then the entity's
        // frozen dates.
        return Response.ok(MacJSONUtil.objectToJson(result)).build();
    }

    @Override
    public SqlTable saveFrozenDate(long beId, long frozenTypeId, Date frozenDate) {
        SqlTable retTable = new SqlTable();
        retTable.addField(new SqlTableField("status", String.class));
        retTable.addField(new SqlTableField("message", String.class));

        List<UpdateFrozenDate> interfacesList = MacUtil.getAllImplClassInstance(UpdateFrozenDate.class.getName(), UpdateFrozenDate.class);
        boolean canUpdate = true;
        // The first implementation that answers a non-empty message code vetoes the save, and
        // later implementations are not asked.
        for(UpdateFrozenDate implClass: interfacesList) {
            String messCode = implClass.beforeUpdateFrozen(beId, frozenTypeId, frozenDate);
            if (StringLib.isEmpty(messCode)) {
                continue;
            }
            canUpdate = false;
            retTable.addRow();
            retTable.setValue(1, "status", implClass.getClass().getName());
            retTable.setValue(1, "message", CawGlobal.getMess(messCode));

            break;
        }
        if (canUpdate) {
            if (!updateFrozenDate(beId, frozenTypeId, frozenDate)) {
                retTable.addRow();
                retTable.setValue(1, "status", getClass().getName());
                retTable.setValue(1, "message", CawGlobal.getMess("ce01_core.updateFail"));
                return retTable;
            }

            // After-update hooks run only when the row was saved, in the same order as the before
            // hooks.
            for (UpdateFrozenDate implClass : interfacesList) {
                implClass.afterUpdateFrozen(beId, frozenTypeId, frozenDate);
            }
            // Rebuilds this node's frozen-date cache for the entity, then signals the other
            // cluster nodes with the entity id as text.
            ErpCacheLib.reInitForzenDate(beId);
            CawClusterLib.callClusterEvent(ErpClusterEvent.COREFROZENDATE, ConvertLib.toString(Long.valueOf(beId)));
        }

        return retTable;
    }

    @Override
    public Response saveDate(long beId, long frozenTypeId, String date) {
        // Parses the text date with DateLib and wraps saveFrozenDate's status table as the
        // response.
        Date frozenDate = DateLib.parseDate(date);
        return CheckMsgLib.getSqlTableRespBuilder(saveFrozenDate(beId, frozenTypeId, frozenDate)).build();
    }

    // Upserts the single frozendate row for the entity and frozen type. An empty search result
    // gets a new row keyed by both ids; otherwise row 1 is overwritten. Only the five listed
    // fields are written.
    private boolean updateFrozenDate(long beId, long frozenTypeId, Date frozenDate){
        SqlTable frozendate = search.searchDataByCond("frozendate", " beId = " + beId + " and frozenTypeId = " + frozenTypeId);
        if(frozendate.size() == 0){
            frozendate.addRow();
            frozendate.setValue(1, "beId", beId);
            frozendate.setValue(1, "frozenTypeId", frozenTypeId);
        }
        frozendate.setValue(1, "frozenDate", frozenDate);
        frozendate.setValue(1, "modifyDate", DateLib.getCurTime());
        frozendate.setValue(1,"modifyUid", CawContext.getUser().getUid());

        List<String> fields = ListLib.newList();
        fields.add("beId");
        fields.add("frozenTypeId");
        fields.add("frozenDate");
        fields.add("modifyDate");
        fields.add("modifyUid");

        StUpdateParam param = new StUpdateParam();
        param.setTableName("frozendate");
        param.setData(frozendate);
        param.setFields(fields);
        long ifSaved;
        try {
            ifSaved = stEAO.save(param);
            // An audit trail entry is written only when the save does not report a negative
            // result. A SQLException is logged and false is returned, so the save reports failure.
            if(ifSaved >= 0) {
                // The audit description is the frozen type's desc, but only when its lookup has a
                // non-empty code; otherwise it stays ''.
                StLookupDto dto = StLookupLib.getDto("frozenType", ConvertLib.toLong(frozenTypeId));
                String frozenCode = "";
                if(dto != null && !StringLib.isEmpty(dto.getCode())) {
                    frozenCode = dto.getDesc();
                }
                List<AuditTrailData> datas = new ArrayList<>();
                AuditTrailData data = new AuditTrailData();
                data.setCode("");
                data.setMenuCode("frozenPeriod");
                data.setExeTime(10L);
                data.setDesc(frozenCode);
                data.setModuleName("frozenType");
                data.setOperation("ce01_core.auditTrailFrozenPeriodUpdate");
                data.setOperationDesc("saveSuccess");
                datas.add(data);
                AuditTrailLib.addAuditTrail(datas);
            }
        } catch (SQLException e) {
            CawLog.logException(e);
            return false;
        }
        return true;
    }

    // Returns the entity's frozen dates for the frozen types set on the menu's module, newest
    // first. When the module is unknown or has no settings, the response is built from a null
    // table.
    @Override
    public Response getLatestFrozenPeriod(long beId, String menuCode){
        SqlTable frozenDateTable = null;
        SqlTable frozenSetting = null;
        String moduleName = MacUtil.getModuleName(menuCode);
        if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
            frozenSetting = search.searchDataByCond("frozensetting", " beId = " + beId + " AND module = \"" + moduleName + "\"");
        }
        if(frozenSetting != null && frozenSetting.size() > 0) {
            String frozenTypeIdList = "";
            // Joins the setting's frozenTypeIds with commas, so ids 3 and 7 give "3,7" for the IN
            // list.
            for(int i = 1; i <= frozenSetting.size(); i++) {
                if(frozenTypeIdList.length() > 0) {
                    frozenTypeIdList += ",";
                }
                frozenTypeIdList += frozenSetting.getValueStr(i, "frozenTypeId");
            }
            frozenDateTable =  search.searchDataByCond("frozendate", " beId = " + beId + " AND frozenTypeID IN (" + frozenTypeIdList + ") ORDER BY frozenDate DESC");
        }
        return CheckMsgLib.getSqlTableRespBuilder(frozenDateTable).build();
    }

}
