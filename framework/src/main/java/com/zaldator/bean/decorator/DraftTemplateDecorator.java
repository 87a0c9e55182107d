package com.zaldator.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;

public interface DraftTemplateDecorator extends ViewDecorator {
}
