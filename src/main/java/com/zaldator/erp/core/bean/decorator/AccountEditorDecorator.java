/*
 * View decorator with one optional hook, empty by default, that receives the triggering field
 * name.
 */
package com.zaldator.erp.core.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;

public interface AccountEditorDecorator extends ViewDecorator {

    default void afterUpdateAccountSetting(String triggerFieldName) {
    }
}
