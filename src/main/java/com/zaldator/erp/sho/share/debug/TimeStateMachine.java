/*
 * Prints, under the stub label, the time since construction, the last reset or the previous
 * record, then starts the next interval from now.
 */
package com.zaldator.erp.sho.share.debug;

import com.zaldator.core.share.lib.DateLib;

public class TimeStateMachine {

    private long lasttime = DateLib.getCurTime().getTime();;
    public void reset() {
         lasttime =  DateLib.getCurTime().getTime();
    }

    public void record(String stub) {
        long curtime = DateLib.getCurTime().getTime();
        System.out.println(stub + ": " + (curtime - lasttime));
        lasttime = curtime;
    }
}
