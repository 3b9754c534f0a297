/*
 * Integration tests, run on the shared host, for the user info bean and the database handler bean,
 * both looked up through JNDI. They check the current user and rights for the seeded user and for
 * a guest, and lookups by code against the seeded rows. They also check saving a Folder with audit
 * fields and nested items, including rollback of a failed save and refusal when there is no user.
 */
package ru.galnolix.archive.extcommons.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.ejb.EJBException;

import org.junit.Test;

import ru.galnolix.archive.extcommons.Host;
import ru.galnolix.archive.extcommons.entity.Folder;

public class CommonDBHandlerTest {

    /**
     * Passes only if the call throws exactly the given class, after unwrapping one EJBException
     * layer added by the container. An AssertionError from a call that did not throw is an Error
     * rather than an Exception, so it escapes the catch and fails the test.
     */
    private static void assertFails(Class<? extends Throwable> cause, Callable<?> call) {
        try {
            call.call();
            throw new AssertionError("no " + cause.getSimpleName());
        } catch (Exception e) {
            assertEquals(cause, (e instanceof EJBException ? e.getCause() : e).getClass());
        }
    }

    @Test
    public void currentUserAndRights() throws Exception {
        UserInfo info = (UserInfo) Host.login(Host.USER).lookup("java:global/archive/UserInfo");
        assertTrue(info.hasAccess("EDIT"));
        assertFalse(info.hasAccess("DROP"));
        assertEquals("Тестер", info.getUser().getName());
        assertEquals(Arrays.asList("EDIT"), info.getAccessRules());
        // The test expects getUser to still yield the seeded user, id 900001, after cleanUser.
        info.cleanUser();
        assertEquals(Long.valueOf(900001), info.getUser().getId());
        // Logging in with null starts a fresh session, so the guest bean sees no user and no
        // rights.
        UserInfo guest = (UserInfo) Host.login(null).lookup("java:global/archive/UserInfo");
        assertNull(guest.getUser());
        assertFalse(guest.hasAccess("EDIT"));
    }

    @Test
    public void lookUpsByCode() throws Exception {
        CommonDBHandler db = (CommonDBHandler) Host.login(null).lookup("java:global/archive/CommonDBHandler");
        assertEquals(Long.valueOf(900002), db.getDescGroupIdByCode("T_ALPHA"));
        assertEquals(Long.valueOf(900002), db.getGroupAttrIdByCode("T_TAG"));
        assertEquals(Long.valueOf(900001), db.getDescriptorGroupAttrIdByCode("T_COLOR"));
        assertEquals(Long.valueOf(900003), db.getDescValueIdByCode("T_B1"));
        assertEquals(Long.valueOf(900004), db.getDescValueByCodes("T_ALPHA", "T_Y").getId());
        // T_Y belongs to T_ALPHA, not T_SORTED, so this pair lookup yields null instead of
        // throwing, unlike the single-code lookups below.
        assertNull(db.getDescValueByCodes("T_SORTED", "T_Y"));
        assertEquals("T_G", db.getDescValueCodeById(900005L));
        assertEquals("значение", db.getCoreParameterValue("T_PARAM"));
        // A missing parameter yields null, while missing codes in the other lookups throw
        // IllegalArgumentException.
        assertNull(db.getCoreParameterValue("T_NONE"));
        assertFails(IllegalArgumentException.class, () -> db.getDescGroupIdByCode("T_NONE"));
        assertFails(IllegalArgumentException.class, () -> db.getGroupAttrIdByCode("T_NONE"));
        assertFails(IllegalArgumentException.class, () -> db.getDescriptorGroupAttrIdByCode("T_NONE"));
        assertFails(IllegalArgumentException.class, () -> db.getDescValueIdByCode("T_NONE"));
        assertFails(IllegalArgumentException.class, () -> db.getDescValueCodeById(-1L));
    }

    /**
     * Builds a Folder that is not yet saved; items are named item0, item1 by position, and a null
     * item id stands for a new item.
     */
    private static Folder folder(Long id, String name, Long... itemIds) {
        Folder f = new Folder();
        f.id = id;
        f.name = name;
        f.items = new ArrayList<>();
        for (Long itemId : itemIds) {
            Folder.Item item = new Folder.Item();
            item.id = itemId;
            item.name = "item" + f.items.size();
            f.items.add(item);
        }
        return f;
    }

    @Test
    public void saveWithAuditAndChildren() throws Exception {
        CommonDBHandler db = (CommonDBHandler) Host.login(Host.USER).lookup("java:global/archive/CommonDBHandler");
        // Saves a new folder with two new items; the logged-in seeded user becomes addUserId, and
        // the insert and update dates are equal on the first save.
        Folder saved = (Folder) db.insertEntity(folder(null, "T_F1", null, null), null);
        assertEquals(Long.valueOf(900001), saved.addUserId);
        assertEquals(saved.insertDate, saved.lastUpdateDate);
        Long kept = saved.items.get(0).id;
        Long removed = saved.items.get(1).id;
        // Saving with the existing id and only the first item renames the folder and drops the
        // second item, which must then be deleted from the table while the insert date stays the
        // same.
        Folder updated = (Folder) db.insertEntity(folder(saved.id, "T_F2", kept), null);
        assertEquals(saved.insertDate.getTime(), updated.insertDate.getTime());
        assertEquals(0L, Host.value("select count(*) from t_folder_item where id = " + removed));
        assertEquals("T_F2", Host.value("select name from t_folder where id = " + saved.id));
        // Ошибка сохранения откатывает удаление вложенной сущности
        db.insertEntity(folder(null, "T_OTHER"), null);
        // The failing save, which also drops the remaining item, must roll back as a whole: the
        // item count stays 1 and the name stays T_F2.
        assertFails(javax.transaction.RollbackException.class,
                () -> db.insertEntity(folder(saved.id, "T_OTHER"), null));
        assertEquals(1L, Host.value("select count(*) from t_folder_item where folder_id = " + saved.id));
        assertEquals("T_F2", Host.value("select name from t_folder where id = " + saved.id));
        // A guest save must be refused with this message, and no row may be stored.
        CommonDBHandler guest = (CommonDBHandler) Host.login(null).lookup("java:global/archive/CommonDBHandler");
        try {
            guest.insertEntity(folder(null, "T_F3"), null);
            throw new AssertionError("saved without a user");
        } catch (Exception e) {
            assertEquals("Not authorized user", e.getMessage());
        }
        assertEquals(0L, Host.value("select count(*) from t_folder where name = 'T_F3'"));
    }
}
