package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.data.SqlTable;

/** The local view of the program's Mess bean, looked up by JNDILocator. */
public interface MessLocal {

    void updateMess();

    void renewalMess(String code);

    SqlTable getMessData(String codes);
}
