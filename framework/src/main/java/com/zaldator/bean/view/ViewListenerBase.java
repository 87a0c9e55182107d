package com.zaldator.bean.view;

import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;

public class ViewListenerBase {

    public ViewController controller;

    public EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }
}
