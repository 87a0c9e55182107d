package com.zaldator.core.server.longrequest;

/** The state of one long request: its result once the work has put it, and whether it is done. */
public class LongRequestCache {

    private volatile Object result;
    private volatile boolean finished;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
