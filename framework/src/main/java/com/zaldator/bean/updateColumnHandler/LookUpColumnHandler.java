package com.zaldator.bean.updateColumnHandler;

import com.zaldator.bean.dto.UpdateColumnHandlerDto;
import com.zaldator.web.LookupDecorateEvent;

/**
 * A handler of a lookup column of a batch column update: it may narrow the lookup with its
 * parameters. The default leaves the lookup as it is.
 */
public class LookUpColumnHandler {

    public void lookupParameter(LookupDecorateEvent event, UpdateColumnHandlerDto dto) {
    }
}
