package com.zaldator.bean.view;

/**
 * The record actions of a dialog that edits a module record (DialogModuleBaseBean).
 */
public class DialogModuleAction {

    public enum DialogActionType {
        save, create, read;
    }
}
