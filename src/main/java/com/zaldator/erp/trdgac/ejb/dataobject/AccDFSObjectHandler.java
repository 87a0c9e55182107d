/*
 * Data-object handler for stock voucher generation rules (accDFS), built on the general
 * voucher-rule handler. install checks that the business entity has global and trading settings.
 * It then refuses the whole batch if any entry belongs to a non-inventory module; otherwise it
 * stamps the rules' modify date and user and passes the batch to the parent. beforeCopyCheck adds
 * a buy-X-get-Y setting comparison after the parent's own checks.
 */
package com.zaldator.erp.trdgac.ejb.dataobject;

import com.zaldator.CawContext;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.dataobject.AccDFObjectHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccDFSObjectHandler extends AccDFObjectHandler{
    @Override
    public String getName() {
        return "accDFS";
    }

    @Override
    public String getMenuCode() {
        return "accDFS";
    }

    @Override
    public String getModuleName() {
        return "accDFS";
    }

    @Override
    public String getMess() {
        return "ce01_ac" + "." + "voucherGenerationSC";
    }

    @Override
    public List<String> getInfoMessList() {
        List<String> infoList = new ArrayList<>();
        infoList.add("ce01_trdgac" + "." + "accDFSObjectInfo");
        return infoList;
    }

    /**
     * Both setting lookups must return rows before any entry is looked at; otherwise every entry
     * in insList gets a configuration-not-set message.
     */
    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping, Object detail) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if(beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }

        SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
        if(tradingFile == null || tradingFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_trdg.tradingSetting")));
        }

        List<DsInstallDto> newList = new ArrayList<>();
        // Each entry's entity is found by the entry id, and its module name is read from row 1 of
        // the main data.
        for (DsInstallDto dto: insList) {
            SqlEntity entity = dsDto.getEntitys().get(dto.getId());
            String moduleName = entity.getMainData().getValueStr(1, "module");
            if(TradeUtil.checkInventoryModule(beId, moduleName)) {
                newList.add(dto);
                Module module = CawGlobal.getModule(moduleName);
                if(module != null) {
                    // Without a logged-in user the modifier is recorded as 0; every rule row of
                    // one entity gets the same timestamp.
                    long curUId = 0;
                    if(CawContext.getUser() != null) {
                        curUId = CawContext.getUser().getUid();
                    }
                    long uId = curUId;
                    Date dateTime = new Date();

                    SqlTable accdfrule = entity.getData("accdfrule");

                    for (Iterator rows = accdfrule.iterator(); rows.hasNext();) {
                        int row = (int)rows.next();
                        accdfrule.setValue(row, "modifyDate", dateTime);
                        accdfrule.setValue(row, "modifyUid", uId);
                    }
                }
            } else {
                // The first entry from a non-inventory module ends the loop and returns an error
                // for that entry only, so none of the entries, not even the ones accepted earlier,
                // reach super.install. The message uses the module's display text when the module
                // is known, or else the raw name.
                String desc = CawGlobal.getMess("ce01_trdgac.notGenVoucher").replace("%module%", CawGlobal.getModule(moduleName) == null ? moduleName : CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess()));
                CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
                msg.setInfo(CawGlobal.getMess("ce01_trdgac.notGenStockVoucherModule"));
                msg.setInfo_desc(desc);
                Map<Long, CheckMsg> result = new HashMap<>();
                result.put(dto.getId(), msg);
                return result;
            }
        }

        // Only the accepted entries are passed on, though in this path that is every entry of
        // insList.
        return super.install(beId, dsDto, newList, depMapping, detail);
    }

    @Override
    public boolean isCheckPostingModule()  {
        return false;
    }

    @Override
    public CheckMsg beforeCopyCheck(String moduleName, long accdfId, long toBeId, SqlTable fromBeFile) {
        // A message from the parent's checks is returned as is; the setting comparison runs only
        // when those checks pass.
        CheckMsg msg = super.beforeCopyCheck(moduleName, accdfId, toBeId, fromBeFile);
        if (msg == null) {
            msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
            msg.setType(MsgType.Error);
            // The source entity's flag is read from the settings table passed in, while the
            // target's is looked up by its id.
            boolean fromUseBuyXGetY = isBePluginSettingEnabled(fromBeFile,"enableBuyXGetY");
            boolean toUseBuyXGetY = MacUtil.isBePluginSettingEnabled(toBeId, "enableBuyXGetY");
            // Copying is refused when one entity has buy-X-get-Y enabled and the other does not;
            // the error text names the differing setting.
            if(fromUseBuyXGetY != toUseBuyXGetY){
                String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_bxgy.enableBuyXGetY"));
                msg.setInfo(info);
                msg.setInfo_desc(info);
                return msg;
            }
            // Equal settings on both sides mean the copy may go ahead, so null is returned.
            return null;
        }
        return msg;
    }
}
