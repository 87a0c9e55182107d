package com.zaldator.bean.view;

import java.util.List;

/**
 * A view controller that can list the bean and listeners of a view by type.
 */
public interface EventHandler {

    <T> List<T> getAllListeners(Class<T> type);
}
