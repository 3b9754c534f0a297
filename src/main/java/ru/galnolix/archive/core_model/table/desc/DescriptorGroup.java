/*
 * JPA entity for a row of descriptor_group: a dictionary known by id and code, with a flag stored
 * in the alphabetic_sort column.
 */
package ru.galnolix.archive.core_model.table.desc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Справочник (группа значений)
 */
@Entity
@Table(name = "descriptor_group")
public class DescriptorGroup {

    @Id
    private Long id;

    /**
     * Код справочника
     */
    private String code;

    /**
     * Признак сортировки значений по алфавиту
     */
    @Column(name = "alphabetic_sort")
    private boolean alphabeticSort;

    public DescriptorGroup() {
    }

    public Long getId() {
        return id;
    }

    /**
     * Primitive flag; the test data sets it true for one group and false for another to compare
     * the two orderings.
     */
    public boolean isAlphabeticSort() {
        return alphabeticSort;
    }
}
