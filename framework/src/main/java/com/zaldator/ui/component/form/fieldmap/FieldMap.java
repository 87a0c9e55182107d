package com.zaldator.ui.component.form.fieldmap;

import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValueChangeEvent;

import java.util.List;
import java.util.Map;

public class FieldMap {

    public String filter;

    public List<ComboOption> tableColOption;

    public String fieldMapperName;

    public String tableCursor;

    public Map<String, String> table2wbMap;

    public List<ComboOption> tableColOptionDisplay;

    public List<ComboOption> workbookColOptionDisplay;

    public String workbookCursor;

    public Map<String, String> wb2tableMap;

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
