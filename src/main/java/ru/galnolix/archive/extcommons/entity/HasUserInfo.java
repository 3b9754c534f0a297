package ru.galnolix.archive.extcommons.entity;

import java.util.Date;

/**
 * Системный интерфейс для объектов, имеющих информацию о создании и 
 * последнем изменении
 */
public interface HasUserInfo {

	public Long getAddUserId();

	public Long getModUserId();

	public Date getInsertDate();

	public Date getLastUpdateDate();

	public void setAddUserId(Long addUserId);

	public void setModUserId(Long modUserId);

	public void setInsertDate(Date insertDate);

	public void setLastUpdateDate(Date lastUpdateDate);
}
