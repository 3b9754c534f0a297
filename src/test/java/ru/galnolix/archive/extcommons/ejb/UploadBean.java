/*
 * Test subclass of FileUploadBean that stores one Folder per uploaded file, named from the prefix
 * parameter plus the file name, and throws for a file named bad.
 */
package ru.galnolix.archive.extcommons.ejb;

import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.fileupload.FileItem;

import ru.galnolix.archive.extcommons.entity.Folder;

/**
 * Бин загрузки вызывающего приложения: на каждый файл - папка, файл "bad" не загружается
 */
@Stateless
public class UploadBean extends FileUploadBean {

    @PersistenceContext
    private EntityManager em;

    @Override
    protected void processUploadedFile(FileItem file, Map<String, String> params) throws Exception {
        if ("bad".equals(file.getName())) {
            throw new Exception("bad file");
        }
        Folder f = new Folder();
        f.name = params.get("prefix") + file.getName();
        em.persist(f);
        // flush sends each insert at once, so database errors show up for that file rather than at
        // commit.
        em.flush();
    }
}
