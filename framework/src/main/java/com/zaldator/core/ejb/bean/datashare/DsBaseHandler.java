package com.zaldator.core.ejb.bean.datashare;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A shared record's handler: the record travels as the JSON of its dto (restoreDsDto), and installing
 * saves each chosen entity of the dto through its module, noting the new id of each shared id in
 * depMapping (module, shared id, new id). Subclasses fill the dto and map their own codes.
 */
public class DsBaseHandler {

    /** The base fills nothing: a subclass adds what its records carry. */
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
    }

    public Map<Long,CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String,Map<Long,Long>> depMapping) {
        return installEntities(beId, dsDto, insList, depMapping);
    }

    public DsBaseDto restoreDsDto(long beId, DsEntryObject entry) {
        if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
            return null;
        }
        return (DsBaseDto) JSON.parseObject(entry.getValue(), getDtoClass());
    }

    public Class<?> getDtoClass() {
        return DsBaseDto.class;
    }

    /** Saves each entity of dsDto that insList names into business entity beId; the messages by shared id. */
    public static Map<Long,CheckMsg> installEntities(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String,Map<Long,Long>> depMapping) {
        Map<Long,CheckMsg> msgs = new LinkedHashMap<>();
        CawEntityCurdAction curd = new CawEntityCurdAction();
        for (DsInstallDto ins : insList) {
            SqlEntity entity = dsDto.getEntitys().get(ins.getId());
            if (entity == null) {
                msgs.put(ins.getId(), CheckMsgLib.createMsg(CawError.EMPTY_RESULT, dsDto.getModuleType() + " " + ins.getCode()));
                continue;
            }
            SqlTable main = entity.getMainData();
            if (main.isFieldExist("beId")) {
                main.setValue(1, "beId", beId);
            }
            SeSaveParam param = new SeSaveParam(dsDto.getModuleType());
            param.setSqlEntity(entity);
            CheckResult result = curd.updateEntity(param);
            if (result.isPass()) {
                ins.setEntityId(result.getEntityId());
                depMapping.computeIfAbsent(dsDto.getModuleType(), k -> new LinkedHashMap<>()).put(ins.getId(), result.getEntityId());
            }
            msgs.put(ins.getId(), result.isPass() || result.getMsgs().isEmpty() ? new CheckMsg() : result.getMsgs().get(0));
        }
        return msgs;
    }
}
