package com.zaldator.core.share.app;

public interface ViewFilter {

    boolean isViewIncluded(ViewExtension arg0, ViewType arg1, String arg2);
}
