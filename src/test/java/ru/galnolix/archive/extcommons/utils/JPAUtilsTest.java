/*
 * Tests JPAUtils.callStoredProcedure and likePredicate. The first test needs no database:
 * recorder() returns proxy EntityManager and Query objects that log their calls into one shared
 * list, so the SQL text and parameter bindings for each DBMS can be compared as a single string.
 * The second test runs inside TxBean against PostgreSQL. It creates a temporary SQL function,
 * calls it, runs a LIKE search on login with the mixed-case pattern sTE, and then removes the
 * function and the row it inserted.
 */
package ru.galnolix.archive.extcommons.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.junit.Test;

import ru.galnolix.archive.core_model.table.adm.AdmUser;
import ru.galnolix.archive.extcommons.Host;
import ru.galnolix.archive.extcommons.dbms.DbmsType;
import ru.galnolix.archive.extcommons.ejb.TxBean;

public class JPAUtilsTest {

    /**
     * Записывает вызовы EntityManager и Query без базы данных
     */
    private static EntityManager recorder(List<Object> calls) {
        Query query = (Query) Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[] {Query.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : java.util.Arrays.asList(args)));
                    // Query methods return 0 for int results, the proxy itself for chained
                    // setters, and null for everything else, so setParameter chains and
                    // executeUpdate run without a database.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == Query.class ? proxy : null;
                });
        return (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
                new Class<?>[] {EntityManager.class}, (proxy, method, args) -> {
                    // Only the first argument of each EntityManager call, the SQL text, is
                    // recorded, and each call hands back the same Query proxy.
                    calls.add(args[0]);
                    return query;
                });
    }

    @Test
    public void statementTextPerDbms() {
        List<Object> calls = new ArrayList<>();
        JPAUtils.callStoredProcedure(recorder(calls), DbmsType.DBMS_TYPE_ORACLE, "arc.p", 5L, "x");
        JPAUtils.callStoredProcedure(recorder(calls), DbmsType.DBMS_TYPE_ORACLE, "arc.q");
        JPAUtils.callStoredProcedure(recorder(calls), DbmsType.DBMS_TYPE_POSTGRESQL, "arc.q");
        // Oracle wraps the call in begin … end; with numbered ?n placeholders, drops the
        // parentheses when there are no arguments, and runs executeUpdate. PostgreSQL instead
        // selects count(*) from the function and reads a single result.
        assertEquals("[begin arc.p(?1,?2); end;, setParameter[1, 5], setParameter[2, x], executeUpdate, "
                + "begin arc.q; end;, executeUpdate, select count(*) from arc.q(), getSingleResult]", calls.toString());
    }

    @Test
    public void postgresqlFunctionAndLike() throws Exception {
        TxBean tx = (TxBean) Host.login(null).lookup("java:global/archive/TxBean");
        // The function's insert into core_parameter is the side effect that is checked after the
        // transaction.
        Host.sql("create or replace function t_add_param(p_code varchar, p_value varchar) returns setof integer as "
                + "$$ insert into core_parameter (code, value) values (p_code, p_value) returning 1 $$ language sql");
        String name = tx.call(em -> {
            JPAUtils.callStoredProcedure(em, DbmsType.DBMS_TYPE_POSTGRESQL, "t_add_param", "T_PROC", "вызвана");
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<AdmUser> cq = cb.createQuery(AdmUser.class);
            Root<AdmUser> root = cq.from(AdmUser.class);
            // The pattern must match exactly one user, because getSingleResult fails on none or on
            // several.
            cq.where(JPAUtils.likePredicate(cb, root.get("login"), "sTE"));
            return em.createQuery(cq).getSingleResult().getName();
        });
        assertEquals("Тестер", name);
        try {
            assertEquals("вызвана", Host.value("select value from core_parameter where code = 'T_PROC'"));
        } finally {
            // Both the inserted row and the function are dropped even when the check fails.
            Host.sql("delete from core_parameter where code = 'T_PROC'", "drop function t_add_param(varchar, varchar)");
        }
    }
}
