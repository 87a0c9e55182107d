package com.zaldator.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

/**
 * A decorator that adjusts a record loaded from a draft or a template before it is shown.
 */
public interface DraftTemplateDecorator extends ViewDecorator {

    /** The name of the record's main footer table. */
    default String getFTName() {
        return "";
    }

    default void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> allMsg) {
    }

    default void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> allMsg, boolean isTemplate) {
        handlerDraftTemplate(entity, allMsg);
    }
}
