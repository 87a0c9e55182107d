package com.zaldator.bean.view;

public class DialogModuleAction {

    public enum DialogActionType {
        save, create, read;
    }
}
