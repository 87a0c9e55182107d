package com.zaldator.bean.view.tp.tree;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.tree.DefaultTreeNode;
import com.zaldator.core.share.tree.TreeNode;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;

public class QuickTreeModuleBean {

    public ViewController controller;

    public void initName(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMainData() {
        throw new UnsupportedOperationException();
    }

    public void beforeSave(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected void initialized() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public TreeNode getNodeByModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTabTitle() {
        throw new UnsupportedOperationException();
    }

    public boolean beforeSaveAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public DefaultTreeNode getQuickLookTree() {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void openModuleSetting(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTabTitle(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }
}
