package com.zaldator.bean.view;

import java.util.List;

public interface EventHandler {

    <T> List<T> getAllListeners(Class<T> arg0);
}
