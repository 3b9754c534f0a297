/*
 * Integration test of the upload bean. Two files become two folders named with the prefix
 * parameter, and the result is reported as success JSON with the count. A batch that contains a
 * file named bad fails with that message and keeps no folder for the file before it.
 */
package ru.galnolix.archive.extcommons.ejb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

import ru.galnolix.archive.extcommons.Host;

public class FileUploadBeanTest {

    private static List<FileItem> files(String... names) {
        List<FileItem> files = new ArrayList<>();
        for (String name : names) {
            // Creates file items with only the field name, content type and file name set; no
            // content is written.
            files.add(new DiskFileItemFactory().createItem("file", "text/plain", false, name));
        }
        return files;
    }

    @Test
    public void uploadsAllOrNothing() throws Exception {
        UploadBean bean = (UploadBean) Host.login(Host.USER).lookup("java:global/archive/UploadBean");
        Map<String, String> params = Collections.singletonMap("prefix", "T_UP_");
        assertEquals("{\"success\":true,\"loadedFiles\":2}",
                new JsonTools().getJsonForEntity(bean.doUpload(params, files("a", "b"))).toString());
        assertEquals(2L, Host.value("select count(*) from t_folder where name in ('T_UP_a', 'T_UP_b')"));
        try {
            bean.doUpload(params, files("c", "bad"));
            throw new AssertionError("bad file loaded");
        } catch (Exception e) {
            assertEquals("bad file", e.getMessage());
        }
        // c comes before bad in the batch, so its absence shows that the whole upload is undone
        // together.
        assertEquals(0L, Host.value("select count(*) from t_folder where name = 'T_UP_c'"));
    }
}
