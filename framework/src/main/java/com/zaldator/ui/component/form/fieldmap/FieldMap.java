package com.zaldator.ui.component.form.fieldmap;

import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValueChangeEvent;

import java.util.List;
import java.util.Map;

public class FieldMap {

    public Object filter;

    public List<ComboOption> tableColOption;

    public Object fieldMapperName;

    public Integer tableCursor;

    public List table2wbMap;

    public List tableColOptionDisplay;

    public List workbookColOptionDisplay;

    public Integer workbookCursor;

    public List wb2tableMap;

    public List<ComboOption> workbookColOption;

    public FieldMap(String arg0, List<ComboOption> arg1, List<ComboOption> arg2) {
        throw new UnsupportedOperationException();
    }

    public FieldMap(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldMapperName() {
        throw new UnsupportedOperationException();
    }

    public void updateMapping(Map<String,String> arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean addLink() {
        throw new UnsupportedOperationException();
    }

    public boolean addLink(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean updateCursor(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean dropLink() {
        throw new UnsupportedOperationException();
    }

    public boolean dropLink(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void refreshUI(String[] arg0) {
        throw new UnsupportedOperationException();
    }
}
