/*
 * Backs a dialog for editing saved filter records of a single filter type. It lists the stored
 * filters in a combo and loads or creates a record when the user picks one. The filter condition
 * lives in the controller variable "filterData"; on save it is serialised to JSON in the
 * "condition" column, and on read or create it is parsed back. The preview tab turns the current
 * conditions into lookup results. OK closes the dialog and returns a ResourceFilter built from row
 * 1 and the current filter data, while BACK cancels.
 */
package com.zaldator.erp.component.bean;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.DialogModuleAction;
import com.zaldator.bean.view.module.DialogModuleBaseBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.component.resourceCalendar.entity.ResourceFilter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "calendarFilterBean")
@ViewScoped
public class CalendarFilterBean extends DialogModuleBaseBean {
    private static final long serialVersionUID = 1L;

    /**
     * Comes from the dialog parameter "filterType". It selects the combo's rows, the title, the
     * searchable fields and the preview lookup.
     */
    private String filterType = "";
    /**
     * The first entry is always "--" with value "0", standing for a new record. The other entries
     * carry a record id as a string, with the record's "desc" as the label.
     */
    private List<ComboOption> filterCombo = new ArrayList<>();
    /**
     * Is cleared whenever filter data is restored, so a preview from an earlier record never stays
     * visible.
     */
    private ArrayList<StLookupDto> previewList = new ArrayList<>();
    /**
     * String form of the id of the ResourceFilter passed in by the caller; "0" when there is none.
     */
    private String filterId = "0";

    @Override
    public void initialized() {
        setModule("coreCalendarFilter");

        String filterType = ConvertLib.toString(getController().getParams().get("filterType"));
        setFilterType(filterType);

        loadFilterCombo();
        initFilter();
    }

    @Override
    public void beforeAction(DialogModuleAction.DialogActionType action) {
        switch (action) {
            case save:
                getEntity().getMainData().setString(1, "filterType", getFilterType());
                saveFilterData();
                break;
            case create:
                setId(0);
                break;
        }
    }

    @Override
    public void afterAction(DialogModuleAction.DialogActionType action) {
        switch (action) {
            case save:
                updateCombo();
                WebUtil.setDisabled(true, "code");
                WebUtil.update("mainForm");
                break;
            case create:
                setId(0);
                // For a new record the condition column is usually empty, so this sets
                // "filterData" to null and clears the editor.
                restoreFilterData();
                loadFilterCombo();
                WebUtil.setDisabled(false, "code");
                WebUtil.update("mainForm");
                break;
            case read:
                restoreFilterData();
                disableCode();
                WebUtil.update("mainForm");
                break;
        }
    }

