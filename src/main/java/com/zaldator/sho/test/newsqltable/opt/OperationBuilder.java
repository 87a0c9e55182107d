/*
 * Holds a public, mutable where string, empty until assigned.
 */
package com.zaldator.sho.test.newsqltable.opt;

public class OperationBuilder {
    public String where = "";
}
