package ru.galnolix.archive.extcommons.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import ru.galnolix.archive.core_model.table.core.CoreParameter;
import ru.galnolix.archive.core_model.table.desc.DescriptorGroup;
import ru.galnolix.archive.core_model.table.desc.DescriptorGroupAttr;
import ru.galnolix.archive.core_model.table.desc.DescriptorValue;
import ru.galnolix.archive.extcommons.entity.HasId;
import ru.galnolix.archive.extcommons.entity.HasUserInfo;
import ru.galnolix.archive.extcommons.json.JsonOut;
import ru.galnolix.archive.extcommons.webmodel.ScalarItem;
import ru.galnolix.archive.extcommons.webmodel.TreeItem;

/**
 * Общий обработчик запросов к БД.
 *
 */
@Stateless(name = "CommonDBHandler")
@TransactionManagement(value = TransactionManagementType.CONTAINER)
public class CommonDBHandler {

    @PersistenceContext
    protected EntityManager em;

    /**
     * Source of the current user for the audit fields set in insertEntity.
     */
    @Inject
    protected UserInfo userInfo;

    // получение контекста EJB в его методах
    @Resource
    private SessionContext context;

    private Logger logger = Logger.getLogger(getClass().getName());

    // Внутренний метод получения справочника по коду
    private DescriptorGroup getDescGroupByCode(String groupCode) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorGroup> cq = cb.createQuery(DescriptorGroup.class);
        Root<DescriptorGroup> groups = cq.from(DescriptorGroup.class);
        cq.select(groups);
        Predicate condition = cb.equal(groups.get("code"), groupCode);
        cq.where(condition);
        // getSingleResult throws NoResultException for an unknown code and
        // NonUniqueResultException for a duplicate. Callers of this helper get those, not
        // IllegalArgumentException.
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Возвращает идентификатор описателя группы по коду
     *
     * @param code
     * @return
     * @throws Exception
     */
    public Long getGroupAttrIdByCode(String code) throws Exception {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorGroupAttr> cq = cb.createQuery(DescriptorGroupAttr.class);
        Root<DescriptorGroupAttr> root = cq.from(DescriptorGroupAttr.class);

        Predicate pd = cb.equal(root.get("code"), code);
        cq.where(pd);

        List<DescriptorGroupAttr> result = em.createQuery(cq).getResultList();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("DescriptorGroupAttr with code: " + code + " NOT FOUND!");
        }
        // With several rows for the code the first is taken; no order is set, so which one is
        // unspecified.
        return result.get(0).getId();
    }

    /**
     * Возвращает идентификатор справочника по коду
     *
     * @param code
     * @return
     * @throws Exception
     */
    public Long getDescGroupIdByCode(String code) throws Exception {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorGroup> cq = cb.createQuery(DescriptorGroup.class);
        Root<DescriptorGroup> root = cq.from(DescriptorGroup.class);

        Predicate pd = cb.equal(root.get("code"), code);
        cq.where(pd);

        List<DescriptorGroup> result = em.createQuery(cq).getResultList();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Descriptor group with code " + code + " NOT FOUND!");
        }
        return result.get(0).getId();
    }

    /**
     * Возвращает идентификатор описателя группы справочника по коду
     *
     * @param code
     * @return
     * @throws Exception
     */
    public Long getDescriptorGroupAttrIdByCode(String code) throws Exception {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorGroupAttr> cq = cb.createQuery(DescriptorGroupAttr.class);
        Root<DescriptorGroupAttr> root = cq.from(DescriptorGroupAttr.class);

        Predicate pd = cb.equal(root.get("code"), code);
        cq.where(pd);

        List<DescriptorGroupAttr> result = em.createQuery(cq).getResultList();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("DescriptorGroupAttr with code " + code + " NOT FOUND!");
        }
        return result.get(0).getId();
    }

    /**
     * Возвращает идентификатор значения справочника по коду
     *
     * @param code
     * @return
     * @throws Exception
     */
    public Long getDescValueIdByCode(String code) throws Exception {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorValue> cq = cb.createQuery(DescriptorValue.class);
        Root<DescriptorValue> root = cq.from(DescriptorValue.class);

        Predicate pd = cb.equal(root.get("code"), code);
        cq.where(pd);

        List<DescriptorValue> result = em.createQuery(cq).getResultList();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Не найдено значение с кодом: " + code);
        }
        return result.get(0).getId();
    }

    /**
     * Получить значение справочника
     *
     * @param groupCode код справочника
     * @param valueCode код значения
     * @return DescriptorValue
     */
    public DescriptorValue getDescValueByCodes(String groupCode, String valueCode) {
        CriteriaBuilder cb = em.getCriteriaBuilder();

        CriteriaQuery<DescriptorValue> cq = cb.createQuery(DescriptorValue.class);
        Root<DescriptorValue> root = cq.from(DescriptorValue.class);
        Join<DescriptorValue, DescriptorGroup> join = root.join("group");
        cq.select(root).where(cb.and(
                cb.equal(root.get("code"), valueCode),
                cb.equal(join.get("code"), groupCode)));

        // The query runs twice: once to test for existence, then for the value. Several matching
        // values make getSingleResult throw instead of returning null.
        Query q = em.createQuery(cq);
        if (!q.getResultList().isEmpty()) {
            return em.createQuery(cq).getSingleResult();
        }
        logger.fine("Значения '" + valueCode + "' в справочнике '" + groupCode + "' не существует");
        return null;
    }

    /**
     * Возвращает код значения справочника по его идентификатору
     *
     * @param id
     * @return
     */
    public String getDescValueCodeById(Long id) {
        DescriptorValue value = em.find(DescriptorValue.class, id);
        if (value == null) {
            // em.find throws IllegalArgumentException on a null id, before this check is reached.
            throw new IllegalArgumentException("Не найдено значение справочника с id: " + id.toString());
        }
        return value.getCode();
    }

    /**
     * Возвращает значения справочника с признаком независимости
     *
     * @param groupCode код справочника
     * @param shortValues признак краткости значений
     * @return
     */
    public List<JsonOut> getDescValuesForGroup(String groupCode, boolean shortValues) {
        DescriptorGroup gr = getDescGroupByCode(groupCode);
        CriteriaBuilder critBuilder = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorValue> cq = critBuilder.createQuery(DescriptorValue.class);
        Root<DescriptorValue> root = cq.from(DescriptorValue.class);
        cq.select(root);
        // Filters by group only, so a hierarchical group comes back flat with all levels together.
        Predicate condition = critBuilder.equal(root.get("groupId"), gr.getId());
        cq.where(condition);
        // сортировка
        if (gr.isAlphabeticSort()) {
            // Alphabetic groups sort by the text actually shown (short or full value); others sort
            // by sortIndex. getDescValuesByParent uses the same rule.
            cq.orderBy(critBuilder.asc(root.get(shortValues ? "shortValue" : "value")));
        } else {
            cq.orderBy(critBuilder.asc(root.get("sortIndex")));
        }
        List<JsonOut> scalarItems = new ArrayList();
        for (DescriptorValue dv : em.createQuery(cq).getResultList()) {
            ScalarItem item = new ScalarItem();
            item.setId(dv.getId());
            item.setName(shortValues ? dv.getShortValue() : dv.getValue());
            item.setCode(dv.getCode());
            // The attribute values list is touched here so it is loaded before the item leaves
            // this method.
            item.setAttrValues(initCollection(dv.getAttrValues()));
            scalarItems.add(item);
        }
        return scalarItems;
    }

    /**
     * Возвращает значения справочника с признаком иерархичности
     *
     * @param groupCode код справочника
     * @param shortValues признак краткости значений
     * @return
     */
    public JsonOut getDescValuesForGroupHierarch(String groupCode, boolean shortValues) {
        DescriptorGroup gr = getDescGroupByCode(groupCode);
        // Добавляем элемент - фейковый корень
        TreeItem root = new TreeItem();
        // Id -777 and text fakeroot mark a node that is not stored. The real top-level values are
        // its children.
        root.setId(-777L);
        root.setText("fakeroot");
        root.setChildren(getDescValuesByParent(gr, null, shortValues));
        return root;
    }

    /**
     * Возвращает дочерние значения справочника для заданного родительского
     * значения В случае, если родитель не задан - возвращаются корневые
     * значения
     *
     * @param gr справочник
     * @param parent родительское значение
     * @param shortValues признак краткости значений
     * @return
     */
    public List<JsonOut> getDescValuesByParent(DescriptorGroup gr, DescriptorValue parent, boolean shortValues) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DescriptorValue> cq = cb.createQuery(DescriptorValue.class);
        Root<DescriptorValue> root = cq.from(DescriptorValue.class);
        // Without a parent, top-level values are those of this group with no parentId. With a
        // parent, children are selected by parentId alone and the group is not checked again.
        Predicate condition = parent == null
                ? cb.and(cb.equal(root.get("groupId"), gr.getId()), cb.isNull(root.get("parentId")))
                : cb.equal(root.get("parentId"), parent.getId());
        cq.select(root).where(condition);
        // сортировка
        if (gr.isAlphabeticSort()) {
            cq.orderBy(cb.asc(root.get(shortValues ? "shortValue" : "value")));
        } else {
            cq.orderBy(cb.asc(root.get("sortIndex")));
        }
        List<JsonOut> treeItems = new ArrayList();
        for (DescriptorValue dv : em.createQuery(cq).getResultList()) {
            TreeItem treeItem = new TreeItem();
            treeItem.setId(dv.getId());
            treeItem.setText(shortValues ? dv.getShortValue() : dv.getValue());
            treeItem.setCode(dv.getCode());
            treeItem.setAttrValues(initCollection(dv.getAttrValues()));
            // One query per value, and recursion goes as deep as the parentId chain.
            treeItem.setChildren(getDescValuesByParent(gr, dv, shortValues));
            treeItems.add(treeItem);
        }
        return treeItems;
    }

    /**
     * Возвращает значение константы настройки по коду
     *
     * @param paramCode код параметра
     * @return
     * @throws IllegalArgumentException
     */
    public String getCoreParameterValue(String paramCode) throws IllegalArgumentException {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<String> cq = cb.createQuery(String.class);
        Root<CoreParameter> root = cq.from(CoreParameter.class);
        cq.select(root.<String>get("value")).where(cb.equal(root.get("code"), paramCode));
        Query q = em.createQuery(cq);
        // Returns null for an unknown parameter; with several rows the first value is used. The
        // query runs twice.
        if (q.getResultList().isEmpty()) {
            return null;
        }
        return q.getResultList().get(0).toString();
    }

    /**
     * Создание/обновление сущности путем установки полей addUserId, insertDate
     * если это новое значение. Задание полей modUserId, lastUpdateDate
     * пользователем, выполнившим изменения.
     *
     * @param newEntity новое значение справочника
     * @param oldEntity старое значение справочника
     * @return
     * @throws Exception
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public HasId insertEntity(HasId newEntity, HasId oldEntity) throws Exception {
        try {
            // The caller passed no old copy, but the entity was saved before. Load the stored copy
            // so its child lists can be compared and removed children found.
            if (oldEntity == null && newEntity.getId() != null) {
                // если входной параметр oldEntity == null, но новое значение уже ранее записывалось в БД (новое значение имеет идентификатор)
                // найти старое значение, чтобы сравнить вложенные сущности на удаление
                oldEntity = em.find(newEntity.getClass(), newEntity.getId());
            }
            // задавать информацию по пользователю
            if (HasUserInfo.class.isAssignableFrom(newEntity.getClass())) {
                // Reject before any audit field is changed, so an unauthorised call leaves the
                // entity untouched.
                if (userInfo.getUser() == null) {
                    throw new Exception("Not authorized user");
                }
                HasUserInfo newEntityWithUser = (HasUserInfo) newEntity;
                newEntityWithUser.setModUserId(userInfo.getUser().getId());
                newEntityWithUser.setLastUpdateDate(new Date());
                // A new record gets the current user and time as both creator and last modifier,
                // so insertDate equals lastUpdateDate on insert.
                if (newEntity.getId() == null) { // если это новая запись, то устанавливаем addUserId текущим id пользователя и инициализируем даты
                    newEntityWithUser.setAddUserId(newEntityWithUser.getModUserId());
                    newEntityWithUser.setInsertDate(newEntityWithUser.getLastUpdateDate());
                } else {
                    // For an existing record the creator and insert date always come from the
                    // stored copy. Values sent in newEntity for them are overwritten.
                    HasUserInfo oldEntityWithUser = (HasUserInfo) oldEntity;
                    newEntityWithUser.setAddUserId(oldEntityWithUser.getAddUserId());
                    newEntityWithUser.setInsertDate(oldEntityWithUser.getInsertDate());
                }
            }
            // Находим вложенные сущности на удаление и удаляем их, оставшиеся обновляем
            if (oldEntity != null) {
                // Only fields declared on the concrete class are scanned; inherited list fields
                // are skipped. A field counts only if its type is exactly List and its first type
                // argument is a HasId type.
                for (Field f : newEntity.getClass().getDeclaredFields()) {
                    if (List.class.equals(f.getType())) {
                        Type[] tt = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
                        if (tt.length > 0 && HasId.class.isAssignableFrom((Class<?>) tt[0])) {
                            f.setAccessible(true);
                            List<HasId> oldLst = (List<HasId>) f.get(oldEntity);
                            List<HasId> newLst = (List<HasId>) f.get(newEntity);
                            // Each stored child is matched by id against the new list. A stored
                            // child with a null id never matches and is removed. Children in the
                            // new list with no stored match are not touched here and go with the
                            // merge of the parent.
                            for (HasId oldVal : oldLst) {
                                Integer index = null;
                                for (int i = 0; i < newLst.size(); i++) {
                                    if (oldVal.getId() != null && oldVal.getId().equals(newLst.get(i).getId())) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index == null) {
                                    em.remove(oldVal);
                                } else {
                                    // This recursive call goes through this, not through the
                                    // container, so it runs in the current transaction. The merged
                                    // child it returns replaces the entry in the new list.
                                    newLst.set(index, insertEntity(newLst.get(index), oldVal));
                                }
                            }
                        }
                    }
                }
            }

            // merge returns the managed instance; callers must use the returned value, not the
            // argument they passed.
            newEntity = em.merge(newEntity);
        } catch (Exception e) {
            // Mark the container transaction for rollback, so any removals and merges done so far
            // are undone. Then rethrow so the caller sees the original exception.
            context.setRollbackOnly();
            e.printStackTrace();
            throw e;
        }

        return newEntity;
    }

    /**
     * Инициализация ленивой коллекции
     *
     * @param <T>
     * @param col входная коллекция
     * @return
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public <T> List<T> initCollection(List<T> col) {
        // Calls iterator() only to touch the list while the entity manager is open. The same list
        // instance is returned, and a null argument throws NullPointerException.
        col.iterator();
        return col;
    }

    /**
     * Возвращает запрос для поиска по коду
     *
     * @param <T>
     * @param cls класс
     * @param code значение кода
     * @param fieldName имя поля-кода
     * @param useSelect параметр-флаг, использовать оператор select или нет
     * @return
     */
    private <T> CriteriaQuery<T> createCriteriaQuery(Class<T> cls, String code, String fieldName, boolean useSelect) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(cls);
        Root<T> root = cq.from(cls);
        if (useSelect) {
            cq.select(root);
        }

        // Matches the named field by plain equality with the given code.
        Predicate pd = cb.equal(root.get(fieldName), code);
        cq.where(pd);
        return cq;
    }

    /**
     * Возвращает список значений по указанному коду
     *
     * @param <T>
     * @param cls класс
     * @param code значение кода
     * @param fieldName имя поля-кода
     * @return
     */
    private <T> List<T> getResultList(Class<T> cls, String code, String fieldName) {
        return em.createQuery(createCriteriaQuery(cls, code, fieldName, false)).getResultList();
    }

    /**
     * Возвращает значение по указанному коду
     *
     * @param <T>
     * @param cls класс
     * @param code значение кода
     * @param fieldName имя поля-кода
     * @return
     */
    private <T> T getSingleResult(Class<T> cls, String code, String fieldName) {
        return em.createQuery(createCriteriaQuery(cls, code, fieldName, true)).getSingleResult();
    }

}
