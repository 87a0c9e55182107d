package com.zaldator.bean.decorator;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.udflogic.UlUpdateCompDto;
import com.zaldator.core.share.udflogic.ValueChangeDto;
import com.zaldator.web.ValueChangeEvent;

import java.util.List;
import java.util.Map;

/**
 * A decorator told of the table columns that changed on a module screen ("table.column" to the
 * change), by a value change of the screen or by the user-defined update logic.
 */
public interface ValueChangeDecorator extends ViewDecorator {

    default void handlerValueChangeEvent(ValueChangeEvent event, Map<String, ValueChangeDto> valueChangeMap,
            SqlEntity entity, ModuleController controller) {
    }

    default void handlerValueChangeList(Map<String, ValueChangeDto> valueChangeMap, SqlEntity entity,
            ModuleController controller) {
    }

    default void handlerUpdateIdList(Map<String, ValueChangeDto> valueChangeMap, List<UlUpdateCompDto> updateIds,
            SqlEntity entity, ModuleController controller) {
    }
}
