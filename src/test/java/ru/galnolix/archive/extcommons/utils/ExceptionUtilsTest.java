/*
 * Tests how ExceptionUtils.getConstraintViolationMessage pulls the database message out of a
 * wrapped constraint violation. The unit tests build exception chains by hand through violation(),
 * which nests a JDBC exception inside Hibernate's ConstraintViolationException inside a
 * PersistenceException. They cover plain, EJB-wrapped, batched and unrelated shapes. The last test
 * raises a real PostgreSQL unique-key violation through Hibernate with batch sizes 1 and 10.
 */
package ru.galnolix.archive.extcommons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.galnolix.archive.extcommons.dbms.DbmsType.DBMS_TYPE_ORACLE;
import static ru.galnolix.archive.extcommons.dbms.DbmsType.DBMS_TYPE_POSTGRESQL;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;

import javax.persistence.PersistenceException;

import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.junit.Test;

import ru.galnolix.archive.extcommons.Host;
import ru.galnolix.archive.extcommons.ejb.TxBean;
import ru.galnolix.archive.extcommons.entity.Folder;

public class ExceptionUtilsTest {

    private static PersistenceException violation(SQLException jdbc) {
        // "uk" is only the constraint name passed to Hibernate; the assertions look at the message
        // of the inner SQLException.
        return new PersistenceException(new ConstraintViolationException("could not execute", jdbc, "uk"));
    }

    @Test
    public void singleStatementViolation() {
        PersistenceException e = violation(new SQLException("duplicate key"));
        assertEquals("duplicate key", ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_POSTGRESQL, e));
        assertEquals("duplicate key", ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_ORACLE, e));
        // Форма исключения из обработчика EJB
        Exception ejb = new UndeclaredThrowableException(new InvocationTargetException(e));
        // The message is recovered through the UndeclaredThrowableException and
        // InvocationTargetException layers as well.
        assertEquals("duplicate key", ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_ORACLE, ejb));
    }

    @Test
    public void batchedViolation() {
        BatchUpdateException batch = new BatchUpdateException("ORA-00001", new int[0]);
        // For PostgreSQL the detail is taken from the next exception in the batch, while for
        // Oracle it is the batch exception's own message, so the same chain yields different text
        // per DBMS.
        batch.setNextException(new SQLException("ERROR: duplicate key"));
        assertEquals("ERROR: duplicate key",
                ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_POSTGRESQL, violation(batch)));
        assertEquals("ORA-00001", ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_ORACLE, violation(batch)));
    }

    @Test
    public void otherShapesGiveNull() {
        // A violation wrapped in a plain RuntimeException is not recognised, and neither are
        // wrappers whose cause is not a violation; every such case gives null rather than
        // throwing.
        assertNull(ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_POSTGRESQL,
                new RuntimeException(violation(new SQLException("x")))));
        assertNull(ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_POSTGRESQL,
                new PersistenceException(new IllegalStateException("x"))));
        assertNull(ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_POSTGRESQL,
                new UndeclaredThrowableException(new IllegalStateException("x"))));
    }

    @Test
    public void postgresqlViolationsThroughHibernate() throws Exception {
        TxBean tx = (TxBean) Host.login(null).lookup("java:global/archive/TxBean");
        // The nanoTime suffix makes the name unique for this run, so the pre-inserted row is the
        // only one that clashes with it.
        String name = "dup-" + System.nanoTime();
        // The row is inserted outside the bean's transaction, so the Folder persisted below with
        // the same name violates t_folder_name_key on flush.
        Host.sql("insert into t_folder (id, name) values (nextval('t_folder_seq'), '" + name + "')");
        try {
            for (int batchSize : new int[] {1, 10}) {
                String msg = tx.call(em -> {
                    // setJdbcBatchSize changes how Hibernate sends the insert; the extracted
                    // message must name the constraint for both sizes.
                    em.unwrap(Session.class).setJdbcBatchSize(batchSize);
                    Folder f = new Folder();
                    f.name = name;
                    em.persist(f);
                    try {
                        em.flush();
                        return "no violation";
                    } catch (PersistenceException e) {
                        // The violation is caught inside the lambda, so the message is returned as
                        // the call's result.
                        return ExceptionUtils.getConstraintViolationMessage(DBMS_TYPE_POSTGRESQL, e);
                    }
                });
                assertTrue(msg, msg.contains("t_folder_name_key"));
            }
        } finally {
            // The pre-inserted row is removed even when an assertion fails.
            Host.sql("delete from t_folder where name = '" + name + "'");
        }
    }
}
