package com.zaldator.core.share.lib;

import java.util.regex.Pattern;

public class MathLib {

    public static Pattern digitalPP;

    public static double abs(double arg0) {
        throw new UnsupportedOperationException();
    }

    public static double roundFloor(double arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object min(double arg0, Double arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object min(Number[] arg0) {
        throw new UnsupportedOperationException();
    }

    public static Double round(double arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static double round(double arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public static double ceil(double arg0) {
        throw new UnsupportedOperationException();
    }

    public static int floor(int arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object max(double arg0, double arg1) {
        throw new UnsupportedOperationException();
    }

    public static double roundCeil(double arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object max(Number[] arg0) {
        throw new UnsupportedOperationException();
    }
}
