package com.zaldator.bean.view.module;

public class UNKNOWN {
}
