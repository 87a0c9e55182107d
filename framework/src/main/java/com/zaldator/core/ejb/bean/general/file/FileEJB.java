package com.zaldator.core.ejb.bean.general.file;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.file.FileCurdEao;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.FileInfoDto;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The program's file store: an uploaded file is copied into the folder of the setting
 * caw.file.dir and listed in cawfile (FileCurdEao); it is found again by its id there.
 */
@Stateless(name = "FileEJB")
@Local(FileLocal.class)
public class FileEJB implements FileLocal {

    private final FileCurdEao fileEao = new FileCurdEao();

    /** Where the file of the id lies; "" when there is none. */
    @Override
    public String getFilePath(long fileId) {
        FileInfoDto info = getFileInfoDto(fileId);
        return info == null ? "" : info.getPath();
    }

    /** The file of the id, or null when cawfile has none. */
    @Override
    public FileInfoDto getFileInfoDto(long fileId) {
        MacQuery query = new MacQuery("select * from cawfile where id = :id");
        query.addParam("id", fileId);
        SqlTable table = CawDs.getSqlResult(query);
        if (table == null || table.size() == 0) {
            return null;
        }
        FileInfoDto info = new FileInfoDto();
        info.setId(table.getLong(1, "id"));
        info.setFileName(table.getString(1, "fileName"));
        info.setPath(table.getString(1, "path"));
        info.setSize(table.getLong(1, "size"));
        String type = URLConnection.guessContentTypeFromName(info.getFileName());
        info.setContentType(type == null ? "application/octet-stream" : type);
        return info;
    }

    /** Keeps a copy of the file under the name given; OK with the new file id, else the error. */
    @Override
    public Response uploadFile(File file, String fileName) {
        if (file == null || !file.isFile()) {
            return CheckMsgLib.createErrorResp(CawError.FILE_NOT_EXISTS, "");
        }
        String name = fileName == null || fileName.isEmpty() ? file.getName() : fileName;
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot + 1) : "";
        try {
            long id = fileEao.saveFile(extension, Files.readAllBytes(file.toPath()), name);
            if (id <= 0) {
                return CheckMsgLib.createErrorResp(CawError.FAILED, "");
            }
            return Response.ok(id).build();
        } catch (IOException e) {
            CawLog.logException(e);
            return CheckMsgLib.createExcepResp(e, "");
        }
    }

    /** OK with the file of the id as entity and its name in the header "fileName", else the error. */
    @Override
    public Response getFile(Long fileId) {
        FileInfoDto info = fileId == null ? null : getFileInfoDto(fileId);
        File file = info == null ? null : new File(info.getPath());
        if (file == null || !file.isFile()) {
            return CheckMsgLib.createErrorResp(CawError.FILE_NOT_EXISTS, "");
        }
        return Response.ok(file, info.getContentType()).header("fileName", info.getFileName()).build();
    }
}
