package com.zaldator.core.ejb.bean.general.image;

import com.zaldator.core.ejb.bean.general.file.FileEJB;
import com.zaldator.core.ejb.eao.file.FileCurdEao;
import com.zaldator.core.share.dto.ge.FileInfoDto;
import com.zaldator.core.share.dto.ge.ImageDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.restful.ImageRestful;
import com.zaldator.logging.CawLog;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

/**
 * The program's images (product photos, logos): each is kept in the file store (cawfile, see
 * FileEJB) and its code is its file id. A thumbnail, at most THUMB_SIZE pixels a side, is made
 * beside the image the first time it is asked for. The images are served at the REST root
 * (ImageRestful).
 */
@Stateless(name = "ImageEJB")
@Local({ImageLocal.class, ImageRestful.class})
public class ImageEJB implements ImageLocal, ImageRestful {

    static final int THUMB_SIZE = 160;

    private final FileCurdEao fileEao = new FileCurdEao();
    private final FileEJB fileEJB = new FileEJB();

    /** Keeps the image; its code, "" when it could not be kept. */
    @Override
    public String uploadImage(String fileName, InputStream input) throws IOException {
        String name = fileName == null ? "" : fileName;
        int dot = name.lastIndexOf('.');
        long id = fileEao.saveFile(dot > 0 ? name.substring(dot + 1) : "", input.readAllBytes(), name);
        return id > 0 ? String.valueOf(id) : "";
    }

    /** The image of the code (its thumbnail when asked); the path is "" when there is none. */
    @Override
    public ImageDto getImageFile(String imgCode, boolean thumbnail) {
        ImageDto dto = new ImageDto();
        dto.setCode(imgCode == null ? "" : imgCode);
        FileInfoDto info = ConvertLib.toLong(imgCode) > 0 ? fileEJB.getFileInfoDto(ConvertLib.toLong(imgCode)) : null;
        if (info != null && new File(info.getPath()).isFile()) {
            dto.setFileName(info.getFileName());
            File file = new File(info.getPath());
            dto.setPath((thumbnail ? getThumbnail(file) : file).getPath());
        }
        return dto;
    }

    /** The image file of the code (its thumbnail when asked), or null when there is none. */
    @Override
    public File getImage(String imgCode, boolean thumbnail) {
        String path = getImageFile(imgCode, thumbnail).getPath();
        return path.isEmpty() ? null : new File(path);
    }

    /** OK with the image file of the code (its thumbnail when asked), else FILE_NOT_EXISTS. */
    @Override
    public Response wsGetImage(String imgCode, boolean thumbnail) {
        File file = getImage(imgCode, thumbnail);
        if (file == null) {
            return CheckMsgLib.createErrorResp(CawError.FILE_NOT_EXISTS, "");
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return Response.ok(file, type == null ? "application/octet-stream" : type).build();
    }

    /** The thumbnail beside the image, made when missing; the image itself when it is small or no image. */
    private static File getThumbnail(File image) {
        File thumb = new File(image.getPath() + ".thumb.png");
        if (thumb.isFile()) {
            return thumb;
        }
        try {
            BufferedImage src = ImageIO.read(image);
            if (src == null || src.getWidth() <= THUMB_SIZE && src.getHeight() <= THUMB_SIZE) {
                return image;
            }
            double scale = Math.min((double) THUMB_SIZE / src.getWidth(), (double) THUMB_SIZE / src.getHeight());
            int width = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(src.getHeight() * scale));
            BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, width, height, null);
            g.dispose();
            ImageIO.write(dst, "png", thumb);
            return thumb;
        } catch (IOException e) {
            CawLog.logException(e);
            return image;
        }
    }
}
