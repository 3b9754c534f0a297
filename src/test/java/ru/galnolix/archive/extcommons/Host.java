/*
 * Shared test fixture that runs one embedded TomEE with the example web application against the
 * database configured in example/tomee.properties. start prepares the schema, removes leftover
 * test rows, seeds rows with ids from 900001, registers a shutdown hook that removes them again,
 * and deploys the app. It does this once, because the container is kept in a static field. sql and
 * value open a fresh JDBC connection from the same properties file on each call. get sends HTTP
 * requests with basic authentication as the test user, and login opens new CDI request and session
 * scopes and returns a JNDI context that calls EJBs as the given user.
 */
package ru.galnolix.archive.extcommons;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.lang.reflect.Proxy;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.context.SessionScoped;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpSession;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.apache.webbeans.config.WebBeansContext;

/**
 * Общий для тестов хост: пример приложения (example/) в TomEE embedded на PostgreSQL
 */
public final class Host {

    /**
     * Serves as both user name and password: for the embedded realm, for HTTP basic authentication
     * and for the JNDI credentials.
     */
    public static final String USER = "tester";
    /**
     * The port and path must match the http port and the webapp name given in start.
     */
    public static final String URL = "http://localhost:18080/archive/";
    private static final String CONFIG = "example/tomee.properties";
    /**
     * Deletes descriptor values before their groups and folder items before their folders; the two
     * folder tables are emptied entirely.
     */
    private static final String[] CLEAN = {"delete from adm_user where id = 900001",
        "delete from core_parameter where id = 900001", "delete from descriptor_value where id >= 900001",
        "delete from descriptor_group where id >= 900001", "delete from descriptor_group_attr where id >= 900001",
        "delete from t_folder_item", "delete from t_folder"};
    /**
     * Null until the first start; after that the same container is reused.
     */
    private static Container container;
    /**
     * Holds the last context returned by login, which is closed when the next login replaces it.
     */
    private static InitialContext context;

    /**
     * Запускает хост один раз на все тесты; схема и таблицы тестовой сущности создаются до юнита
     */
    public static synchronized Container start() throws Exception {
        // The check runs inside a synchronized method, so concurrent callers still start only one
        // container.
        if (container == null) {
            // Runs the model script as one statement, then creates the sequence and tables for the
            // test Folder entity with if-not-exists guards; all of this happens before deployment
            // because the persistence unit only validates the schema.
            sql(new String(Files.readAllBytes(Paths.get("src/main/resources/core_model.sql")), "UTF-8"),
                    "create sequence if not exists t_folder_seq",
                    "create table if not exists t_folder (id bigint primary key, name varchar(100) unique,"
                    + " adduserid bigint, moduserid bigint, insertdate timestamp, lastupdatedate timestamp)",
                    "create table if not exists t_folder_item (id bigint primary key, folder_id bigint, name varchar(100))");
            // Removes leftovers of an interrupted earlier run before the fixed ids are seeded.
            clean();
            // In T_SORTED the sort_index order differs from the alphabetical order of the values,
            // and T_B1 is a child of T_B. In T_ALPHA the short values run opposite to the full
            // values, so ordering results show which field was sorted on.
            sql("insert into adm_user values (900001, 'Tester', 'Тестер')",
                    "insert into adm_user_rule values (900001, 900001, 'EDIT')",
                    "insert into core_parameter values (900001, 'T_PARAM', 'значение')",
                    "insert into descriptor_group values (900001, 'T_SORTED', false), (900002, 'T_ALPHA', true)",
                    "insert into descriptor_group_attr values (900001, 'T_COLOR', false), (900002, 'T_TAG', true)",
                    "insert into descriptor_value (id, group_id, parent_id, code, value, short_value, sort_index) values"
                    + " (900001, 900001, null, 'T_B', 'Бета', 'Б', 1), (900002, 900001, null, 'T_A', 'Альфа', 'А', 2),"
                    + " (900003, 900001, 900001, 'T_B1', 'Бета-1', 'Б1', 3),"
                    + " (900004, 900002, null, 'T_Y', 'Яблоко', 'А', 1), (900005, 900002, null, 'T_G', 'Груша', 'Я', 2)",
                    "insert into descriptor_attr_value values (900001, 900001, 900001, 'red'),"
                    + " (900002, 900001, 900002, 'x'), (900003, 900001, 900002, 'y')");
            // Removes the test rows again when the JVM exits; clean wraps checked exceptions,
            // which lets it run inside a Runnable lambda.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> clean()));
            // Reads container settings from the same file that connect reads, binds HTTP to port
            // 18080, and adds the test user with role user.
            Configuration cfg = new Configuration().loadFrom(CONFIG).http(18080).dir("target/tomee-test")
                    .user(USER, USER).role(USER, "user")
                    .property("archive.javax.persistence.schema-generation.database.action", "validate");
            // Deploys the test classpath as the webapp archive with example as its base directory;
            // this name also appears in URL and in the java:global/archive JNDI names.
            container = new Container(cfg).deployClasspathAsWebApp("archive", new File("example"));
        }
        return container;
    }

