/*
 * Holds one string-trimming function in a package-private instance field.
 */
package com.zaldator.htmlcollector;

import java.util.function.Function;

public class HCStaticVar {
    /**
     * Applying this to null throws NullPointerException.
     */
    Function<String, String> trim = String::trim;
}
