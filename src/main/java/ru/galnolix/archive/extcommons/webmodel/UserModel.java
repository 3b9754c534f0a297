/*
 * Carries the outcome of a user login for JSON output.
 */
package ru.galnolix.archive.extcommons.webmodel;

import java.util.List;

import ru.galnolix.archive.core_model.table.adm.AdmUser;
import ru.galnolix.archive.extcommons.json.JsonOut;

/**
 * Результат авторизации пользователя
 *
 */
public class UserModel implements JsonOut {

    private Boolean success = false;
    private Long userId;
    private String msg;
    private List<String> access;

    /**
     * A null user leaves every field unchanged, so success stays false and the other fields stay
     * null.
     */
    public void setUser(AdmUser user, List<String> rules) {
        if (user!=null) {
            success = true;
            userId = user.getId();
            msg = user.getName();
            access = rules;
        }
    }

}
