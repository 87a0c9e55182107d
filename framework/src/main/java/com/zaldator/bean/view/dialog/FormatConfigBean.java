/*
 * Backs a dialog that picks which fields of a search are shown as columns of a format. initialized
 * reads the search code, the format id and the current format from the dialog parameters, lists
 * the search's non-folder condition fields and pre-checks those that are already columns. The page
 * binds the checked keys to shown. ok builds a new Format from them, carries over the old format's
 * sorts, saves it through a SearchTableModel of the same search and closes the dialog with the
 * result of the save.
 */
package com.zaldator.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.SearchTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The format of a search screen (SearchTableModel.editFormat, /view/dialog/formatConfig.faces): the search's
 * fields, each with its check box (checked: a column of the format handed in); OK keeps the checked columns, with
 * the format's sorts, as the user's format of its id (a new id for a new one) and answers {"saved": true} with that
 * id (formatId).
 */
@ManagedBean(name = "cawFormatConfig")
@ViewScoped
public class FormatConfigBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    private String stSearch = "";
    /**
     * Handed to the model before saving, then read back from it after saving for the result.
     */
    private long formatId;
    private Format format;
    private List<SearchField> fields = new ArrayList<>();
    /**
     * Holds field keys; ok compares them with SearchField.getKey, and initialized fills it with
     * the column names of the current format.
     */
    private List<String> shown = new ArrayList<>();

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    protected void initialized() {
        stSearch = ConvertLib.toString(getController().getParam("stSearch"));
        formatId = ConvertLib.toLong(getController().getParam("formatId"));
        // May be null: then nothing starts checked, and ok copies no sorts.
        format = (Format) getController().getParam("format");
        for (SearchField field : StLookupLib.getFormatSrc(stSearch).getCondFields()) {
            // Folder entries cannot be columns, so they are left out of the choices.
            if (!field.isFolder()) {
                fields.add(field);
            }
        }
        if (format != null) {
            for (FormatCol col : format.getCols()) {
                // A column whose name matches no listed field stays in shown but is dropped by ok,
                // which walks fields, not shown.
                shown.add(col.getColName());
            }
        }
    }

    public List<SearchField> getFields() {
        return fields;
    }

    public List<String> getShown() {
        return shown;
    }

    public void setShown(List<String> shown) {
        // A null list from the page becomes empty, so ok saves a format with no columns.
        this.shown = shown == null ? new ArrayList<>() : shown;
    }

    public void ok() {
        Format edited = new Format();
        // Columns follow the order of fields, not of shown: fields a, b, c with c and a checked
        // give columns a, then c.
        for (SearchField field : fields) {
            if (shown.contains(field.getKey())) {
                FormatCol col = new FormatCol();
                col.setColName(field.getKey());
                col.setColMess(field.getMess());
                edited.getCols().add(col);
            }
        }
        if (format != null) {
            edited.getSorts().addAll(format.getSorts());
        }
        SearchTableModel model = new SearchTableModel(stSearch);
        model.setFormatId(formatId);
        model.getParam().setFormat(edited);
        JSONObject result = new JSONObject();
        // saved is true only when saveFormat returns a positive count; formatId is read after the
        // save, so the caller gets the id the model then holds.
        result.put("saved", model.saveFormat() > 0);
        result.put("formatId", model.getFormatId());
        getController().closeDialog(DialogObject.DialogStatus.OK, result);
    }

    public void cancel() {
        getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
}
