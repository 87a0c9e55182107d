package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ViewListener;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.io.Serializable;
import java.util.List;

/**
 * Hooks for a batch-generate source; the list defaults return null and validation returns null,
 * which the caller reads as no override or no message.
 */
public interface BatchGenSourceListener extends ViewListener, Serializable {

    /**
     * return a key field list
     * @param keyFieldList : submit key field list
     *
     * @return List<String>  key fields
     */
    default List<String> getKeyFieldList(List<String> keyFieldList) {
        return null;
    }

    /**
     * return a required field list
     * @param requiredList : default required field list
     *
     * @return List<String>  required fields
     */
    default List<String> getRequiredList(List<String> requiredList) {
        return null;
    }

    /**
     * is enabled in current module
     * @return boolean
     */
    default boolean isSourceEnabled() {
        return true;
    };

    /***
     * called before checking required fields
     * @param tempTable : the source data
     * @param requiredList : required field list
     */
    default void beforeCheckRequired(SqlTable tempTable, List<String> requiredList) {

    }

    default void beforeSeparateRecored(SqlTable tempTable) {

    }

    /***
     * validate the source data
     * @param tempTable : the source data
     */
    default CheckMsg validTableData (SqlTable tempTable) {
        return null;
    }

    /***
     * get source title message
     * @return string
     */
    String getMess();
    /***
     * get source title name
     * @return string
     */
    String getName();
    /***
     * get the search format class name
     *
     * @return string
     */
    String getStSearch();

    /***
     * search dialog is filter
     * @return boolean
     */
    boolean getFilter();

    /***
     * set search dialog is filter
     * @param filter boolean
     */
    void setFilter(boolean filter);

    /***
     * get the dialog show fields
     *
     * @return FilterFieldData
     */
    FilterFieldData getFilterFields();

    /***
     * set the dialog show fields
     *
     * @param filterFields dialog show fields
     */
    void setFilterFields(FilterFieldData filterFields);

    /***
     * get the dialog filter fields
     *
     * @return FilterGroupDto
     */
    FilterGroupDto getFilterData();

    /***
     * set the dialog filter data
     *
     * @param filterData filter data
     */
    void setFilterData(FilterGroupDto filterData);

    /**
     * return the source view controller
     *
     * @return ViewController
     */
    ViewController getViewController();

    /**
     * return business entity id from view controller
     *
     * @return beId
     */
    default long getBeId() {
        long beId = 0L;
        ViewController controller = getViewController();
        if (controller != null && controller instanceof FrameController) {
            beId = ((FrameController) getViewController()).getBeId();
        }
        return beId;
    }

    /**
     * return show fields table
     *
     * @return show table
     */
    default SqlTable getShowTable() {
        SqlTable showTable = null;
        ViewController controller = getViewController();
        if (controller != null) {
            showTable = (SqlTable) controller.getVariable("genShowTable");
        }
        return showTable;
    }

    /**
     * return batch generate target module
     *
     * @return target module
     */
    default String getBeanModule() {
        String moduleName = "";
        ViewController controller = getViewController();
        if (controller != null) {
            moduleName = ConvertLib.toString(
                    controller.getVariable("genModuleName"));
        }
        return moduleName;
    }

    /***
     * reset the dialog show field
     *
     * @return the field of closed field
     */
    default String resetSearchFields() {
        String closedField = "";
        FilterFieldData fieldInfo = new FilterFieldData();
        SearchFormatSrc formatData =
                StLookupLib.getFormatSrc(getStSearch());
        if (formatData != null) {
            List<SearchField> fields =
                    formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {
                for (SearchField field : fields) {
                    if (field.isFolder()) {
                        fieldInfo.addField(FilterField.createGroup(
                                field.getKey(), field.getParentKey(),
                                field.getMess()));
                    } else {
                        fieldInfo.addField(FilterField.createField(
                                field.getKey(), field.getParentKey(),
                                field.getMess(), field.getPattern()));
                    }
                    if (MacUtil.isIn(field.getKey(), new String[] {"completed",
                            "closed"})) {

                        closedField = field.getKey();
                    } else if (field.getKey().endsWith(".completed")) {

                        closedField = "completed";
                    } else if (field.getKey().endsWith(".closed")){

                        closedField = "closed";
                    }
                }
            }
        }
        setFilterFields(fieldInfo);
        return closedField;
    }

    /***
     * reset the dialog data
     */
    default void initSearchFields() {
        String closedField = resetSearchFields();
        FilterGroupDto filterGroupDto = new FilterGroupDto();
        // When a closed or completed field exists, the dialog starts filtered to records where it
        // is false.
        if (!StringLib.isEmpty(closedField)) {
            filterGroupDto.addCriteria(new FilterCriteriaDto(
                    closedField, Operators.getOperator("equal"),
                    "false"));
        }
        setFilterData(filterGroupDto);
    }
}
