/*
 * Declares an empty class with no fields or methods.
 */
package com.zaldator.sho.test.sqltable.convert;

public class Test1 {
}
