/*
 * Exercises the static string and number helpers of MacUtil with fixed inputs and expected
 * outputs. None of the tests touches a database or shared state, so they can run in any order.
 */
package com.zaldator.erp.core.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class MacUtilTest {

    @Test
    public void aModuleIsUnderItsApplicationAndTheApplicationsItIsBuiltOn() {
        // For oldso, matchAppModule accepts ce01_trdg, ce01_root and ce01_core, and a name with an
        // "@" suffix still matches. It refuses ce01_ac. faDisposal belongs to ce01_ac, and qrCode
        // is not under ce01_core.
        assertTrue(MacUtil.matchAppModule("oldso", "ce01_trdg"));
        assertTrue(MacUtil.matchAppModule("oldso", "ce01_root"));
        assertTrue(MacUtil.matchAppModule("oldso@abc", "ce01_core"));
        assertFalse(MacUtil.matchAppModule("oldso", "ce01_ac"));
        assertTrue(MacUtil.matchAppModule("faDisposal", "ce01_ac"));
        assertTrue(MacUtil.matchAppModule("gstReturnSetting", "ce01_trdg"));
        assertFalse(MacUtil.matchAppModule("qrCode", "ce01_core"));
        // matchAppModuleItself accepts only the module's own application, so the ce01_core match
        // that matchAppModule allows fails here.
        assertFalse(MacUtil.matchAppModuleItself("oldso", "ce01_core"));
    }

    @Test
    public void isInMatchesAnyOfTheValues() {
        assertTrue(MacUtil.isIn("and", "or", "and"));
        assertFalse(MacUtil.isIn("x", new String[] {"id", "iRev", "hId"}));
        // With no values to compare against, isIn is false.
        assertFalse(MacUtil.isIn("x"));
    }

    @Test
    public void aiFieldsAreAI1ToAI30() {
        assertTrue(MacUtil.isAIField("AI1"));
        assertTrue(MacUtil.isAIField("AI30"));
        // The number must be 1 to 30 inclusive. AI31 and AI0 fail, as do a non-numeric suffix and
        // a name without the prefix.
        assertFalse(MacUtil.isAIField("AI31"));
        assertFalse(MacUtil.isAIField("AI0"));
        assertFalse(MacUtil.isAIField("AIType"));
        assertFalse(MacUtil.isAIField("staffId"));
    }

    @Test
    public void orderModuleSetFollowsTheModuleListThenTheRest() {
        // Names found in the list come first, in list order (qu, so, dn). si is left out because
        // it is not in the input. Unlisted names such as zz come last. The same holds for a Set
        // input: x is unlisted, so it follows so.
        assertEquals(Arrays.asList("qu", "so", "dn", "zz"),
                MacUtil.orderModuleSet(new String[] {"zz", "dn", "so", "qu"}, Arrays.asList("qu", "so", "dn", "si")));
        assertEquals(Arrays.asList("so", "x"),
                MacUtil.orderModuleSet(new LinkedHashSet<>(Arrays.asList("x", "so")), Arrays.asList("so")));
    }

    @Test
    public void filterWithoutCriteriaIsEmpty() {
        assertTrue(MacUtil.isEmptyFilter(""));
        // A filter JSON whose criterias array is empty counts as empty, the same as an empty
        // string. One criterion makes it non-empty.
        assertTrue(MacUtil.isEmptyFilter("{\"mode\":\"and\",\"criterias\":[]}"));
        assertFalse(MacUtil.isEmptyFilter("{\"mode\":\"and\",\"criterias\":[{\"field\":\"so.code\",\"operator\":\"EQUAL\",\"value\":\"1\"}]}"));
    }

    @Test
    public void regexServesAsPatternAndReplacement() {
        String formula = "[Sales $] + [Cost (A)]";
        // getRegex quotes the name, so "[", "." and "$" are literal both when matching and in the
        // replacement. In Java's replaceAll an unquoted "$" in the replacement is read as a group
        // reference.
        String renamed = formula.replaceAll(MacUtil.getRegex("[Sales $]"), MacUtil.getRegex("[Net.Sales $]"));
        assertEquals("[Net.Sales $] + [Cost (A)]", renamed);
    }

    @Test
    public void numbersAreGroupedAndRoundedHalfUp() {
        // Thousands are grouped with commas and rounded half up: 1234.5 at 0 places gives 1,235.
        // The half rounds away from zero, so -0.125 gives -0.13.
        assertEquals("1,234.50", MacUtil.jmisNumericToString(1234.5, 2));
        assertEquals("1,235", MacUtil.jmisNumericToString(1234.5, 0));
        assertEquals("-0.13", MacUtil.jmisNumericToString(-0.125, 2));
        // A false third argument turns grouping off. The fourth argument sets the rounding mode,
        // so ROUND_DOWN cuts 1234.567 to 1234.56.
        assertEquals("1234.567", MacUtil.jmisNumericToString(1234.5671, 3, false));
        assertEquals("1,234.56", MacUtil.jmisNumericToString(1234.567, 2, true, java.math.BigDecimal.ROUND_DOWN));
    }

    @Test
    public void telephoneLeavesOutEmptyParts() {
        // The country code gets a "+" unless it already has one, and an empty area code is
        // skipped. An empty number gives an empty result even when the other parts are set.
        assertEquals("+852 2345 6789", MacUtil.genTel("852", "", "2345 6789"));
        assertEquals("+86 20 12345678", MacUtil.genTel("+86", "20", "12345678"));
        assertEquals("", MacUtil.genTel("852", "2", ""));
    }

    @Test
    public void countryCodesAreIsoCodes() {
        assertTrue(MacUtil.isCountryCode("HK"));
        // Lower-case codes are accepted, and an unknown code such as XX is not.
        assertTrue(MacUtil.isCountryCode("us"));
        assertFalse(MacUtil.isCountryCode("XX"));
    }

    @Test
    public void amountInEnglishWords() {
        // The whole part and the cents are joined by "AND CENTS". Below one, only the cents part
        // is written, and zero gives ZERO.
        assertEquals("ONE THOUSAND TWO HUNDRED AND THIRTY-FOUR AND CENTS FIFTY-SIX", MacUtil.tranfn_e(1234.56));
        assertEquals("ONE MILLION AND FIVE", MacUtil.tranfn_e(1000005));
        assertEquals("CENTS FIVE", MacUtil.tranfn_e(0.05));
        assertEquals("ZERO", MacUtil.tranfn_e(0));
    }

    @Test
    public void amountInChineseCapitals() {
        // "tw" and "cn" choose traditional or simplified numerals. A run of zeros inside the
        // number becomes one 零 (1001 gives 壹仟零壹元). Zero jiao before fen also gives 零 (1.05). An
        // amount below one gives only the jiao (0.5).
        assertEquals("壹仟貳佰參拾肆元伍角陸分", MacUtil.tranfn_c("tw", 1234.56));
        assertEquals("壹仟贰佰叁拾肆元伍角陆分", MacUtil.tranfn_c("cn", 1234.56));
        assertEquals("壹仟零壹元", MacUtil.tranfn_c("tw", 1001));
        assertEquals("壹拾萬元", MacUtil.tranfn_c("tw", 100000));
        assertEquals("壹億零壹萬元", MacUtil.tranfn_c("tw", 100010000));
        assertEquals("壹元零伍分", MacUtil.tranfn_c("tw", 1.05));
        assertEquals("伍角", MacUtil.tranfn_c("tw", 0.5));
    }
}
