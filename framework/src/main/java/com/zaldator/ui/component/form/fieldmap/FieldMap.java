package com.zaldator.ui.component.form.fieldmap;

import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the fields of a source (a workbook's columns, "w") to the fields of a target (a table's
 * columns, "t"). Each side has a cursor, the field selected on it; a link joins the two cursors.
 * The components of the mapper have ids starting with its name.
 */
public class FieldMap implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String fieldMapperName;
    protected List<ComboOption> workbookColOption;
    protected List<ComboOption> tableColOption;
    protected List<ComboOption> workbookColOptionDisplay = new ArrayList<>();
    protected List<ComboOption> tableColOptionDisplay = new ArrayList<>();
    protected Map<String, String> wb2tableMap = new HashMap<>();
    protected Map<String, String> table2wbMap = new HashMap<>();
    protected String workbookCursor = "";
    protected String tableCursor = "";
    /** Which fields are shown: "all", "link" (linked only) or "unlink". */
    protected String filter = "all";

    public FieldMap(String fieldMapperName) {
        this(fieldMapperName, new ArrayList<>(), new ArrayList<>());
    }

    public FieldMap(String fieldMapperName, List<ComboOption> workbookColOption, List<ComboOption> tableColOption) {
        this.fieldMapperName = fieldMapperName;
        this.workbookColOption = workbookColOption;
        this.tableColOption = tableColOption;
        workbookColOptionDisplay.addAll(workbookColOption);
        tableColOptionDisplay.addAll(tableColOption);
    }

    public String getFieldMapperName() {
        return fieldMapperName;
    }

    public List<ComboOption> getWorkbookColOptionDisplay() {
        return workbookColOptionDisplay;
    }

    public List<ComboOption> getTableColOptionDisplay() {
        return tableColOptionDisplay;
    }

    public String getWorkbookCursor() {
        return workbookCursor;
    }

    public String getTableCursor() {
        return tableCursor;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** The target field linked to each source field. */
    public Map<String, String> getWb2tableMap() {
        return wb2tableMap;
    }

    /** The source field linked to each target field. */
    public Map<String, String> getTable2wbMap() {
        return table2wbMap;
    }

    /** Replaces the links by the given ones, target field to source field. */
    public void updateMapping(Map<String, String> mapping) {
        wb2tableMap.clear();
        table2wbMap.clear();
        if (mapping != null) {
            for (Map.Entry<String, String> link : mapping.entrySet()) {
                table2wbMap.put(link.getKey(), link.getValue());
                wb2tableMap.put(link.getValue(), link.getKey());
            }
        }
    }

    /** Links the two cursors. */
    public boolean addLink() {
        return addLink(tableCursor, workbookCursor);
    }

    /**
     * Links a target field to a source field; a field linked before loses its old link.
     */
    public boolean addLink(String tarCursor, String srcCursor) {
        if (tarCursor == null || tarCursor.isEmpty() || srcCursor == null || srcCursor.isEmpty()) {
            return false;
        }
        dropLink(tarCursor, table2wbMap.get(tarCursor));
        dropLink(wb2tableMap.get(srcCursor), srcCursor);
        table2wbMap.put(tarCursor, srcCursor);
        wb2tableMap.put(srcCursor, tarCursor);
        return true;
    }

    /** Drops the link of the two cursors. */
    public boolean dropLink() {
        return dropLink(tableCursor, table2wbMap.get(tableCursor));
    }

    public boolean dropLink(String tarCursor, String srcCursor) {
        if (tarCursor == null || srcCursor == null || !srcCursor.equals(table2wbMap.get(tarCursor))) {
            return false;
        }
        table2wbMap.remove(tarCursor);
        wb2tableMap.remove(srcCursor);
        return true;
    }

    /**
     * Moves the cursor of a side ("w" or "t") to the field the request names (parameter
     * "&lt;mapper name&gt;_cursor").
     */
    public boolean updateCursor(String source) {
        String cursor = FacesUtil.getRequestParamMap().get(fieldMapperName + "_cursor");
        if (cursor == null) {
            return false;
        }
        if ("w".equals(source)) {
            workbookCursor = cursor;
        } else if ("t".equals(source)) {
            tableCursor = cursor;
        }
        return true;
    }

    /** A change of the mapper's filter shows the fields it keeps. */
    public void valueChange(ValueChangeEvent event) {
        if ((fieldMapperName + "_filterCombo").equals(event.getComponent().getId())) {
            filter = event.getNewValue() == null ? "all" : event.getNewValue().toString();
            updateDisplayWorkbookCols();
            updateDisplayTableCols();
        }
    }

    /** Shows the source fields that the filter keeps. */
    public void updateDisplayWorkbookCols() {
        updateDisplay(workbookColOption, wb2tableMap, workbookColOptionDisplay);
    }

    /** Shows the target fields that the filter keeps. */
    public void updateDisplayTableCols() {
        updateDisplay(tableColOption, table2wbMap, tableColOptionDisplay);
    }

    private void updateDisplay(List<ComboOption> options, Map<String, String> links, List<ComboOption> display) {
        display.clear();
        for (ComboOption option : options) {
            if (!("link".equals(filter) && links.get(option.getValue()) == null)
                    && !("unlink".equals(filter) && links.get(option.getValue()) != null)) {
                display.add(option);
            }
        }
    }

    public void refreshUI(String[] ids) {
        WebUtil.update(ids);
    }
}
