/*
 * Covers the file store and the image store. Files go into a temporary directory, given to the
 * code through the property caw.file.dir. FileEJB and ImageEJB are bound with TestNaming under
 * their local interfaces, and the tests call new instances directly. One test uploads a report
 * template and reads it back by id. The other uploads a PNG by code, checks its thumbnail and
 * original name, and checks how StringLib.handleHtmlImage rewrites image sources in HTML.
 */
package com.zaldator.core.ejb.bean.general.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.bean.general.image.ImageEJB;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.ireport.base.CawJrXmlEJB;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Files and images kept in the file store (caw.file.dir, cawfile) and read back by id or code. */
public class FileEJBTest {

    /**
     * The temporary store directory, shared by both tests, and the place the template file is
     * written.
     */
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_fwejb");
        TestResponses.install();
        dir = Files.createTempDirectory("caw-files").toFile();
        // Set before any store call, since the stored files are expected under this directory.
        System.setProperty("caw.file.dir", dir.getPath());
        TestNaming.bind("FileEJB", FileLocal.class, new FileEJB());
        TestNaming.bind("ImageEJB", ImageLocal.class, new ImageEJB());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_fwejb");
        System.clearProperty("caw.file.dir");
    }

    @Test
    public void reportTemplateStoredIsReadBackByItsId() throws Exception {
        // The template is written straight into the store directory and uploaded from that path.
        File jrxml = new File(dir, "prtso.jrxml");
        Files.write(jrxml.toPath(), "<jasperReport/>".getBytes(StandardCharsets.UTF_8));

        // uploadByPath answers the id of the stored file, which FileEJB reads by below.
        long id = new CawJrXmlEJB().uploadByPath(jrxml.getPath());

        FileEJB fileEJB = new FileEJB();
        Response res = fileEJB.getFile(id);
        assertEquals(200, res.getStatus());
        // The file's original name travels in the response header fileName.
        assertEquals("prtso.jrxml", res.getHeaders().getFirst("fileName"));
        // The response entity is a File whose bytes are compared with the uploaded template.
        assertArrayEquals(Files.readAllBytes(jrxml.toPath()), Files.readAllBytes(((File) res.getEntity()).toPath()));
        assertTrue(fileEJB.getFilePath(id).startsWith(dir.getPath()));
        // The next id holds no file: getFile answers 404 and getFilePath answers an empty string.
        assertEquals(404, fileEJB.getFile(id + 1).getStatus());
        assertEquals("", fileEJB.getFilePath(id + 1));
    }

    @Test
    public void imageGetsAThumbnailAndGoesIntoAMailBody() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400 by 200 RGB image, encoded as PNG in memory.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageEJB imageEJB = new ImageEJB();

        // uploadImage answers a code, and the image is read back by that code.
        String code = imageEJB.uploadImage("logo.png", new ByteArrayInputStream(png.toByteArray()));

        BufferedImage thumb = ImageIO.read(imageEJB.getImage(code, true));
        // The thumbnail keeps the 2:1 shape: a scale of 0.4 turns 400 by 200 into 160 by 80.
        assertEquals(160, thumb.getWidth());
        assertEquals(80, thumb.getHeight());
        // Passing false answers the original upload, so the name is logo.png.
        assertEquals("logo.png", imageEJB.getImageFile(code, false).getFileName());
        // An img tag pointing at rfws/image/getImage/ with the code is expected to be replaced by
        // the image inlined as a base64 PNG data URI.
        String html = StringLib.handleHtmlImage("<p>Hi</p><img src=\"rfws/image/getImage/" + code + "\">");
        assertTrue(html, html.contains("src=\"data:image/png;base64,"));
        // another image takes the program's address, which start.sh passes as caw.web.url
        System.setProperty("caw.web.url", "http://127.0.0.1:8180/erp/");
        // The relative resources/a.png gets the whole URL put in front. /erp/b.png already starts
        // with the context path, so it resolves against the host and /erp does not appear twice.
        assertEquals("<img src=\"http://127.0.0.1:8180/erp/resources/a.png\"><img src=\"http://127.0.0.1:8180/erp/b.png\">",
                StringLib.handleHtmlImage("<img src=\"resources/a.png\"><img src=\"/erp/b.png\">"));
        // Cleared again so the address does not stay set in the JVM for later tests.
        System.clearProperty("caw.web.url");
    }
}
