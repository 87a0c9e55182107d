package com.zaldator.bean.updateColumnHandler;

import com.zaldator.bean.dto.UpdateColumnHandlerDto;
import com.zaldator.web.LookupDecorateEvent;

public class LookUpColumnHandler {

    public void lookupParameter(LookupDecorateEvent arg0, UpdateColumnHandlerDto arg1) {
        throw new UnsupportedOperationException();
    }
}
