package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.ge.AccessControl;

public class AccessControlLocal {

    public AccessControl getAccessControl(String arg0) {
        throw new UnsupportedOperationException();
    }
}
