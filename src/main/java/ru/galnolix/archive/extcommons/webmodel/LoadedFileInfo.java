package ru.galnolix.archive.extcommons.webmodel;

import ru.galnolix.archive.extcommons.json.JsonOut;

/**
 * Сообщение о результате загрузки файлов
 *
 */
public class LoadedFileInfo implements JsonOut {

    /**
     * Признак успеха операции
     */
    private Boolean success = true;

    /**
     * Количество загруженных файлов
     */
    private Integer loadedFiles;

    /**
     * Конструктор
     *
     * @param fileCount количество загруженных файлов
     */
    public LoadedFileInfo(int fileCount) {
        // success stays true; loadedFiles is never null after construction.
        this.loadedFiles = fileCount;
    }
}
