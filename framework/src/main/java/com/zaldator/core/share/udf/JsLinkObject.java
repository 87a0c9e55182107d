/*
 * Base class of formula objects; FormulaLib.functions fills context before each formula runs.
 */
package com.zaldator.core.share.udf;

import java.util.Map;

public class JsLinkObject {

    public Map context;
}
