/*
 * JPA entity for one row of the adm_user table; callers can read only the id and the display name,
 * because the login field has no accessor.
 */
package ru.galnolix.archive.core_model.table.adm;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Пользователь системы
 */
@Entity
@Table(name = "adm_user")
public class AdmUser {

    @Id
    private Long id;

    /**
     * Логин (совпадает с логином контейнера)
     */
    private String login;

    /**
     * Имя пользователя
     */
    private String name;

    /**
     * No-argument constructor that JPA needs to create the entity when it loads rows.
     */
    public AdmUser() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
