package com.zaldator.web;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;

/**
 * A listener of a view: the view controller hands it each event of the view after the view's own
 * bean. Every callback has a default that does nothing and lets the event pass.
 */
public interface ViewListener {

    /**
     * Called once, when the listener is registered with a controller.
     */
    default void controllerInitialized(ViewController controller) {
    }

    default void actionPerformed(ViewActionEvent event) {
    }

    default void valueChange(ValueChangeEvent event) {
    }

    /**
     * @return false to refuse the new value
     */
    default boolean validateValue(ValidateEvent event) {
        return true;
    }

    default void lookupParameter(LookupDecorateEvent event) {
    }

    default void lookupData(LookupDecorateEvent event) {
    }

    default void dialogCallback(ViewActionEvent event) {
    }

    /* Hooks of the listeners of a batch generation source (BatchGenSourceListener). */

    /** Adds the fields the source needs to the fields read from it. */
    default void addMoreField(List<String> fieldList) {
    }

    /** Adds the conditions the source needs to the conditions it is read with. */
    default void addMoreCond(List<FormatCond> conds) {
    }

    /** Called with the rows read from the source, before they are shown. */
    default void appendSourceTable(SqlTable sourceTable) {
    }

    default SqlTable getSrcLotnoTable() {
        return null;
    }

    default void setSrcLotnoTable(SqlTable srcLotnoTable) {
    }

    /** The module that the listener generates records of; null for any. */
    default String getSupportModule() {
        return null;
    }

    /** The SQL condition that keeps the outstanding rows of a source; null for none. */
    default String getOutStandingSql(String supportModule, String sourceModule, String layoutPrefix, Long beId,
            Long appendType) {
        return null;
    }
}
