/*
 * Class with no members, passed as the first argument of ViewFilter.isViewIncluded.
 */
package com.zaldator.core.share.app;

public class ViewExtension {
}
