/*
 * Tests the servlet endpoints end to end against a host started once for the class. The static
 * login fills a shared session id, and each dictionary and parameter test reuses it through get(),
 * which replaces it with the session the response returns. The assertions read each response array
 * as: index 0 the HTTP status, 1 the body, 2 the session, and 3 the location checked after a
 * redirect. The filter test logs in on its own, so its logout never ends the shared session.
 */
package ru.galnolix.archive.extcommons.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.galnolix.archive.extcommons.Host;

public class WebPartTest {

    private static final String LOGIN = "{\"success\":true,\"userId\":900001,\"msg\":\"Тестер\",\"access\":[\"EDIT\"]}";
    private static String session;

    @BeforeClass
    public static void login() throws Exception {
        Host.start();
        String[] r = Host.get("Auth?action=login", null);
        assertEquals(LOGIN, r[1]);
        session = r[2];
    }

    /**
     * Запрос в сессии входа; контейнер может сменить её идентификатор
     */
    private static String[] get(String path) throws Exception {
        String[] r = Host.get(path, session);
        // Keeping the returned id holds later calls in the same login; the filter test shows that
        // a request without a valid session is refused with 403.
        session = r[2];
        return r;
    }

    @Test
    public void dictionaryValues() throws Exception {
        // The order of T_SORTED is not alphabetical (Бета comes before Альфа), and the extra t_
        // fields appear only on the value that has them.
        assertEquals("[{\"id\":900001,\"name\":\"Бета\",\"code\":\"T_B\",\"t_color\":\"red\",\"t_tag\":[\"x\",\"y\"]},"
                + "{\"id\":900002,\"name\":\"Альфа\",\"code\":\"T_A\"},{\"id\":900003,\"name\":\"Бета-1\",\"code\":\"T_B1\"}]",
                get("DescValuesProvider?action=getDictValues&dict=T_SORTED")[1]);
        // T_ALPHA, by contrast, comes back ordered by name, Груша before Яблоко, although the ids
        // run the other way.
        assertEquals("[{\"id\":900005,\"name\":\"Груша\",\"code\":\"T_G\"},{\"id\":900004,\"name\":\"Яблоко\",\"code\":\"T_Y\"}]",
                get("DescValuesProvider?action=getDictValues&dict=T_ALPHA")[1]);
        // With shortValues=true the short forms (А, Я) replace the full names under the same name
        // key, and the order is unchanged.
        assertEquals("[{\"id\":900004,\"name\":\"А\",\"code\":\"T_Y\"},{\"id\":900005,\"name\":\"Я\",\"code\":\"T_G\"}]",
                get("DescValuesProvider?action=getDictValues&dict=T_ALPHA&shortValues=true")[1]);
        // An unknown dictionary yields status 500 rather than an empty list.
        assertEquals("500", get("DescValuesProvider?action=getDictValues&dict=T_NONE")[0]);
        // An unrecognised action returns an empty body.
        assertEquals("", get("DescValuesProvider?action=custom&dict=T_ALPHA")[1]);
    }

    @Test
    public void dictionaryTree() throws Exception {
        // The tree hangs the nodes under a fake root with id -777, uses text instead of name,
        // nests Б1 under Б, and gives each leaf an empty children array.
        assertEquals("{\"id\":-777,\"text\":\"fakeroot\",\"children\":[{\"id\":900001,\"text\":\"Б\",\"code\":\"T_B\","
                + "\"t_color\":\"red\",\"t_tag\":[\"x\",\"y\"],\"children\":[{\"id\":900003,\"text\":\"Б1\","
                + "\"code\":\"T_B1\",\"children\":[]}]},{\"id\":900002,\"text\":\"А\",\"code\":\"T_A\",\"children\":[]}]}",
                get("DescValuesProvider?action=getDictTree&dict=T_SORTED&shortValues=true")[1]);
    }

    @Test
    public void coreParameter() throws Exception {
        assertEquals("{\"success\":true,\"msg\":\"значение\"}", get("CoreParamsProvider?code=T_PARAM")[1]);
        // A missing parameter still reports success but leaves out msg.
        assertEquals("{\"success\":true}", get("CoreParamsProvider?code=T_NONE")[1]);
    }

    @Test
    public void filterAndLogout() throws Exception {
        // Without a session the filter answers 403 for a servlet and 404 for a static page.
        assertEquals("403", Host.get("CoreParamsProvider?code=T_PARAM", null)[0]);
        assertEquals("404", Host.get("index.html", null)[0]);
        String[] r = Host.get("Auth?action=login", null);
        // This uses a fresh login's session rather than the shared one, so the logout below cannot
        // break the other tests, whatever order they run in.
        r = Host.get("CoreParamsProvider?code=T_PARAM", r[2]);
        assertEquals("200", r[0]);
        assertEquals("{\"success\":true,\"msg\":\"Выход из системы выполнен успешно\"}",
                Host.get("Auth?action=logout", r[2])[1]);
        // After logout the same session id is refused.
        assertEquals("403", Host.get("CoreParamsProvider?code=T_PARAM", r[2])[0]);
        // Logout with redirect=1 answers 302 to the host URL even when there is no session.
        r = Host.get("Auth?action=logout&redirect=1", null);
        assertEquals("302", r[0]);
        assertEquals(Host.URL, r[3]);
    }
}
