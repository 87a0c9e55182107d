package com.zaldator.bean.decorator;

public interface DraftTemplateDecorator {
}
