/*
 * Dialog for choosing which columns of a data-dictionary table are selected. The opener passes the
 * table name, a row index and the already-selected codes joined by commas. initDtoList lists every
 * non-system, non-built-in column as code/description JSON for the lookup, and builds lookup DTOs
 * for the preselected ones. Changes to the "colLookup" component replace the selection. "ok"
 * closes the dialog with the row index and the chosen codes; "cancel" closes it with nothing.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.module.query.ColSelectResult;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "aiCodeSettingColumnDialog")
@ViewScoped
public class AICodeSettingColumnDialogBean extends ViewBean {

    private static final long serialVersionUID = 5206002477508806879L;

    /**
     * Stays "" when no "tarTable" parameter is passed, and then initDtoList builds nothing.
     */
    private String tableName = "";
    private int rowIndex = 1;
    private List<StLookupDto> dtoList = new ArrayList<>();
    /**
     * A LinkedHashSet drops duplicate codes and keeps them in the order they were chosen, and that
     * order is returned on "ok".
     */
    private Set<String> colList = new LinkedHashSet<>();
    /**
     * Every eligible column of the table, whether selected or not. It is handed to the
     * "tableColList" lookup as its choices.
     */
    private JSONArray allTableCols = new JSONArray();

    @Override
    protected void initialized() {
        if (getController().getParam("tarTable") != null) {
            tableName = ConvertLib.toString(getController().getParam("tarTable"));
        }

        if (getController().getParam("rowIndex") != null) {
            rowIndex = ConvertLib.toInteger(getController().getParam("rowIndex"));
        }

        // Fills colList from the comma-separated "selectedCols" parameter before initDtoList,
        // because initDtoList needs it to tell which columns are preselected.
        StringLib.split(colList, (String) getController().getParam("selectedCols"), ",");

        initDtoList();
    }


    public void initDtoList() {
        if (StringLib.isEmpty(tableName)) {
            return;
        }

        DdTable table = CawGlobal.getDDTable(tableName);
        if (table != null) {
            allTableCols.clear();
            int id = 1;
            for (Map.Entry<String, DdColumn> entry : table.getColumn().entrySet()) {
                DdColumn column = entry.getValue();
                // Columns flagged as system or built-in are left out of both the choice list and
                // the selection.
                if(column.isSys() || column.isBuildin()){
                    continue;
                }
                String code = column.getName();
                String desc = CawGlobal.getMess(column.getMess());

                JSONObject colJson = new JSONObject();
                colJson.put("code", code);
                colJson.put("desc", desc);
                allTableCols.add(colJson);

                if (colList.contains(code)) {
                    StLookupDto dto = new StLookupDto();
                    // id only advances for selected columns, giving negative ids -101, -102 and so
                    // on in table order. For example, if the second and fifth eligible columns are
                    // selected, they get -101 and -102.
                    dto.setId(-100 - id);
                    dto.setCode(code);
                    dto.setDesc(desc);
                    dtoList.add(dto);
                    id++;
                }
            }
        }
    }


    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        if ("ok".equals(vae.getActionCommand())) {
            ColSelectResult r = new ColSelectResult();
            r.setRowIndex(rowIndex);
            r.setCols(colList);
            getController().closeDialog(DialogObject.DialogStatus.OK, r);
        } else if ("cancel".equals(vae.getActionCommand())) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        // A List value replaces the whole selection with the codes of the chosen DTOs. An empty
        // list clears it; any other value type leaves the selection unchanged.
        if ("colLookup".equals(vce.getComponent().getId())) {
            if (vce.getNewValue() instanceof List) {
                colList.clear();
                List<StLookupDto> newVals = (List<StLookupDto>) vce.getNewValue();
                if (newVals.size() > 0) {
                    for (StLookupDto dto : newVals) {
                        colList.add(dto.getCode());
                    }
                }
            }
        }

    }


    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        // Passes the full column list and the current selection, joined by commas, to the column
        // lookup so it can show and pre-tick them.
        if ("tableColList".equals(event.getLookupAction().getLookupType())) {
            StParameter param = (StParameter) event.getSource();
            param.addParam("lookupCols", allTableCols);
            param.addParam("selectedCols", StringLib.concat(colList, ","));
        }
    }

    public DialogController getController() {
        return (DialogController) controller;
    }

    public List<StLookupDto> getDtoList() {
        return dtoList;
    }

    public void setDtoList(List<StLookupDto> dtoList) {
        this.dtoList = dtoList;
    }
}