    /**
     * Удаляет строки тестов
     */
    private static void clean() {
        try {
            sql(CLEAN);
        } catch (Exception e) {
            // Unchecked, so clean can be called from the shutdown hook lambda.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Выполняет SQL в базе примера
     */
    public static void sql(String... statements) throws Exception {
        // Statements run in order on one connection with JDBC's default autocommit, so a failing
        // statement throws and the earlier ones stay applied.
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * Первое значение первой строки запроса
     */
    public static Object value(String query) throws Exception {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(query)) {
            // Returns null when the query yields no rows.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Reads the properties file again on every call and connects with the jdbc/archive resource
     * settings.
     */
    private static Connection connect() throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(CONFIG)) {
            p.load(r);
        }
        // Key prefix of the jdbc/archive resource definition in the TomEE properties file.
        String ds = "properties.jdbc/archive.";
        return DriverManager.getConnection(p.getProperty(ds + "JdbcUrl"), p.getProperty(ds + "UserName"),
                p.getProperty(ds + "Password"));
    }

    /**
     * GET-запрос от имени тестового пользователя: {код ответа, тело, cookie сессии, Location}
     */
    public static String[] get(String path, String cookie) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(URL + path).openConnection();
        // Redirects are not followed, so the caller receives the status and the Location header
        // itself.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + USER).getBytes()));
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        int code = con.getResponseCode();
        // For status 400 and above the body is in the error stream; if the stream is null, the
        // body is read as an empty string.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        String setCookie = con.getHeaderField("Set-Cookie");
        // Keeps only the name=value part of a new session cookie and otherwise returns the given
        // cookie, so callers can chain requests within one session.
        return new String[] {String.valueOf(code), body,
            setCookie == null ? cookie : setCookie.split(";")[0], con.getHeaderField("Location")};
    }

    /**
     * Контекст JNDI, вызывающий EJB от имени пользователя (null - гость), в новой сессии CDI
     */
    public static InitialContext login(String user) throws Exception {
        // Makes sure the container exists before its CDI contexts are used.
        start();
        WebBeansContext wbc = SystemInstance.get().getComponent(ContainerSystem.class).getAppContext("archive")
                .getWebBeansContext();
        // Restarting the request scope drops request beans left from the previous login.
        wbc.getContextsService().endContext(RequestScoped.class, null);
        wbc.getContextsService().startContext(RequestScoped.class, null);
        Map<Object, Object> attributes = new HashMap<>();
        // The session scope is backed by a proxy HttpSession whose getAttribute and setAttribute
        // use a new map, while other methods return null; each login therefore starts with an
        // empty session.
        wbc.getContextsService().startContext(SessionScoped.class, Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, (proxy, method, args) -> "getAttribute".equals(method.getName())
                ? attributes.get(args[0]) : "setAttribute".equals(method.getName()) ? attributes.put(args[0], args[1]) : null));
        Properties p = new Properties();
        // OpenEJB local factory: with principal and credentials set, calls run as that user, and
        // without them as a guest.
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        if (user != null) {
            p.put(Context.SECURITY_PRINCIPAL, user);
            p.put(Context.SECURITY_CREDENTIALS, user);
        }
        // Closes the previous context so that only the latest login stays open.
        if (context != null) {
            context.close();
        }
        context = new InitialContext(p);
        return context;
    }
}
