package com.zaldator.bean.view.module.udflogic;

import com.zaldator.bean.decorator.ValueChangeDecorator;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.udflogic.ValueChangeDto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the user-defined update logic of a module screen for changed table columns: the value
 * change decorators of the screen get the changes, keyed by their position.
 */
public class UdfLogicUtil {

    public static void runUdfUpdate(List<ValueChangeDto> changes, ModuleController controller) {
        Map<String, ValueChangeDto> valueChangeMap = new LinkedHashMap<>();
        for (int i = 0; i < changes.size(); i++) {
            valueChangeMap.put(String.valueOf(i), changes.get(i));
        }
        controller.notifyDecorator(ValueChangeDecorator.class,
                (decorator, params) -> decorator.handlerValueChangeList(valueChangeMap, controller.getEntity(), controller));
    }
}
