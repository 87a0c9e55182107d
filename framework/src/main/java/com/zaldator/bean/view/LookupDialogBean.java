package com.zaldator.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.LookupAction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The lookup dialog (/view/dialog/lookup.faces, /view/dialog/tablelookup.faces): the records of a search
 * (its "lookupType" parameter, of the dialog or of the page's address), which the view that opened it
 * decorates first (lookupParameter, with the search parameter, and lookupData, with the records found) as
 * a lookup of its component "sourceId", field "from" and row "rowIndex". OK closes it with the picked
 * records: a lookup of a component or a table answers a map whose "data" is the picked rows (and, for one
 * record, its fields), a lookup of a search alone its record's fields, or for a multiple pick an array of
 * them.
 */
@ManagedBean(name = "cawLookup")
@ViewScoped
public class LookupDialogBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    private String lookupType;
    private String sourceId;
    private String from;
    private int rowIndex;
    private long beId;
    private boolean multiSelect;
    private String quickSearch = "";
    private SqlTable result;

    private DialogController getController() {
        return (DialogController) controller;
    }

    private Object param(String name) {
        Object value = getController().getParam(name);
        return value != null ? value : FacesUtil.getRequestParamMap().get(name);
    }

    @Override
    protected void initialized() {
        lookupType = ConvertLib.toString(param("lookupType"));
        sourceId = ConvertLib.toString(param("sourceId"));
        from = ConvertLib.toString(param("from"));
        rowIndex = ConvertLib.toInteger(param("rowIndex"));
        beId = ConvertLib.toLong(param("beId"));
        multiSelect = ConvertLib.toBoolean(param("multiSelect"));
        search();
    }

    /** Runs the search, decorated by the view that opened the dialog. */
    public void search() {
        StParameter param = new StParameter();
        param.setStSearch(lookupType);
        param.setBeId(beId);
        param.setQuickSearchStr(quickSearch == null ? "" : quickSearch);
        LookupAction action = new LookupAction(lookupType, sourceId, from, rowIndex, param);
        LookupDecorateEvent event = new LookupDecorateEvent(sourceId, action, param);
        ViewController opener = getController().getDialog().getOpener();
        if (opener != null) {
            opener.lookupParameter(event);
        }
        event.setSource(StLookupLib.getStResult(param).getResultTable());
        if (opener != null) {
            opener.lookupData(event);
        }
        result = (SqlTable) event.getSource();
    }

    /** The columns shown: the search's own, without the st_ copies. */
    public List<String> getColumns() {
        List<String> columns = new ArrayList<>();
        for (String field : result == null ? new ArrayList<String>() : result.getFieldsName()) {
            if (!field.startsWith("st_")) {
                columns.add(field);
            }
        }
        return columns;
    }

    /** The rows found, each by field name. */
    public List<JSONObject> getRows() {
        List<JSONObject> rows = new ArrayList<>();
        for (int row = 1; result != null && row <= result.size(); row++) {
            rows.add(rowOf(row));
        }
        return rows;
    }

    private JSONObject rowOf(int row) {
        JSONObject values = new JSONObject(true);
        for (String field : result.getFieldsName()) {
            values.put(field, result.getValue(row, field));
        }
        values.put("rowIndex", row);
        return values;
    }

    /** Picks the record of this row and closes the dialog with it. */
    public void pick(int row) {
        close(new int[] {row});
    }

    /** Closes the dialog with the rows whose boxes the user ticked (request parameter "cawPick"). */
    public void ok() {
        String[] picked = FacesUtil.getContext().getExternalContext().getRequestParameterValuesMap().get("cawPick");
        int[] rows = new int[picked == null ? 0 : picked.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ConvertLib.toInteger(picked[i]);
        }
        close(rows);
    }

    public void cancel() {
        getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }

    private void close(int[] rows) {
        SqlTable data = new SqlTable();
        data.setName(result.getName());
        for (SqlTableField field : result.getFields()) {
            data.addField(field);
        }
        JSONArray records = new JSONArray();
        for (int row : rows) {
            if (row >= 1 && row <= result.size()) {
                int index = data.addRow();
                for (String field : result.getFieldsName()) {
                    data.setValue(index, field, result.getValue(row, field));
                }
                records.add(rowOf(row));
            }
        }
        Object answer;
        if (multiSelect && sourceId.isEmpty()) {
            answer = records;
        } else {
            JSONObject record = records.isEmpty() ? new JSONObject() : records.getJSONObject(0);
            record.put("data", data);
            answer = record;
        }
        getController().closeDialog(DialogObject.DialogStatus.OK, answer);
    }

    public String getLookupType() {
        return lookupType;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public String getQuickSearch() {
        return quickSearch;
    }

    public void setQuickSearch(String quickSearch) {
        this.quickSearch = quickSearch;
    }
}
