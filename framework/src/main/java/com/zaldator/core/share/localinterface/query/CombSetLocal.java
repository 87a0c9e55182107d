package com.zaldator.core.share.localinterface.query;

/** The local view of the program's CombSet bean, looked up by JNDILocator. */
public interface CombSetLocal {
}
