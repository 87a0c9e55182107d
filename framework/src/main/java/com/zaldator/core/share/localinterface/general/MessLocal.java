package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.data.SqlTable;

public class MessLocal {

    public void updateMess() {
        throw new UnsupportedOperationException();
    }

    public void renewalMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMessData(String arg0) {
        throw new UnsupportedOperationException();
    }
}
