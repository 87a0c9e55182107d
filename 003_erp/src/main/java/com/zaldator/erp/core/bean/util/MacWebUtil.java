package com.zaldator.erp.core.bean.util;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.web.BeCopySetUpData;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.FilterFieldData;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class MacWebUtil {

    public static void showGenDocTypeDialog(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean checkViewStatus(long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean hasTableData(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void askClearUnmatchVenData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void loadBjmFromDialog(CawDialog arg0, SqlTable arg1, String arg2, int arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void askClearTableData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean validateDuplicate(SqlTable arg0, String arg1, int arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }

    public static void browseData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void showMLookupDialog(String arg0, List<String> arg1, boolean arg2, SqlTable arg3) {
        throw new UnsupportedOperationException();
    }

    public static void toggleTab(boolean arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void showMLookupDialog(String arg0, List<Long> arg1) {
        throw new UnsupportedOperationException();
    }

    public static void toggleTab(boolean arg0, boolean arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void askClearUnmatchCusData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void showMLookupDialog(String arg0, List<Long> arg1, boolean arg2, Object arg3, String arg4, DialogCallback arg5, List<FormatCond> arg6) {
        throw new UnsupportedOperationException();
    }

    public static void browseData(EditTable arg0, String arg1, String arg2, boolean arg3, int arg4) {
        throw new UnsupportedOperationException();
    }

    public static void browseData(String arg0, String arg1, boolean arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    public static void showMLookupDialog(String arg0, List<? extends Serializable> arg1, boolean arg2, SqlTable arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void browseData(Object arg0, Object arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static void showMLookupDialog(String arg0, List<Long> arg1, boolean arg2, Object arg3, String arg4, DialogCallback arg5) {
        throw new UnsupportedOperationException();
    }

    public static void editProPhoto(int arg0, SqlEntity arg1, SqlTable arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static void browseData(EditTable arg0, String arg1, String arg2, boolean arg3, int arg4, boolean arg5, String arg6, String arg7) {
        throw new UnsupportedOperationException();
    }

    public static void runUdfUpdate(EditTable arg0, String arg1, ModuleController arg2) {
        throw new UnsupportedOperationException();
    }

    public static void showFilterDialog(String arg0, String arg1, FilterGroupDto arg2, FilterFieldData arg3, DialogCallback arg4) {
        throw new UnsupportedOperationException();
    }

    public static int getEditTableRowIndex(EditTable arg0) {
        throw new UnsupportedOperationException();
    }

    public static void resetVoidButtonStatus(ModuleData arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void setCurSym(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static void filterEditTableData(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void focusEditTableCell(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void showBrowseDialog(String arg0, BrowserData arg1) {
        throw new UnsupportedOperationException();
    }

    public static void showBrowseDialog(String arg0, Map<String,Object> arg1, BrowserData arg2) {
        throw new UnsupportedOperationException();
    }

    public static String getTableStyle(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static List<Integer> loadAcctIdFromDialog(CawDialog arg0, SqlTable arg1, String arg2, int arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException();
    }

    public static void showTreeDialog(String arg0, SqlTable arg1, DialogCallback arg2) {
        throw new UnsupportedOperationException();
    }

    public static List<Integer> loadAcctIdFromDialog(CawDialog arg0, SqlTable arg1, String arg2, int arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void resetEditTableBtnClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void addDuplicatedMessage(UIComponent arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isSameCode(ValidateEvent arg0, String arg1, ModuleController arg2) {
        throw new UnsupportedOperationException();
    }

    public static void resetEditTableBtnClass(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static void resetEditTableBtnClass(String arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public static String getTableStyleClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void askClearTableExceptPro(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void addValidateMessage(UIComponent arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void reloadEditTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void partialUpdateEditTable(EditTable arg0) {
        throw new UnsupportedOperationException();
    }

    public static void showGenRemarkDialog(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getLookupType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getLookupType(EditTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void updateMessInfo(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable copySetting(String arg0, long arg1, long arg2, BeCopySetUpData arg3) {
        throw new UnsupportedOperationException();
    }

    public static boolean isRemarkRendered(long arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }
}
