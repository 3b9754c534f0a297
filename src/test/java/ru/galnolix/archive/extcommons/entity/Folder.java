/*
 * Test JPA entity for t_folder, with nested items in t_folder_item, used to exercise saving with
 * audit fields and child collections. Folder and Item ids both come from t_folder_seq, one value
 * per id since allocationSize is 1. Items are linked through their folder_id column by a
 * unidirectional one-to-many with cascade ALL, so persisting or merging a folder carries its items
 * along. The audit getters and setters are the HasUserInfo side, which the save tests read back.
 */
package ru.galnolix.archive.extcommons.entity;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Сущность вызывающего приложения: папка с вложенными элементами
 */
@Entity
@Table(name = "t_folder")
public class Folder implements HasId, HasUserInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "t_folder_seq")
    @SequenceGenerator(name = "t_folder_seq", sequenceName = "t_folder_seq", allocationSize = 1)
    public Long id;
    public String name;
    public Long addUserId;
    public Long modUserId;
    public Date insertDate;
    public Date lastUpdateDate;
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "folder_id")
    public List<Item> items;

    /**
     * Вложенный элемент папки
     */
    @Entity
    @Table(name = "t_folder_item")
    public static class Item implements HasId {

        /**
         * Declares no SequenceGenerator of its own and uses the generator named on Folder.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "t_folder_seq")
        public Long id;
        public String name;

        public Long getId() {
            return id;
        }
    }

    public Long getId() {
        return id;
    }

    public Long getAddUserId() {
        return addUserId;
    }

    public Long getModUserId() {
        return modUserId;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setAddUserId(Long addUserId) {
        this.addUserId = addUserId;
    }

    public void setModUserId(Long modUserId) {
        this.modUserId = modUserId;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
