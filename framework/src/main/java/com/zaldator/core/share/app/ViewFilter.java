/*
 * Single-method interface that answers a yes-or-no question for an extension, type and code.
 */
package com.zaldator.core.share.app;

public interface ViewFilter {

    boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String code);
}
