package com.zaldator.core.share.sync.ss;

import java.io.Serializable;

/**
 * The sharing state of a module's data between business entities: separate or shared.
 */
public class FmDataStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean separate;

    public boolean isSeparate() {
        return separate;
    }

    public void setSeparate(boolean separate) {
        this.separate = separate;
    }
}
