package com.zaldator.bean.view;

import java.util.Map;

/**
 * A decorator of a module screen. The controller offers each notifyDecorator or visitDecorator
 * call to the bean, the listeners and the decorators of the view that implement the asked type.
 */
public interface ViewDecorator {

    /**
     * Header fields whose value is copied into footer rows when it changes, keyed
     * "footerTable_footerField_footerComponentId", valued with the header field. Null for none.
     */
    default Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
        return null;
    }

    /**
     * Called for each footer row after a header value was copied into it.
     */
    default void afterRelpaceFieldsFromHeaderToFooters(String headerField, String footerName, String footerField,
            int rowIndex, Object value) {
    }
}
