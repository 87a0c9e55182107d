/*
 * Names the file types a printed report can be exported as.
 */
package com.zaldator.core.share.util.ireport;

public enum JRFileType {
    xlsx, pdf, rtf, html;
}
