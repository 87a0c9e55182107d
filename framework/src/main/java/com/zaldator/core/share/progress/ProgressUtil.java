package com.zaldator.core.share.progress;

public class ProgressUtil {

    public static void updateProcess(int arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getProgressKey() {
        throw new UnsupportedOperationException();
    }

    public static ProcessStatus increaseProcessStatus(int arg0) {
        throw new UnsupportedOperationException();
    }

    public static void startWrappedProcess(String arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    public static void setProgressKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void startGroupProcess(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void endProcess() {
        throw new UnsupportedOperationException();
    }

    public static ProcessStatus updateProcessStatus(int arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void updateProcessStatus(int arg0) {
        throw new UnsupportedOperationException();
    }
}