    private void updateCombo() {
        // Matches options by the record id as a string; for example, id 42 matches value "42". A
        // match is relabelled with the current "desc" and the method returns at once; otherwise a
        // new option is appended, so the combo reflects the save without a new query.
        String eId = String.valueOf(getId());

        boolean isExist = false;

        for (ComboOption opt : filterCombo) {
            String val = (String) opt.getValue();
            if (eId.equals(val)) {
                opt.setLabel(getEntity().getMainData().getString(1, "desc"));
                isExist = true;
                return;
            }
        }

        if (!isExist) {
            ComboOption option = new ComboOption();
            option.setValue(eId);
            option.setLabel(getEntity().getMainData().getString(1, "desc"));
            option.setType("option");
            filterCombo.add(option);
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent actionEvent) {
        String id = actionEvent.getComponent().getId();
        String action = actionEvent.getActionCommand();

        // Toolbar buttons are recognised by component id "curdToolbar". Every other branch is
        // chosen by the action command alone, whatever component sent it.
        if ("curdToolbar".equals(id)) {
            if ("save".equals(action)) {
                saveRecordAction();
            } else if ("create".equals(action)) {
                createRecordAction();
            } else if ("delete".equals(action)) {
                deleteRecordAction();
            }
        } else if ("tabAction".equals(action)) {
            String tabId = "";
            if (FacesUtil.getRequestParamMap().containsKey("tabId")) {
                tabId = ConvertLib.toString(FacesUtil.getRequestParamMap().get("tabId"));
            }

            // Only the preview tab triggers a lookup. Switching to other tabs does nothing here.
            if (tabId.equals("preview_tab")) {
                FilterGroupDto filterData = getFilterData();
                List<FormatCond> conds = new ArrayList<>();
                conds = getFilter2Conds(filterData);

                // Cleared before refilling so that repeated visits to the tab do not pile up
                // results.
                previewList.clear();
                Map<Long, StLookupDto> dtos = StLookupLib.getSearchDto(filterType, conds, 0L, null, true);
                previewList.addAll(dtos.values());
                WebUtil.update("preview_tab");
            }

        } else if ("BACK".equals(action)) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if ("OK".equals(action)) {
            // Uses the live "filterData" variable rather than the stored condition column, so
            // unsaved edits to the conditions are returned to the caller.
            ResourceFilter filter = new ResourceFilter();
            filter.setId(getEntity().getMainData().getLong(1, "id"));
            filter.setCode(getEntity().getMainData().getString(1, "code"));
            filter.setDesc(getEntity().getMainData().getString(1, "desc"));
            filter.setFilterGroupDto(getFilterData());

            getController().closeDialog(DialogObject.DialogStatus.OK, filter);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent valueChangeEvent) {
        super.valueChange(valueChangeEvent);

        if (valueChangeEvent.getComponent().getId().equals("filterCombo")) {
            long eId = 0;
            String val = (String) valueChangeEvent.getNewValue();
            eId = ConvertLib.toLong(val);
            setId(eId);
            if (eId > 0) {
                readRecordAction();
            } else if (getId() == 0) {
                createRecordAction();
            }
            WebUtil.update("mainView");

        }
    }

    /**
     * Reads the "condition" column of main row 1. An empty value gives null, otherwise the JSON is
     * parsed into a FilterGroupDto. The result is put into "filterData", and the preview and
     * condition components are refreshed.
     */
    private void restoreFilterData() {
        SqlEntity myEntity = getEntity();

        if (myEntity == null) {
            return;
        }

        String filterDataStr = myEntity.getMainData().getString(1, "condition");
        FilterGroupDto filterData = null;

        if (!StringLib.isEmpty(filterDataStr)) {
            filterData = JSON.parseObject(filterDataStr, FilterGroupDto.class);
        }

        getController().setVariable("filterData", filterData);
        previewList.clear();

        WebUtil.update("preview_tab");
        WebUtil.update("condition");
    }


    /**
     * Stores whatever getFilterData returns, so the column always mirrors the controller variable
     * at the moment of saving.
     */
    private void saveFilterData() {
        FilterGroupDto filterData = getFilterData();

        String filterDataStr = JSON.toJSONString(filterData);
        getEntity().getMainData().setString(1, "condition", filterDataStr);
    }


    /**
     * Locks code and enables the delete button only when row 1 has a non-empty code. The method
     * returns early when there is no entity or main data.
     */
    private void disableCode() {
        if (getEntity() == null || getEntity().getMainData() == null) {
            return;
        }

        if (!StringLib.isEmpty(getEntity().getMainData().getString(1, "code"))) {
            WebUtil.setDisabled(true, "code");
            WebUtil.setDisabled(false, "deleteBtn");
        }
    }

    protected void initFilter() {
        // Sets the dialog title from the search info message when the filter type is known. It
        // takes the caller's ResourceFilter from the "resouceFilter" parameter, or a blank one
        // when none is given.
        String filterType = getFilterType();
        if (!StringLib.isEmpty(filterType)) {
            StSearchInfo info = CawGlobal.getSearchInfo(filterType);
            if (info != null) {
                getController().setVariable("title", CawGlobal.getMess(info.getMess()));
            }
        }

        ResourceFilter resouceFilter = null;
        if (getController().getParams().get("resouceFilter") != null) {
            resouceFilter = (ResourceFilter) getController().getParams().get("resouceFilter");
        }

        if (resouceFilter == null) {
            resouceFilter = new ResourceFilter();
        }

        long filterId = resouceFilter.getId();
        setFilterId(filterId + "");

        // An id above 0 loads the saved record; any other id starts a new one.
        if (filterId > 0) {
            setId(filterId);
            readRecordAction();
        } else {
            createRecordAction();
        }

        // init Data
        if (resouceFilter != null) {
            // Code, desc and filter data from the caller overwrite those just read from the
            // database, so the caller's values are what the dialog shows.
            SqlEntity myEntity = getEntity();
            if (myEntity != null) {
                myEntity.getMainData().setString(1, "code", resouceFilter.getCode());
                myEntity.getMainData().setString(1, "desc", resouceFilter.getDesc());

                getController().setVariable("filterData", resouceFilter.getFilterGroupDto());

            }
        }

        // Publishes the field tree that the condition editor offers for this filter type.
        getController().setVariable("searchFields", getFilterFields(filterType));
    }

    public static FilterFieldData getFilterFields(String filterType) {
        // Converts the condition fields of the type's search format into filter fields. Folder
        // entries become groups and the other entries become fields with their pattern, each
        // keeping its parent key. A missing format or an empty field list gives an empty
        // FilterFieldData.
        FilterFieldData fieldInfo = new FilterFieldData();

        SearchFormatSrc formatData = StLookupLib.getFormatSrc(filterType);
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {
                for (SearchField field : fields) {
                    if (field.isFolder()) {
                        fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                    } else {
                        fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                    }
                }
            }
        }

        return fieldInfo;
    }


    protected void loadFilterCombo() {
        // Rebuilds the list from scratch, so a reload never duplicates options.
        filterCombo.clear();

        ComboOption emptyOpt = new ComboOption();
        emptyOpt.setValue("0");
        emptyOpt.setLabel("--");
        emptyOpt.setType("option");
        filterCombo.add(emptyOpt);

        // quotes are doubled so the value stays inside the SQL string literal
        String safeFilterType = String.valueOf(getFilterType()).replace("'", "''");
        // Fetches every "corecalendarfilter" row whose filterType matches the current type.
        SqlTable filterList = ErpQueryUtil.searchDataByCond("corecalendarfilter", "filterType = '" + safeFilterType + "'");

        // SqlTable rows are read from index 1 through size, matching the row-1 convention used for
        // the main data.
        for (int i = 1; i <= filterList.size(); i++) {
            ComboOption option = new ComboOption();
            option.setValue(filterList.getLong(i, "id") + "");
            option.setLabel(filterList.getString(i, "desc"));
            option.setType("option");
            filterCombo.add(option);
        }
    }

    private List<FormatCond> getFilter2Conds(FilterGroupDto dto) {
        List<FormatCond> conds = new ArrayList<>();
        // The empty list created above is replaced by the result of StLookupLib.filter2Cond.
        conds = StLookupLib.filter2Cond(dto);

        return conds;
    }

    private FilterGroupDto getFilterData() {
        // "filterData" may hold a JSON string or a FilterGroupDto, depending on who set it. Any
        // other value, including null, yields null.
        FilterGroupDto fgDto = null;
        Object variable = getController().getVariable("filterData");

        if (variable instanceof String) {
            fgDto = JSON.parseObject((String) variable, FilterGroupDto.class);
        } else if (variable instanceof FilterGroupDto) {
            fgDto = (FilterGroupDto) variable;
        }

        return fgDto;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public List<ComboOption> getFilterCombo() {
        return filterCombo;
    }

    public void setFilterCombo(List<ComboOption> filterCombo) {
        this.filterCombo = filterCombo;
    }

    public ArrayList<StLookupDto> getPreviewList() {
        return previewList;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public boolean disableDelete() {
        // True while the record is new (id 0), because there is nothing stored to delete.
        return getId() == 0;
    }

}
