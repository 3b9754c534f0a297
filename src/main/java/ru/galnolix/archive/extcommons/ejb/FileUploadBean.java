package ru.galnolix.archive.extcommons.ejb;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.apache.commons.fileupload.FileItem;

import ru.galnolix.archive.extcommons.json.JsonOut;
import ru.galnolix.archive.extcommons.webmodel.LoadedFileInfo;

/**
 * Предок бина для загрузки файла.<br>
 *
 */
@TransactionManagement(value = TransactionManagementType.CONTAINER)
public abstract class FileUploadBean {

    // получение контекста EJB в его методах
    @Resource
    protected SessionContext context;

    /**
     * Обработка загруженного файла.Переопределить в наследниках обязательно
     *
     * @param file
     * @param params
     * @throws Exception
     */
    protected abstract void processUploadedFile(FileItem file, Map<String, String> params) throws Exception;

    /**
     * Обработка до загрузки файлов.Переопределять при необходимости
     *
     * @param params
     * @throws Exception
     */
    protected void beforeFilesUpload(Map<String, String> params) throws Exception {
    }

    /**
     * Обработка после загрузки файлов.Переопределять при необходимости
     *
     * @param params
     * @param files
     * @return
     * @throws Exception
     */
    protected JsonOut afterFilesUpload(Map<String, String> params, List<FileItem> files) throws Exception {
        // вариант по умолчанию: возвращаем количество загруженных файлов
        // Default result is the number of files passed. Any failure rethrows first, so this count
        // means all of them were processed.
        return new LoadedFileInfo(files.size());
    }

    /**
     * Функция загрузки файлов
     *
     * @param params
     * @param files
     * @return
     * @throws Exception
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public JsonOut doUpload(Map<String, String> params, List<FileItem> files) throws Exception {
        try {
            // Order: beforeFilesUpload once, then each file in list order, then afterFilesUpload.
            // An empty list runs only the two hooks.
            beforeFilesUpload(params);
            for (FileItem file : files) {
                processUploadedFile(file, params);
            }
            return afterFilesUpload(params, files);
        } catch (Exception e) {
            // An exception from any step marks the whole upload transaction for rollback, so work
            // done for earlier files is undone. The exception is then rethrown unchanged.
            context.setRollbackOnly();
            throw e;
        }
    }

}
