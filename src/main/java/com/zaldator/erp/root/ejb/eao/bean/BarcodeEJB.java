/*
 * Stateless EJB, exposed through local and REST interfaces, that wraps MacBarcodeLib to create,
 * find and serve barcode images. Each generate call that is not given a key draws a fresh one from
 * CawLib.getUqKey and hands it to the private genBarcodeImage, which writes the file. Module
 * lookups instead ask MacBarcodeLib for the key belonging to a module name and id. The REST
 * methods return that key, the image file as a download, or the decoded zxing Result.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.root.share.interfaces.local.BarcodeLocal;
import com.zaldator.erp.root.share.interfaces.restful.BarcodeRestful;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

@Stateless(name = "ce01_root/BarcodeEJB")
@Local({BarcodeRestful.class, BarcodeLocal.class})
public class BarcodeEJB implements BarcodeLocal,BarcodeRestful{

	//******************************************* inner method *******************************************

	@Override
	public File genBarcodeImage(BarcodeFormat barcodeFormat,String barcodeContent){
		// Width and height of 0 are passed through unchanged; how 0 is sized is left to
		// MacBarcodeLib.
		return genBarcodeImage(barcodeFormat, barcodeContent, 0, 0);
	}

	@Override
	public File genBarcodeImage(BarcodeFormat barcodeFormat,String barcodeContent,int width,int height){
		String barcodeKey = CawLib.getUqKey();
		return genBarcodeImage(barcodeKey, barcodeFormat, barcodeContent, width, height);
	}

	@Override
	public File genBarcodeImage(String moduleName,long moduleId) {
		String barcodeKey = MacBarcodeLib.getBarcodeByModule(moduleName, moduleId);
		if(!StringLib.isEmpty(barcodeKey)){
			return MacBarcodeLib.getBarcode(barcodeKey);
		}
		return null;
	}

	//******************************************* private method *******************************************

	/**
	 *
	 * @param barcodeKey 二维码key
	 * @param barcodeFormat 内容格式
	 * @param barcodeContent 二维码内容
	 * @param width 宽度
	 * @param height 高度
	 * @return 二维码图片
	 */
	private File genBarcodeImage(String barcodeKey, BarcodeFormat barcodeFormat,String barcodeContent,int width,int height){
		// The last two arguments are always passed as null here.
		return MacBarcodeLib.genBarcodeImageFile(barcodeKey, barcodeFormat, barcodeContent, width, height, null, null);
	}

	//******************************************* webService *******************************************
	//restful

	@Override
	public Response wsGenBarcode(BarcodeFormat format, String barcodeContent, int width, int height) {
		// The key is created here rather than inside the overload, so it can be returned to the
		// caller.
		String barcodeKey = CawLib.getUqKey();
		File file = genBarcodeImage(barcodeKey, format, barcodeContent, width, height);
		// A null file turns the reply into an empty key string, still with an ok status.
		if(file == null){
			barcodeKey = "";
		}
		return Response.ok(barcodeKey).build();
	}

	@Override
	public Response wsGenBarcode(String moduleName, long moduleId) {
		String barcodeKey = MacBarcodeLib.getBarcodeByModule(moduleName, moduleId);
		// Whatever key the lookup yields is returned unchecked.
		return Response.ok(barcodeKey).build();
	}

	/**
	 * 获取二维码
	 * @param barcodeKey 二维码key
	 * @return 二维码图片
	 */
	@Override
	public Response wsGetBarcode(String barcodeKey) {
		File imgFile = MacBarcodeLib.getBarcode(barcodeKey);
	    // A null file and a file no longer present on disk both get the FILE_NOT_EXISTS error
	    // response.
	    if(imgFile == null || !imgFile.exists()) {
	    	return CheckMsgLib.createErrorResp(CawError.FILE_NOT_EXISTS, "fileId <= 0");
	    }
	    String filename = "BarcodeData" + barcodeKey;
		try {
			// If encoding throws, the name stays unencoded and the error is only logged.
			filename = URLEncoder.encode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CawLog.logException(e);
		}
		// URLEncoder writes spaces as '+', so this turns them back into spaces for the download
		// name; for example "a b" encodes to "a+b" and becomes "a b" again.
		filename = filename.replace("+", " ");
		ResponseBuilder builder = Response.ok(imgFile);
		builder.type(MediaType.APPLICATION_OCTET_STREAM);
		builder.header("Content-Disposition", "attachment; filename=\"" + filename  + "\"");
		
		// The length is taken from the file on disk.
		builder.header("Content-Length", Long.toString(imgFile.length()));
		return builder.build();
	}

	/**
	 * 获取二维码信息
	 * @param barcodeKey 二维码key
	 * @return 二维码信息
	 */
	@Override
	public Response wsGetBarcodeInfo(String barcodeKey) {
		Result result = MacBarcodeLib.getBarcodeInfo(barcodeKey);
		// A missing decode result gets the same not-exists error as a missing file.
		if(result == null) {
	    	return CheckMsgLib.createErrorResp(CawError.FILE_NOT_EXISTS, "fileId <= 0");
	    }
		return Response.ok(result).build();
	}

}
