/*
 * Checks that br2nl turns <br> into newlines, drops other tags, unescapes &amp;, and gives an
 * empty string when only tags remain.
 */
package com.zaldator.erp.core.share.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MacReportUtilTest {

    @Test
    public void htmlBecomesLinesOfText() {
        assertEquals("line 1\nline 2", MacReportUtil.br2nl("line 1<br>line 2"));
        assertEquals("A & B", MacReportUtil.br2nl("<p>A &amp; <b>B</b></p>"));
        assertEquals("", MacReportUtil.br2nl("<p><br></p>"));
    }
}
