package com.zaldator.web;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;

public interface ViewListener {

    default void controllerInitialized(ViewController arg0) {
        throw new UnsupportedOperationException();
    }

    default void setSrcLotnoTable(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    default void dialogCallback(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    default void addMoreField(List<String> arg0) {
        throw new UnsupportedOperationException();
    }

    default void lookupParameter(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    default SqlTable getSrcLotnoTable() {
        throw new UnsupportedOperationException();
    }

    default void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    default void addMoreCond(List<FormatCond> arg0) {
        throw new UnsupportedOperationException();
    }

    default void appendSourceTable(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    default String getOutStandingSql(String arg0, String arg1, String arg2, Long arg3, Long arg4) {
        throw new UnsupportedOperationException();
    }

    default boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    default void lookupData(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    default String getSupportModule() {
        throw new UnsupportedOperationException();
    }

    default void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }
}
