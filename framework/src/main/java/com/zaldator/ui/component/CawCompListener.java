package com.zaldator.ui.component;

public interface CawCompListener {
}
