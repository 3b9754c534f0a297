package ru.galnolix.archive.extcommons.entity;

/**
 * Интерфейс для любого объекта, имеющего первичный ключ 
 */
public interface HasId {
	public Object getId();
}
