package com.zaldator.core.share.meta.pattern;

public class DatePattern extends CawPattern {
}
