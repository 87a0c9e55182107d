package com.zaldator.ui.component;

/**
 * Marks a component whose events the view's controller hears.
 */
public interface CawCompListener {
}
