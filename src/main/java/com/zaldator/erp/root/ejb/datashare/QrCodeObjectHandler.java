/*
 * Module object handler for QR codes that carries each entry's logo image along with exported
 * data. genDsEntry reads the image file named by every distinct logoUpload key and attaches its
 * bytes. restoreDsDto uploads those bytes again and rewrites logoUpload to the newly issued codes.
 * install rejects entries whose mainqrcode code has no registered module. Both transfer methods
 * look up the image EJB afresh through initImageEJB before using it.
 */
package com.zaldator.erp.root.ejb.datashare;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsEntryByte;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.dto.ge.ImageDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QrCodeObjectHandler extends ModuleObjectHandler {

	/**
	 * Set by initImageEJB; it keeps its previous value if the lookup throws.
	 */
	protected ImageLocal imageEJB;

	@Override
	public String getName() {
		return "qrCode";
	}

	@Override
	public String getMenuCode() {
		return "qrCode";
	}

	@Override
	public String getModuleName() {
		return "qrCode";
	}

	@Override
	public String getSearchType() {
		return "coreQrCode";
	}

	@Override
	public String getMess() {
		return "ce01_root.qrCode";
	}

	@Override
	public List<String> getInfoMessList() {
		return null;
	}

	/**
	 * Lookup errors are logged and swallowed, so callers carry on with whatever imageEJB held
	 * before.
	 */
	protected void initImageEJB() {
		try {
			imageEJB = JNDILocator.getInstance().lookupEJB("ImageEJB", ImageLocal.class);
		} catch (Exception e) {
			CawLog.logException(e);
		}
	}

	@Override
	public DsEntryObject genDsEntry(DataObjectBaseDto dto) {
		DsEntryObject entryObject = super.genDsEntry(dto);

		// Tracks logo keys already handled, so an image shared by several entities is attached
		// once.
		Set<String> keySet = new HashSet<>();
		List<DsEntryByte> byteInfos = new ArrayList<>();
		// The list is attached before it is filled, so entries added below appear on entryObject.
		entryObject.setByteInfos(byteInfos);
		initImageEJB();

		for(SqlEntity entity : dto.getEntitys().values()){
			String fileKey = entity.getMainData().getString(1, "logoUpload");
			// The seen-check runs before the empty-check, so an empty key is never added to keySet
			// and is simply skipped each time.
			if(!keySet.contains(fileKey)) {
				if(StringLib.isEmpty(fileKey)) {
					continue;
				}
				keySet.add(fileKey);
				ImageDto imageDto = imageEJB.getImageFile(fileKey, false);
				String filePath = imageDto.getPath();
				// Images without a file path, or whose file cannot be read, are left out without
				// error; the entity still keeps its logoUpload key.
				if(StringLib.isEmpty(filePath)) {
					continue;
				}
				byte[] byteArray = null;
				try {
					byteArray = FileLib.getBytes(new File(filePath));
				} catch (IOException e) {
					continue;
				}
				if(byteArray != null) {
					DsEntryByte entryByte = new DsEntryByte();
					entryByte.setKey(fileKey);
					entryByte.setValue(byteArray);
					// The image's file name goes in the extension slot; restoreDsDto passes it
					// back to uploadImage unchanged.
					entryByte.setExtension(imageDto.getFileName());
					byteInfos.add(entryByte);
				}
			}
		}
		return entryObject;
	}

	@Override
	public DataObjectBaseDto restoreDsDto(
			DsEntryObject entryObj) {
		DataObjectBaseDto dto = super.restoreDsDto(entryObj);
		initImageEJB();
		Map<String, String> keyMap = new HashMap<>();
		// Each byte entry is uploaded as a new image. keyMap links the old key to the returned
		// code, and a later entry with the same key overwrites an earlier one.
		for(DsEntryByte entryByte : entryObj.getByteInfos()){
			if(entryByte == null) {
				continue;
			}
			InputStream inputStream = new ByteArrayInputStream(entryByte.getValue());
			try {
				String photoCode = imageEJB.uploadImage(entryByte.getExtension(), inputStream);
				keyMap.put(entryByte.getKey(), photoCode);
			} catch (IOException | SQLException e)  {
				CawLog.logException(e);
				keyMap.put(entryByte.getKey(), "");
			}
		}
		// Logo keys with no uploaded match keep their old value; failed uploads clear the key.
		for (SqlEntity entity : dto.getEntitys().values()) {
			SqlTable mainData = entity.getMainData();
			String fileKey = mainData.getString(1, "logoUpload");
			if(keyMap.containsKey(fileKey)) {
				mainData.setValue(1, "logoUpload", keyMap.get(fileKey));
			}
		}
		return dto;
	}

	@Override
	public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto,
			List<DsInstallDto> insList,
			Map<String, Map<Long, Long>> depMapping, Object detail) {
		Map<Long, CheckMsg> result = new HashMap<>();
		// Same module check as the data-share handler: any entity whose code names no module
		// yields a message under its key, and then nothing is installed.
		for (long key: dsDto.getEntitys().keySet()) {
			SqlEntity entity = dsDto.getEntitys().get(key);
			SqlTable mainqrcode = entity.getData("mainqrcode");
			if(CawGlobal.getModule(mainqrcode.getValueStr(1, "code")) == null) {
				CheckMsg msg = new CheckMsg();
				msg.setInfo_desc("Module is not exists!");
				result.put(key, msg);
			}
		}
		if(result.size() > 0) {
			return result;
		}
		return super.install(beId, dsDto, insList, depMapping, detail);
	}
}
