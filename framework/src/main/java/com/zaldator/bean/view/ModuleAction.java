package com.zaldator.bean.view;

public class ModuleAction {

    public ModuleAction(ModuleAction.ActionType arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean getDataOrDefault(Object arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void setData(Object arg0, Long arg1) {
        throw new UnsupportedOperationException();
    }

    public ModuleAction.ActionType getActionType() {
        throw new UnsupportedOperationException();
    }

    public Object getData(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static ModuleAction getAction(ModuleAction.ActionType arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void setActionType(ModuleAction.ActionType arg0) {
        throw new UnsupportedOperationException();
    }

    public enum ActionParam {
        iRev, id, status;
    }

    public enum ActionType {
        save, saveAs, rename, printAsExcel, printAsHtml, printAsRtf, print, create, read;
    }
}
