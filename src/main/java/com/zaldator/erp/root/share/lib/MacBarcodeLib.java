/*
 * Generates QR and other ZXing barcode images as JPEG files under the shared document path, and
 * decodes them back. Each image gets a fresh unique key, and the file name is derived from that
 * key. For a module record, the content, logo, quiet zone and colour come from the module's QR
 * settings tables, and the key is cached per record so that regenerating deletes the previous
 * image. Calls narrow down through the genBarcodeImageFile overloads: settings tables are loaded,
 * text is built from the rules, then the final overload encodes, crops, writes and draws the logo.
 * init prepares the folder and the cache, and wipes every stored image.
 */
package com.zaldator.erp.root.share.lib;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.logging.CawLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class MacBarcodeLib {

    /**
     * Root folder for all barcode images and downloaded logos, resolved once when the class loads.
     */
    private static final String appDocPath = CawLib.getPath_DbShare();

    /**
     * Maps a lookup type to its access module through the search info; an unknown type returns
     * false.
     */
    public static boolean isLookupSupport(String lookupType) {
        StSearchInfo stInfo = CawGlobal.getSearchInfo(lookupType);
        if (stInfo != null) {
            return isModuleSupport(stInfo.getAccessModule());
        } else {
            return false;
        }
    }

    /**
     * Reads the useQrCode flag from the first row of the module's QR main settings; an empty
     * module name returns false without a query.
     */
    public static boolean isModuleSupport(String moduleName) {
        if (StringLib.isEmpty(moduleName)) {
            return false;
        }
        SqlTable mainqrcode = RootUtil.getQrCodeMainData(moduleName);
        return mainqrcode.getBoolean(1, "useQrCode");
    }

    /**
     * Returns "" when the lookup type has no search info; otherwise the key of a new image for
     * that record.
     */
    public static String getBarcode(String lookupType, long lookupId) {
        StSearchInfo stInfo = CawGlobal.getSearchInfo(lookupType);
        if (stInfo != null) {
            return getBarcodeByModule(stInfo.getAccessModule(), lookupId);
        }
        return "";
    }

    /**
     * Passes empty content and zero sizes, so the text is built from the module's QR rules and the
     * size falls back to 256.
     */
    public static String getBarcodeByModule(String moduleName, long lookupId) {
        if (StringLib.isEmpty(moduleName)) {
            return "";
        }
        return genBarcodeImage(BarcodeFormat.QR_CODE, "", 0, 0, moduleName, lookupId);
    }

    public static String genBarcodeImage(BarcodeFormat barcodeFormat, String barcodeContent) {
        return genBarcodeImage(barcodeFormat, barcodeContent, 0, 0);
    }

    public static String genBarcodeImage(BarcodeFormat barcodeFormat, String barcodeContent, int width, int height) {
        return genBarcodeImage(barcodeFormat, barcodeContent, width, height, null, null);
    }

    /**
     * Returns the new key only when the image file really exists on disk; any generation failure
     * gives "".
     */
    public static String genBarcodeImage(BarcodeFormat barcodeFormat, String barcodeContent, int width, int height, String moduleName, Long moduleId) {
        String barcodeKey = getBarcodeKey(moduleName, moduleId);
        File barcodeImage = genBarcodeImageFile(barcodeKey, barcodeFormat, barcodeContent, width, height, moduleName, moduleId);
        if (barcodeImage == null || !barcodeImage.exists()) {
            return "";
        } else {
            return barcodeKey;
        }
    }

    /**
     * Renders unsaved settings as a preview. Module id 0 means no record data is loaded, so each
     * data field shows "xxxx" unless it has a fixed textValue, and the key is not cached.
     */
    public static String genPreviewBarcodeImage(SqlTable mainqrcode, SqlTable qrcoderule) {
        String moduleName = mainqrcode.getValueStr(1, "code");
        String barcodeKey = getBarcodeKey(moduleName, 0L);
        File barcodeImage = genBarcodeImageFile(barcodeKey, BarcodeFormat.QR_CODE, "", 0, 0, moduleName, 0L, mainqrcode, qrcoderule);
        if (barcodeImage == null || !barcodeImage.exists()) {
            return "";
        } else {
            return barcodeKey;
        }
    }

    public static File genBarcodeImageFile(BarcodeFormat barcodeFormat, String barcodeContent, int width, int height) {
        return genBarcodeImageFile(barcodeFormat, barcodeContent, width, height, null, null);
    }

    public static File genBarcodeImageFile(BarcodeFormat barcodeFormat, String barcodeContent, int width, int height, String moduleName, Long moduleId) {
        String barcodeKey = getBarcodeKey(moduleName, moduleId);
        return genBarcodeImageFile(barcodeKey, barcodeFormat, barcodeContent, width, height, moduleName, moduleId);
    }

    public static File genBarcodeImageFile(String barcodeKey, BarcodeFormat barcodeFormat, String barcodeContent, int width, int height, String moduleName, Long moduleId) {
        SqlTable mainqrcode = null;
        SqlTable qrcoderule = null;
        // Settings tables are loaded only for a real record (non-empty name, non-zero id);
        // otherwise both stay null and a plain barcode is drawn.
        if (!StringLib.isEmpty(moduleName) && ConvertLib.toLong(moduleId) != 0L) {
            mainqrcode = RootUtil.getQrCodeMainData(moduleName);
            qrcoderule = RootUtil.getQrCodeRuleData(moduleName);
        }
        return genBarcodeImageFile(barcodeKey, barcodeFormat, barcodeContent, width, height, moduleName, moduleId, mainqrcode, qrcoderule);
    }

    public static File genBarcodeImageFile(String barcodeKey, BarcodeFormat barcodeFormat, String barcodeContent,
                                           int width, int height, String moduleName, Long moduleId, SqlTable mainqrcode, SqlTable qrcoderule) {
        // With settings, the requested width and height are ignored and 256x256 is used.
        if (mainqrcode != null && qrcoderule != null) {
            width = 256;
            height = 256;
            // Adds a column to the caller's main settings table so that the final content can be
            // read back from row 1 after the call.
            mainqrcode.addField(new SqlTableField("barcodeContent", String.class));
            if (StringLib.isEmpty(barcodeContent)) {
                // "text" builds a multi-line string: the title, then one line per rule in priority
                // order. "link" encodes the first rule's linkUrl. Any other type leaves the
                // content empty, and it later becomes a single space.
                if (mainqrcode.getValueStr(1, "qrType").equals("text")) {
                    StringBuffer sb = new StringBuffer();
                    // Per-call cache of record rows by table name, so several rules on the same
                    // table cost one query.
                    HashMap<String, SqlTable> datas = new HashMap<String, SqlTable>();
                    sb.append(mainqrcode.getValueStr(1, "title")).append("\n");
                    RootUtil.changeOrder(qrcoderule, "priority");
                    for (int i = 1; i <= qrcoderule.size(); i++) {
                        String textField = qrcoderule.getValueStr(i, "textField");
                        if (!textField.isEmpty()) {
                            if (qrcoderule.getBoolean(i, "textUseLabel")) {
                                sb.append(qrcoderule.getValueStr(i, "textLabel"));
                                sb.append(":");
                            }
                            // textField is either "udfStr" for a fixed text, "table.field" for a
                            // column value, or "table.field.x" to follow a lookup id, where x "c"
                            // shows the target's code and any other x shows its desc.
                            if (textField.equals("udfStr")) {
                                sb.append(qrcoderule.getValueStr(i, "textValue")).append("\n");
                            } else {
                                String[] splits = textField.split("\\.");
                                String tableName = splits[0];
                                String filedName = splits[1];
                                String lookUpField = "";
                                if (splits.length == 3) {
                                    lookUpField = splits[2];
                                }
                                // A non-empty textValue overrides the record data even for table
                                // fields.
                                if (!StringLib.isEmpty(qrcoderule.getValueStr(i, "textValue"))) {
                                    sb.append(qrcoderule.getValueStr(i, "textValue"));
                                } else {
                                    SqlTable table = datas.get(tableName);
                                    if (table == null && ConvertLib.toLong(moduleId) != 0L) {
                                        table = RootUtil.getQrCodeSearchData(tableName, moduleId);
                                        datas.put(tableName, table);
                                    }
                                    if (table != null && table.size() > 0) {
                                        if (lookUpField.isEmpty()) {
                                            Object value = table.getValue(1, filedName);
                                            // Dates are formatted with DateLib; every other value
                                            // uses its string form.
                                            if (value != null && value instanceof Date) {
                                                sb.append(DateLib.dateToString((Date) value));
                                            } else {
                                                sb.append(table.getValueStr(1, filedName));
                                            }
                                        } else {
                                            // Finds the lookup target table via the column's
                                            // default pattern, then its search info's access
                                            // module, then that module's main table.
                                            String lookUpTableName = "";
                                            long lookUpId = table.getLong(1, filedName);
                                            DdTable ddTable = CawGlobal.getDDTable(tableName);
                                            DdColumn col = ddTable.getColumn().get(filedName);
                                            StSearchInfo stSearch = CawGlobal.getSearchInfo(col.getDefPattern());
                                            if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                                                Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                                                if (chkModule != null) {
                                                    lookUpTableName = chkModule.getMainTable();
                                                }
                                            }
                                            // If no target table resolves, the newline is written
                                            // here and continue skips the one at the end, so each
                                            // rule still yields exactly one line.
                                            if (lookUpTableName.isEmpty()) {
                                                sb.append("\n");
                                                continue;
                                            }
                                            SqlTable lookUpTable = RootUtil.getQrCodeSearchData(lookUpTableName, lookUpId);
                                            if (lookUpTable != null && lookUpTable.size() > 0) {
                                                sb.append(lookUpTable.getValueStr(1, lookUpField.equals("c") ? "code" : "desc"));
                                            }
                                        }
                                    } else {
                                        // Placeholder when no row is found, for example in a
                                        // preview where the id is 0.
                                        sb.append("xxxx");
                                    }
                                }
                                sb.append("\n");
                            }
                        }
                    }
                    barcodeContent = sb.toString();
                } else if (mainqrcode.getValueStr(1, "qrType").equals("link")) {
                    barcodeContent = qrcoderule.getValueStr(1, "linkUrl");
                }
                mainqrcode.setValue(1, "barcodeContent", barcodeContent);
            } else {
                // Content passed in by the caller is encoded as given, and the recorded field is
                // left blank.
                mainqrcode.setValue(1, "barcodeContent", "");
            }
            File LogoImg = null;
            if (mainqrcode.getBoolean(1, "useLogo")) {
                // An uploaded logo takes precedence over a logo URL; lookup or read failures are
                // only logged, and the code is drawn without a logo.
                if (!StringLib.isEmpty(mainqrcode.getValueStr(1, "logoUpload"))) {
                    try {
                        ImageLocal imageEJB = JNDILocator.getInstance().lookupEJB("ImageEJB", ImageLocal.class);
                        LogoImg = imageEJB.getImage(mainqrcode.getValueStr(1, "logoUpload"), true);
                    } catch (Exception ex) {
                        CawLog.logException(ex);
                    }
                } else if (!StringLib.isEmpty((mainqrcode.getValueStr(1, "logoUrl")))) {
                    String logoUrlStr = mainqrcode.getValueStr(1, "logoUrl");
                    // The downloaded logo is kept in the barcode folder under its last URL
                    // segment, e.g. ".../img/logo.png" becomes BarcodeDatalogo.png.jpg. Later
                    // calls reuse it until init clears the folder.
                    String[] splits = logoUrlStr.split("\\/");
                    String filePath = getBarcodePath(splits[splits.length - 1]);
                    LogoImg = new File(filePath);
                    if (LogoImg == null || !LogoImg.exists()) {
                        try {
                            URL url = new URL(logoUrlStr);
                            URLConnection conn = url.openConnection();
                            // Bypasses URL caches so that a fresh copy is fetched when the local
                            // file is missing.
                            conn.setUseCaches(false);
                            FileLib.copyFile(new BufferedInputStream(conn.getInputStream()), filePath);
                            LogoImg = new File(filePath);
                        } catch (Exception ex) {
                            CawLog.logException(ex);
                        }
                    }
                }
            }
            // The margin flag gives a quiet zone of one module, or none.
            int margin = 0;
            if (mainqrcode.getBoolean(1, "margin")) {
                margin = 1;
            }
            MatrixToImageConfig config = new MatrixToImageConfig();
            if (!StringLib.isEmpty(mainqrcode.getValueStr(1, "color"))) {
                String colorStr = mainqrcode.getValueStr(1, "color");
                Color color = RootUtil.getCawInputColor(colorStr);
                // Dark modules take the configured colour on an opaque white (ARGB) background.
                config = new MatrixToImageConfig(color.getRGB(), 0xFFFFFFFF);
            }
            return genBarcodeImageFile(barcodeKey, barcodeFormat, barcodeContent, width, height, moduleName, moduleId, LogoImg, margin, config);
        } else {
            // Without settings there is no logo and no quiet zone, and the library's default
            // colours are used.
            return genBarcodeImageFile(barcodeKey, barcodeFormat, barcodeContent, width, height, moduleName, moduleId, null, 0, new MatrixToImageConfig());
        }
    }

    public static File genBarcodeImageFile(String barcodeKey, BarcodeFormat barcodeFormat, String barcodeContent,
                                           int width, int height, String moduleName, Long moduleId,
                                           File LogoImg, int margin, MatrixToImageConfig matrixToImageConfig) {
        File file = null;
        try {
            // Non-positive sizes default to 256 pixels.
            if (width <= 0) {
                width = 256;
            }
            if (height <= 0) {
                height = 256;
            }
            // The writer does not accept empty content, so a single space is encoded instead.
            if (StringLib.isEmpty(barcodeContent)) {
                barcodeContent = " ";
            }
            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level M error correction; the margin hint is the quiet-zone width in modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, margin);
            BitMatrix bitMatrix = new MultiFormatWriter().encode(barcodeContent, barcodeFormat, width, height, hints);


            // crop the matrix to the area actually covered by the code
            if (margin > 0) {
                // rec holds {left, top, width, height}. Copying from that offset drops the white
                // padding the writer adds to reach the requested size, then a quiet zone of margin
                // modules is put back. So with a margin the image can come out smaller than 256.
                int[] rec = bitMatrix.getEnclosingRectangle();
                // the top-left finder pattern is 7 modules wide, which gives the module size in pixels
                int moduleSize = 0;
                // Example: a 21-module code drawn at 11 px per module has a finder run of 77 px,
                // so pad is 11 and the 231 px code becomes 253 px wide.
                while (moduleSize < rec[2] && bitMatrix.get(rec[0] + moduleSize, rec[1])) {
                    moduleSize++;
                }
                // The max with 1 keeps at least one pixel of padding when the measured run is
                // under 7 pixels.
                int pad = margin * Math.max(1, moduleSize / 7);
                int resWidth = rec[2] + 2 * pad;
                int resHeight = rec[3] + 2 * pad;

                BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
                resMatrix.clear();
                for (int i = 0; i < rec[2]; i++) {
                    for (int j = 0; j < rec[3]; j++) {
                        if (bitMatrix.get(i + rec[0], j + rec[1])) {
                            resMatrix.set(i + pad, j + pad);
                        }
                    }
                }
                bitMatrix = resMatrix;
            }
            // Directories are created again here, so generation still works if init was not called
            // or the folder was removed.
            File barcodeDir = new File(appDocPath, "fileData" + File.separator + "barcode");
            if (!barcodeDir.getParentFile().exists()) {
                barcodeDir.getParentFile().mkdirs();
            }
            if (!barcodeDir.exists()) {
                barcodeDir.mkdir();
            }

            String filePath = getBarcodePath(barcodeKey);

            file = new File(filePath);
            // Written first as a plain code; writeLogo then re-reads the same file, draws on it
            // and overwrites it.
            MatrixToImageWriter.writeToPath(bitMatrix, "jpg", file.toPath(), matrixToImageConfig);
            writeLogo(file, margin, LogoImg);


            // Only real records are cached as "module^v^id", e.g. "inv^v^42", so the next
            // getBarcodeKey for that record deletes this file.
            if (!StringLib.isEmpty(moduleName) && ConvertLib.toLong(moduleId) != 0L) {
                CawCache.putObject("erp_barcodeList", moduleName + "^v^" + moduleId, barcodeKey);
            }
        } catch (Exception e) {
            // On any error the method returns null, and the String-returning callers turn that
            // into "".
            file = null;
            CawLog.logException(e);
        }
        return file;
    }

    /**
     * Re-reads the JPEG, draws the logo square at one fifth of the image width in the centre and,
     * when a quiet zone was used, a 1 px rectangle at the edge, then writes it back as JPEG.
     * Example: a 253 px image gets a 50 px logo at (101, 101). Errors are logged and the file
     * stays as written.
     */
    private static void writeLogo(File barcodeImg, int margin, File LogoImg) {
        try {
            if (barcodeImg == null || !barcodeImg.exists()) {
                return;
            }
            BufferedImage barcodeImage = ImageIO.read(barcodeImg);
            Graphics2D g = barcodeImage.createGraphics();
            BufferedImage logoImage = null;
            if (LogoImg != null && LogoImg.exists()) {
                logoImage = ImageIO.read(LogoImg);
                int widthLogo = barcodeImage.getWidth() / 5;
                int heightLogo = barcodeImage.getWidth() / 5;
                int x = (barcodeImage.getWidth() - widthLogo) / 2;
                int y = (barcodeImage.getHeight() - heightLogo) / 2;
                if (logoImage != null) {
                    g.drawImage(logoImage, x, y, widthLogo, heightLogo, null);
                }
            }
            if (margin > 0) {
                g.drawRoundRect(0, 0, barcodeImage.getWidth() - 1, barcodeImage.getHeight() - 1, 2, 2);
                g.setStroke(new BasicStroke(1));
                g.setColor(Color.BLACK);
                g.drawRect(0, 0, barcodeImage.getWidth() - 1, barcodeImage.getHeight() - 1);
            }
            g.dispose();
            if (logoImage != null) {
                logoImage.flush();
            }
            barcodeImage.flush();
            ImageIO.write(barcodeImage, "jpg", barcodeImg);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    /**
     * Returns the File for the key's path without checking that it exists; an empty key gives
     * null.
     */
    public static File getBarcode(String barcodeKey) {
        File file = null;
        if (StringLib.isEmpty(barcodeKey)) {
            return file;
        }
        String filePath = getBarcodePath(barcodeKey);
        file = new File(filePath);
        return file;
    }

    /**
     * Decodes the stored image with ZXing as UTF-8. An empty key, a missing file or a failed
     * decode (logged) all give null.
     */
    public static Result getBarcodeInfo(String barcodeKey) {
        Result result = null;
        if (StringLib.isEmpty(barcodeKey)) {
            return result;
        }
        String filePath = getBarcodePath(barcodeKey);
        File imgFile = new File(filePath);
        if (imgFile != null && imgFile.exists()) {
            try {
                BufferedImage image = ImageIO.read(imgFile);
                MultiFormatReader formatReader = new MultiFormatReader();
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
                Hashtable hints = new Hashtable();
                hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
                result = formatReader.decode(binaryBitmap, hints);
            } catch (Exception e) {
                CawLog.logException(e);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Deletes the image cached for this record, if any, then always issues a new unique key,
     * drawing again while a file with that key already exists. Keys are therefore never reused,
     * and an empty module name or zero id just skips the deletion.
     */
    protected static String getBarcodeKey(String moduleName, Long moduleId) {
        String barcodeKey = "";
        if (!StringLib.isEmpty(moduleName) && ConvertLib.toLong(moduleId) != 0L) {
            barcodeKey = ConvertLib.toString(CawCache.getObject("erp_barcodeList", moduleName + "^v^" + moduleId));
        }
        if (!StringLib.isEmpty(barcodeKey)) {
            String filePath = getBarcodePath(barcodeKey);
            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                imgFile.delete();
            }
        }
        barcodeKey = CawLib.getUqKey();
        while (new File(getBarcodePath(barcodeKey)).exists()) {
            barcodeKey = CawLib.getUqKey();
        }
        return barcodeKey;
    }

    /**
     * For key K the path is <appDocPath>/fileData/barcode/BarcodeDataK.jpg.
     */
    private static String getBarcodePath(String barcodeKey) {
        return appDocPath + File.separator + "fileData"
                + File.separator + "barcode" + File.separator
                + "BarcodeData" + barcodeKey + ".jpg";
    }

    /**
     * Sets up the barcode folder and the key cache of up to 1000 entries, then deletes every file
     * in the folder, so images and downloaded logos from earlier runs do not survive.
     */
    public static void init() {
        File barcodeDir = new File(appDocPath, "fileData" + File.separator + "barcode");
        if (!barcodeDir.getParentFile().exists()) {
            barcodeDir.getParentFile().mkdirs();
        }
        if (!barcodeDir.exists()) {
            barcodeDir.mkdir();
        }
        if (!CawCache.isCacheExist("erp_barcodeList")) {
            CawCache.addSelfPopulatingCache("erp_barcodeList", 1000L, 0L, false, new CawCacheEntryFactory());
        }
        if (barcodeDir.exists()) {
            File[] files = barcodeDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
