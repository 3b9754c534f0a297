package ru.galnolix.archive.extcommons.webmodel;

import ru.galnolix.archive.extcommons.json.JsonOut;

/**
 * Сообщение об ошибке
 *
 */
public class FailMessage implements JsonOut {

    /**
     * Признак успеха операции
     */
    private Boolean success = false;

    /**
     * Текст сообщения об ошибке
     */
    private String msg = "";

    /**
     * Конструктор
     *
     * @param isSuc признак успеха операции
     * @param msg текст сообщения об ошибке
     */
    public FailMessage(Boolean isSuc, String msg) {
        // Both defaults are replaced, so success may be true and msg null.
        this.success = isSuc;
        this.msg = msg;
    }
}
