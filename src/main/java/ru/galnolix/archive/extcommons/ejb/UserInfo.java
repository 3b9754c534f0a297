/*
 * Caches the AdmUser row of the caller and that user's access rule strings for one HTTP session.
 * getUser finds the user by matching the container's caller principal name case-insensitively
 * against login. getAccessRules and hasAccess build on it and query the rules once per cached
 * user. cleanUser empties both caches, so the next call queries the database again.
 */
package ru.galnolix.archive.extcommons.ejb;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJBContext;
import javax.ejb.Stateful;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import ru.galnolix.archive.core_model.table.adm.AdmUser;
import ru.galnolix.archive.core_model.view.adm.VAdmUserRule;

@Named
@Stateful
@SessionScoped
public class UserInfo implements Serializable {
    
    private static final long serialVersionUID = -697994194470955354L;
    
    @PersistenceContext
    private EntityManager em;
    @Resource
    private EJBContext ejbContext;
    
    /**
     * A null value means not loaded yet or no match, and the next getUser call queries again.
     */
    private AdmUser user;
    private List<String> access;
    
    private static final Logger logger = Logger.getLogger(UserInfo.class.getName());
    
    public AdmUser getUser() {
        if (user == null) {
            /* Найти пользователя в базе */
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<AdmUser> cq = cb.createQuery(AdmUser.class);
            Root<AdmUser> root = cq.from(AdmUser.class);
            String userName = ejbContext.getCallerPrincipal().getName();
            logger.log(Level.INFO, "ejbContext.getCallerIdentity().getName(): {0}", userName);
            // Both sides are upper-cased, so a principal "abc" matches a login "ABC".
            cq.where(cb.equal(cb.upper(root.<String>get("login")), userName.toUpperCase()));
            List<AdmUser> users = em.createQuery(cq).getResultList();
            // If several rows match, the first returned is used. If none match, user stays null
            // and the lookup is repeated on every later call.
            user = users.isEmpty() ? null : users.get(0);
        }
        return user;
    }
    
    public List<String> getAccessRules() {
        // Rules are read from VAdmUserRule once per cached user. With no matching user, null is
        // returned, and hasAccess then reports false.
        if (access == null && getUser() != null) {
            /* Найти список доступа */
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<String> cq = cb.createQuery(String.class);
            Root<VAdmUserRule> root = cq.from(VAdmUserRule.class);
            cq.select(root.get("rule"));
            cq.where(cb.equal(root.get("userId"), user.getId()));
            access = em.createQuery(cq).getResultList();
        }
        return access;
    }
    
    public boolean hasAccess(String rule) {
        access = getAccessRules();
        // Rule names are compared exactly, with case mattering.
        return access != null && access.contains(rule);
    }
    
    /**
     * Call after a login change, so the next getUser and getAccessRules calls query again.
     */
    public void cleanUser() {
        user = null;
        access = null;
    }
    
    /**
     * Инициация объекта пользователя без проверки (только для разработки).
     */
    public void initUserForDev() {
        logger.warning("ЭТОТ МЕТОД НЕ ДОЛЖЕН БЫТЬ ВЫЗВАН В ФИНАЛЬНОЙ ВЕРСИИ");
        // Loads a fixed id instead of looking up the caller principal. It sets only user, so any
        // rules already cached in access stay as they are.
        this.user = em.find(AdmUser.class, 61L);
    }
}
