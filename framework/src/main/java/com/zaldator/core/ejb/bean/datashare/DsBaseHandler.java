package com.zaldator.core.ejb.bean.datashare;

import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;
import java.util.Map;

public class DsBaseHandler {

    public void fillupDto(DsBaseDto arg0, DataShareDto arg1) {
        throw new UnsupportedOperationException();
    }

    public Map<Long,CheckMsg> install(long arg0, DsBaseDto arg1, List<DsInstallDto> arg2, Map<String,Map<Long,Long>> arg3) {
        throw new UnsupportedOperationException();
    }

    public DsBaseDto restoreDsDto(long arg0, DsEntryObject arg1) {
        throw new UnsupportedOperationException();
    }

    public Class<?> getDtoClass() {
        throw new UnsupportedOperationException();
    }
}
