/*
 * JPA entity mapping a row of core_parameter as an id with a parameter code and its string value;
 * it declares no accessors.
 */
package ru.galnolix.archive.core_model.table.core;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Системный параметр
 */
@Entity
@Table(name = "core_parameter")
public class CoreParameter {

    @Id
    private Long id;

    /**
     * Код параметра
     */
    private String code;

    /**
     * Значение параметра
     */
    private String value;

    public CoreParameter() {
    }
}
