package com.zaldator.core.ejb.bean.dataobject.handler;

import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.dataobject.dto.ObjectImportDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleObjectHandler {

    public String getModuleName() {
        throw new UnsupportedOperationException();
    }

    public String getSearchType() {
        throw new UnsupportedOperationException();
    }

    protected boolean skipCodeMappingLookupCol(DdTable arg0, DdColumn arg1) {
        throw new UnsupportedOperationException();
    }

    public DataObjectBaseDto restoreDsDto(DsEntryObject arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,Map<String,Set<String>>> checkCodeMapping(long arg0, DataObjectBaseDto arg1, DataShareObjectDto arg2) {
        throw new UnsupportedOperationException();
    }

    public void fillupDto(DataObjectBaseDto arg0, DataShareObjectDto arg1) {
        throw new UnsupportedOperationException();
    }

    public Map<Long,CheckMsg> install(long arg0, DataObjectBaseDto arg1, List<DsInstallDto> arg2, Map<String,Map<Long,Long>> arg3, Object arg4) {
        throw new UnsupportedOperationException();
    }

    public DsEntryObject genDsEntry(DataObjectBaseDto arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public boolean handlerInstallMsg(Map<Long,CheckMsg> arg0, ObjectImportDto arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public boolean isSelectRecord() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseBe() {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }

    public List<String> getInfoMessList() {
        throw new UnsupportedOperationException();
    }

    public boolean isSelectAll() {
        throw new UnsupportedOperationException();
    }

    public Class<? extends DataObjectBaseDto> getDtoClass() {
        throw new UnsupportedOperationException();
    }
}
