/*
 * Read-only JPA mapping of the v_adm_user_rule view, one row per rule code granted to a user id;
 * both columns are non-insertable and non-updatable, and the class exposes no accessors.
 */
package ru.galnolix.archive.core_model.view.adm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Право доступа пользователя (представление, только для чтения)
 */
@Entity
@Table(name = "v_adm_user_rule")
public class VAdmUserRule {

    @Id
    private Long id;

    /**
     * Идентификатор пользователя
     */
    @Column(name = "user_id", insertable = false, updatable = false)
    private Long userId;

    /**
     * Код права
     */
    @Column(insertable = false, updatable = false)
    private String rule;

    public VAdmUserRule() {
    }
}
