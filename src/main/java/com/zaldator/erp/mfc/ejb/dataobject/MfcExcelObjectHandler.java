/*
 * Moves manufacturing Excel export definitions between systems as data-share entries, carrying
 * their business-entity references and attached files. fillupDto records each beId in a row's
 * beList as a dependency, genDsEntry packs each file's bytes and name beside the JSON of the DTO,
 * restoreDsDto re-uploads those bytes and repoints fileId, and install rewrites beList to target
 * ids before the parent install. Files travel keyed by the old fileId as a string, shared by
 * fileCodeMap and the byte entries.
 */
package com.zaldator.erp.mfc.ejb.dataobject;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsEntryByte;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.dto.ge.FileInfoDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.mfc.share.dataobject.dto.MfcExcelObjectDto;
import com.zaldator.logging.CawLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class MfcExcelObjectHandler extends ModuleObjectHandler {

	/**
	 * Cached file service; read it through getFileEJB, since it stays null until a lookup
	 * succeeds.
	 */
	FileLocal fileEJB; 
	public FileLocal getFileEJB() {
		// A failed lookup is only logged, so callers must check for null, and the lookup is
		// retried on the next call.
		if(fileEJB==null){
			try {
				fileEJB = JNDILocator.getInstance().lookupEJB("FileEJB", FileLocal.class);
			} catch (Exception e) {
				CawLog.logException(e);
			}
		}		
		return fileEJB;
	}
	
	@Override
	public String getName() {
		return "mfcexcel";
	}

	@Override
	public String getMenuCode() {
		return "mfcExport";
	}

	@Override
	public String getModuleName() {
		return "mfcexcel";
	}
	@Override
	public String getMess() {
		return "ce01_mfc.mfcExport"; 
	}
	@Override 
	public List<String> getInfoMessList() {
		return null;
	}

	@Override
	public Class<? extends DataObjectBaseDto> getDtoClass() {
		return MfcExcelObjectDto.class;
	}

	@Override
	public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
		super.fillupDto(dto, dsDto);
		// With no keys, the dependency map is left as the parent filled it.
		if (dto.getKeys().isEmpty()) {
			return;
		}
		for (SqlEntity entity : dto.getEntitys().values()) {
			SqlTable mfcexcel = entity.getMainData();
			String bePattern = "beId"; 
			// Reuses any list already registered under beId, so ids from every entity accumulate
			// into one list that is put back after each entity.
			List<StLookupDto> beFilterDtoList = dto.getSysAddDependce().get(bePattern);
			if(beFilterDtoList==null) {
				beFilterDtoList = new ArrayList<>();
			}
			String beList = mfcexcel.getValueStr(1, "beList");
			String[] beIds = beList.split(",");
			for(int j=0; j<beIds.length; j++){
				long beId = ConvertLib.toLong(beIds[j]);
				// Non-positive ids are skipped: for beList "3,0,7", lookups for 3 and 7 are added
				// and 0 is dropped; an id already present is not added again.
				if(beId>0){
					StLookupDto stLookupDto = StLookupLib.getDto(bePattern, beId);
					if(!beFilterDtoList.contains(stLookupDto)){
						beFilterDtoList.add(stLookupDto);
					}
				}
			}
			dto.getSysAddDependce().put(bePattern, beFilterDtoList);
		}
	}
	@Override
	public DsEntryObject genDsEntry(DataObjectBaseDto dto){
			DsEntryObject entryObj = super.genDsEntry(dto);
			if(!(dto instanceof MfcExcelObjectDto)){
				return entryObj;
			}
			// set byte
			MfcExcelObjectDto mfcExcelObjectDto = (MfcExcelObjectDto) dto;
			Map<String, String> fileCodeMap = mfcExcelObjectDto.getFileCodeMap();
			List<DsEntryByte> byteInfos = entryObj.getByteInfos();
			if(byteInfos==null){
				byteInfos = new ArrayList<>();
				entryObj.setByteInfos(byteInfos);
			}
			// Without the file service, the entry is returned before its JSON value is set, so it
			// holds only what the parent produced.
			getFileEJB();
			if(fileEJB==null){
				CawLog.error("error : fileEJB is null ");
				return entryObj;
			}
			for (SqlEntity entity : dto.getEntitys().values()) {
				SqlTable mfcexcel = entity.getMainData();
				long fileId = mfcexcel.getLong(1, "fileId");
				if(fileId<=0){
					continue;
				}
				FileInfoDto fileDto = fileEJB.getFileInfoDto(fileId);
				String filePath = fileEJB.getFilePath(fileId);
				// The name is recorded under the old fileId string before reading; if the read
				// fails, no bytes are added, and restoreDsDto then leaves that row's fileId
				// unchanged.
				if(fileDto!=null && !StringLib.isEmpty(filePath)){
					String key = fileId + "";
					fileCodeMap.put(key, fileDto.getFileName());
					byte[] byteArray = null;
					try {
						byteArray = FileLib.getBytes(new File(filePath));
					} catch (Exception e) {
						CawLog.logException(e);
						continue;
					}
					String extension = "";
					// The extension is taken from the last dot of the full path, so
					// "/data/plan.xlsx" gives ".xlsx"; with no dot after position zero it stays
					// empty.
					int index = filePath.lastIndexOf('.');
					if(index>0){
						extension = filePath.substring(index);
					}
					if(byteArray!=null){
						DsEntryByte entryByte = new DsEntryByte();
						entryByte.setKey(key); 			// fileId
						entryByte.setValue(byteArray);
						entryByte.setExtension(extension);
						byteInfos.add(entryByte);
					}
				}
			}
			// Serialized after the loop so the value includes the fileCodeMap entries just filled.
			entryObj.setValue(JSON.toJSONString(mfcExcelObjectDto));
			return entryObj;
	}
	
	@Override
	public DataObjectBaseDto restoreDsDto(DsEntryObject entryObj){
		DataObjectBaseDto dto = super.restoreDsDto(entryObj);
		if(!(dto instanceof MfcExcelObjectDto)){
			return dto;
		}
		// re-upload the packed files and point fileId at the new ids
		MfcExcelObjectDto mfcExcelObjectDto = (MfcExcelObjectDto) dto;
		Map<String, String> fileCodeMap = mfcExcelObjectDto.getFileCodeMap();
		if(fileCodeMap==null || fileCodeMap.isEmpty()){
			return dto;
		}
		Map<String,DsEntryByte> byteMap = new HashMap<String, DsEntryByte>();
		for(DsEntryByte entryByte : entryObj.getByteInfos()){
			byteMap.put(entryByte.getKey(), entryByte);
		}
		getFileEJB();
		if(fileEJB==null){
			CawLog.error("error : fileEJB is null ");
			return dto;
		}
		Map<Long,Long> newFileIdMap = new HashMap<>();
		for (SqlEntity entity : dto.getEntitys().values()) {
			SqlTable mfcexcel = entity.getMainData();
			long fileId = mfcexcel.getLong(1, "fileId");
			if(fileId<=0){
				continue;
			}
			String key = fileId + "";
			String fileName = fileCodeMap.get(key);
			// Rows whose file was not packed keep their old fileId.
			if(fileName==null){
				continue;
			}
			DsEntryByte entryByte = byteMap.get(key);
			if(entryByte == null){
				continue;
			}
			// Several rows sharing one old fileId upload the file once; later rows reuse the id
			// stored in newFileIdMap.
			if(newFileIdMap.containsKey(fileId)){
				mfcexcel.setValue(1, "fileId", ConvertLib.toLong(newFileIdMap.get(fileId)));
				continue;
			}else{
				long newId = 0;
				InputStream inputStream = new ByteArrayInputStream(entryByte.getValue());
				try {
					File file = FileLib.createTempFile("installMfcExcel_" +key, entryByte.getExtension());
					FileLib.writeStream(inputStream, file);
					Response resp = fileEJB.uploadFile(file, fileName); 
					// Only status 200 counts as success; any other status leaves newId at 0, which
					// is written to the row but not cached, so the next row with that fileId
					// uploads again.
					if(resp.getStatus()==200){ 
						newId = ConvertLib.toLong(resp.getEntity());
						newFileIdMap.put(fileId, newId);
					}
				} catch (Exception e) {
					// On an exception the error is logged and the row's fileId is set to 0.
					CawLog.logException(e);
				}
				mfcexcel.setValue(1, "fileId", newId);
			}	
		}
		return dto;
	}

	@Override
	public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
		String bePattern = "beId"; 
		List<StLookupDto> beDtoList = dsDto.getSysAddDependce().get(bePattern);
		// Maps old beIds to target ids from the lookups recorded under beId.
		Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePattern, beDtoList);
		for (SqlEntity entity : dsDto.getEntitys().values()) {
			SqlTable mfcexcel = entity.getMainData();
			String beList = mfcexcel.getValueStr(1, "beList");
			StringBuffer newBeList = new StringBuffer(); 
			String[] beIds = beList.split(",");
			// Ids with no positive mapping are dropped: with beIdMap {3→12}, beList "3,7" becomes
			// "12", and commas go only between kept ids.
			for(int j=0; j<beIds.length; j++){
				long oldBeId = ConvertLib.toLong(beIds[j]);
				long newBeId = ConvertLib.toLong(beIdMap.get(oldBeId));
				if(newBeId>0){
					if(!newBeList.toString().isEmpty()) {
						newBeList.append(",");
					}
					newBeList.append(newBeId);
				}
			}
			mfcexcel.setValue(1, "beList", newBeList.toString());
		}
		// beList is rewritten on the DTO first, so the parent install works with the target ids.
		return super.install(beId, dsDto, insList, depMapping, detail);
	}





}
