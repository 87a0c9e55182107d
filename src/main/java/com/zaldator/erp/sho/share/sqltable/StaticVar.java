/*
 * Groups string constants whose values equal their own names under ContextKey and FormulaKey;
 * nothing else is declared here.
 */
package com.zaldator.erp.sho.share.sqltable;

public class StaticVar {

    public static class ContextKey {
        public static final String $_$_SRC = "$_$_SRC";
        public static final String $_$_TAR = "$_$_TAR";
        public static final String $_$_AGG_SRC = "$_$_AGG_SRC";
        public static final String $_$_AGG_LIST = "$_$_AGG_LIST";
        public static final String $_$_GROUP_SRC = "$_$_GROUP_SRC";
    }

    public static class FormulaKey {
        public static final String $_$_SEPARATOR = "$_$_SEPARATOR";

    }

}
