/*
 * Narrows attribute-value lookups on a module view so that only values consistent with the
 * attribute values already chosen on the main record are offered. controllerInitialized stores the
 * controller, and this must happen before any lookup because the main record is read through it.
 * lookupParameter recognises attribute lookups by their type string and passes the type id and a
 * component suffix to appendAttributeValueCond. That method reads the parent and child
 * dependencies of the type, queries the allowed value ids and appends filter conditions to the
 * lookup's condition list. The other view callbacks do nothing, and validateValue accepts every
 * value.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.AttLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.ArrayList;
import java.util.List;

public class AttributeTemplateListener implements ModuleViewListener {

    /**
     * Set in controllerInitialized; until then getEntity and getMainData return null.
     */
    ModuleController controller;
    Module module;

    @Override
    public void controllerInitialized(ViewController rootController) {
        // The cast requires the root controller of this view to be a ModuleController, otherwise
        // initialization fails with a ClassCastException.
        controller = (ModuleController) rootController;
        module = CawGlobal.getModule(controller.getModule());
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();
        String compId = event.getComponentId();
        // Only lookup types made of this prefix and an attribute type id are filtered; for example
        // "core_attValue_attType_15" gives attTypeId 15, and any other lookup type leaves the
        // conditions untouched.
        String prefix = "core_attValue_attType_";
        if (lookupType.startsWith(prefix)) {
            long attTypeId = ConvertLib
                .toLong(lookupType.substring(prefix.length()));
            // The last character of the component id is appended to each attribute field name, so
            // dependencies are read from the main-record field paired with this component; for
            // component id "attValue2" the suffix is "2".
            String suffix = compId.substring(compId.length() - 1);
            appendAttributeValueCond(attTypeId, suffix, appendConds);
        }
    }

    /**
     * Only appends to appendConds and never removes anything, so conditions the caller already
     * placed in the list are kept.
     */
    public void appendAttributeValueCond(long attTypeId, String suffix,
                                         List<FormatCond> appendConds) {
        AttLocal attEJB = MacEJBLib.getAttributeEJB();
        // Element 0 describes the parent attribute type and element 1 the child types.
        List<SqlTable> results = attEJB.getAttTypeList(attTypeId);
        if (results != null && results.size() > 0) {
            //当前主数据结构的属性
            SqlTable superTable = results.get(0);
            //子结构的属性
            SqlTable subTable = results.get(1);
            //获取查询后台对象
            MacSearchLocal search = MacEJBLib.getMacSearchEJB();

            // depCount counts dependencies whose main-record field holds a non-zero id, and
            // baseCondCount marks where the added conditions start, so the check after both blocks
            // can tell no dependency apart from a dependency with no matching values.
            int depCount = 0;
            int baseCondCount = appendConds.size();

            if (superTable != null && superTable.size() > 0) {
                // Only the first row is read; an empty code means there is no parent type and this
                // block is skipped.
                String supAttTypeCode = superTable.getString(1, "supAttTypeCode");
                if (!StringLib.isEmpty(supAttTypeCode)) {
                    String supField = MacUtil.getUDFAttFieldName(supAttTypeCode) + suffix;
                    //获取当前的主表的数据
                    SqlTable mainTable = getMainData();
                    //根据上级自定义属性获取依赖
                    if (mainTable.isFieldExist(supField)
                            && mainTable.getLong(1, supField) != 0) {
                        depCount++;
                        long supId = mainTable.getLong(1, supField);
                        List<FormatCond> subAppendConds = new ArrayList<>();
                        // Selects the link records under the chosen parent value that point to
                        // this attribute type; their subAttValueId values are the ids this lookup
                        // may show.
                        subAppendConds.add(MacUtil
                                .simpleCond("attValueSub.hId.tableAttValue.id", "=", supId + ""));
                        subAppendConds.add(MacUtil
                                .simpleCond("attValueSub.subAttTypeId", "=", attTypeId + ""));

                        //进行弹出框查询
                        SqlTable filterSubAttResult = search.searchData(0l,
                                "attValueSub", null, subAppendConds);
                        if (filterSubAttResult != null && filterSubAttResult.size() > 0) {
                            String valueList = "";
                            // Builds a comma list with the separator placed before every id except
                            // the first; rows with subAttValueId 7 and 9 give "7,9" and the
                            // condition id in 7,9.
                            for (int rec : filterSubAttResult) {
                                if (!StringLib.isEmpty(valueList)) {
                                    valueList = valueList + ",";
                                }
                                valueList = valueList
                                        + filterSubAttResult.getLong(rec, "subAttValueId");
                            }
                            if (!StringLib.isEmpty(valueList)) {
                                appendConds.add(MacUtil.simpleCond("id", "in", valueList + ""));
                            }
                        }
                    }
                }
            }

            //判断下级的属性依赖
            if (subTable != null && subTable.size() > 0) {
                // Each child type is checked on its own, and every child field set on the main
                // record appends its own id in condition, so two set child fields append two id
                // lists.
                for (int rec : subTable) {
                    String subAttTypeCode = subTable.getString(rec, "subAttTypeCode");
                    if (!StringLib.isEmpty(subAttTypeCode)) {
                        String subField = MacUtil.getUDFAttFieldName(subAttTypeCode) + suffix;
                        //获取当前的主表的数据
                        SqlTable mainTable = getMainData();
                        //根据下级自定义属性获取依赖
                        if (mainTable.isFieldExist(subField)
                                && mainTable.getLong(1, subField) != 0) {
                            depCount++;
                            long subId = mainTable.getLong(1, subField);
                            List<FormatCond> subAppendConds = new ArrayList<>();
                            // Follows the link in the other direction: values of this attribute
                            // type that are linked to the chosen child value, collecting their own
                            // id.
                            subAppendConds.add(MacUtil
                                    .simpleCond("coreSearchAttValue.id.attValueSub.subAttValueId", "=", subId + ""));
                            subAppendConds.add(MacUtil
                                    .simpleCond("attTypeId", "=", attTypeId + ""));

                            //进行弹出框查询
                            SqlTable filterSubAttResult = search.searchData(0l,
                                    "coreSearchAttValue", null, subAppendConds);
                            if (filterSubAttResult != null && filterSubAttResult.size() > 0) {
                                String valueList = "";
                                for (int rec2 : filterSubAttResult) {
                                    if (!StringLib.isEmpty(valueList)) {
                                        valueList = valueList + ",";
                                    }
                                    valueList = valueList
                                            + filterSubAttResult.getLong(rec2, "id");
                                }
                                if (!StringLib.isEmpty(valueList)) {
                                    appendConds.add(MacUtil.simpleCond("id", "in", valueList + ""));
                                }
                            }
                        }
                    }
                }
            }

            // A dependency exists but no allowed ids were found, so an always-false condition
            // makes the lookup return nothing instead of every value; conditions the caller passed
            // in are not counted as allowed ids.
            if (appendConds.size() == baseCondCount && depCount > 0) {
                appendConds.add(MacUtil.simpleCond(" 1 = 2 "));
            }

        }
        // Runs even without dependency data, so a non-zero type id always restricts the lookup to
        // values of that type; an id of 0 adds no type filter.
        if (attTypeId != 0) {
            appendConds.add(MacUtil
                    .simpleCond("attTypeId", "=", attTypeId + ""));
        }
    }

    private SqlEntity getEntity() {
        if (controller != null) {
            return controller.getEntity();
        }
        return null;
    }

    private SqlTable getMainData() {
        // Returns null when controllerInitialized has not yet stored a controller.
        SqlEntity myEntity = this.getEntity();
        if (myEntity != null) {
            return myEntity.getMainData();
        }
        return null;
    }
}
