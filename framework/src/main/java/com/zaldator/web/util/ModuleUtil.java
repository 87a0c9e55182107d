package com.zaldator.web.util;

import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Module settings and footer rows for the web tier.
 */
public class ModuleUtil {

    /** Fields that every row has set and that do not count when a row is checked for blanks. */
    private static final List<String> ROW_KEYS = Arrays.asList("id", "hId", "iRev", "itemNo", "footerKey", "lineNo");

    /** The code generation setting of the module, or null. */
    public static GenCodeSetting getGenCodeSetting(String module) {
        try {
            return JNDILocator.getInstance().lookupEJB("AutoGenCodeEJB", AutoGenCodeLocal.class).getGenCodeSetting(module);
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the module's codes are given by the system alone. */
    public static boolean isCodeSysAssign(String module, long beId) {
        GenCodeSetting setting = getGenCodeSetting(module);
        return setting != null && setting.isUseAutoGen() && setting.isSysAssignOnly();
    }

    public static AccessControl getAccessControl(String module) {
        try {
            return JNDILocator.getInstance().lookupEJB("AccessControlEJB", AccessControlLocal.class).getAccessControl(module);
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the footer rows of the record where nothing was entered: every field empty, zero,
     * false or an empty date, besides the row keys. A form table keeps its one row.
     */
    public static void removeTableBlankRow(SqlEntity entity) {
        Module module = entity.getModuleType() == null ? null : CawGlobal.getModule(entity.getModuleType());
        for (Map.Entry<String, SqlTable> entry : entity.getSubDatas().entrySet()) {
            SqlTable table = entry.getValue();
            MdTable definition = module == null ? null : module.getTable().get(entry.getKey());
            if (table == null || (definition != null && MdTable.cpnType_form.equals(definition.getCpnType()))) {
                continue;
            }
            for (int row = table.size(); row >= 1; row--) {
                if (isBlankRow(table, row)) {
                    table.deleteRow(row);
                }
            }
        }
    }

    private static boolean isBlankRow(SqlTable table, int row) {
        for (String field : table.getFieldsName()) {
            if (ROW_KEYS.contains(field)) {
                continue;
            }
            Object value = table.getValue(row, field);
            boolean blank = value == null || (value instanceof String && ((String) value).isEmpty())
                    || (value instanceof Number && ((Number) value).doubleValue() == 0)
                    || Boolean.FALSE.equals(value) || (value instanceof Date && ((Date) value).getTime() <= 0);
            if (!blank) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the blank footer rows of the record on screen and renders the edit tables again.
     */
    public static void removeEditTableBlankRow() {
        ViewController controller = WebUtil.getViewController();
        SqlEntity entity = controller instanceof ModuleController ? ((ModuleController) controller).getEntity() : null;
        if (entity == null) {
            return;
        }
        removeTableBlankRow(entity);
        for (Map.Entry<String, EditTableModel> model : controller.getTableModels().entrySet()) {
            model.getValue().reset();
            updateTable(model.getKey());
        }
    }

    private static void updateTable(String tableName) {
        EditTable table = (EditTable) WebUtil.findComponent(tableName);
        if (table != null) {
            table.fireTableDataChanged();
        }
    }

    /** Renders a row of the view's edit table again. */
    public static void updateEditTableRow(String tableId, int rowIndex) {
        EditTable table = (EditTable) WebUtil.findComponent(tableId);
        if (table != null && table.getModel() != null) {
            table.fireTableRowUpdate(table.getModel().getRowId(rowIndex));
        }
    }
}
