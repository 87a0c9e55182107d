/*
 * Contract for view beans: controller access, a named variable store, edit-table models by table
 * name, lookup DTO retrieval, and lookup visibility toggles. The three defaults delegate to static
 * MacUtil helpers and read no bean state.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.core.share.interfaces.IViewHelper;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIComponent;

public interface IMacViewBeanHelper extends IViewHelper{

    /**
     * The result comes from MacUtil alone, so every implementer returns the same value for a given
     * flag name.
     */
    default boolean getFlag(String flagName) {
        return MacUtil.getFlag(flagName);
    }

    default long getDefBeId() {
        return MacUtil.getDefBeId();
    }

    default boolean isIn(String name, String... keys) {
        return MacUtil.isIn(name, keys);
    }

    ViewController getController();

    /**
     * Values must be Serializable, matching the serializable beans that hold them.
     */
    void setVariable(String name, Serializable value);

    Serializable getVariable(String name);

    Map<String, EditTableModel> getEditTableModels();

    EditTableModel getTableModel(String tableName);

    /**
     * Looks up the DTO from a UI component and value; the overload below looks it up by table name
     * and record id.
     */
    StLookupDto getLookupDto(UIComponent component, Object value);

    boolean containsDtoKey(String tableName, Long id);

    StLookupDto getLookupDto(String tableName, Long id);

    void setLookupShow(String tableName, StLookupDto lookupDto);

    /**
     * These overloads narrow from a whole row to one column to a list of column names.
     */
    void setLookupShow(boolean show, String tableName, SqlTable sqlTable, int rowIndex);

    void setLookupShow(boolean show, String tableName, SqlTable sqlTable, int rowIndex, String columnName);

    void setLookupShow(boolean show, String tableName, SqlTable sqlTable, int rowIndex, String columnName, String[] columnNames);
}
