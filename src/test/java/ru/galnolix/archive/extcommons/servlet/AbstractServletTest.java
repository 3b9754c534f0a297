/*
 * Unit tests of servlet helpers run without a container, with dynamic proxies as request, response
 * and session. readsRequestData checks the paging parameters, a JSON body spread over several
 * lines, and entity output. logoutWithoutContainerLogin runs the Auth logout action and checks the
 * JSON it writes.
 */
package ru.galnolix.archive.extcommons.servlet;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import ru.galnolix.archive.extcommons.ejb.JsonTools;
import ru.galnolix.archive.extcommons.webmodel.FailMessage;

public class AbstractServletTest {

    @Test
    public void readsRequestData() throws Exception {
        BufferedReader body = new BufferedReader(new StringReader("[{\"title\":\n\"Б\"}]"));
        Map<String, String> params = new HashMap<>();
        params.put("start", "20");
        params.put("limit", "10");
        // The proxy returns the reader for getReader and otherwise treats the first argument as a
        // parameter name.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getReader".equals(method.getName()) ? body : params.get(args[0]));
        // An anonymous subclass sets jsonTools in an initializer block, because nothing injects it
        // here.
        AbstractServlet servlet = new AbstractServlet() {
            {
                jsonTools = new JsonTools();
            }

            @Override
            protected void handleRequest(HttpServletRequest req, HttpServletResponse resp) {
            }
        };
        // start 20 and limit 10 come back parsed as Long values.
        assertEquals(Long.valueOf(20), servlet.getStartLimitParam(req));
        assertEquals(Long.valueOf(10), servlet.getLimitParam(req));
        // The line break inside the body is dropped, so the reader content is parsed as JSON
        // rather than copied as text.
        assertEquals("[{\"title\":\"Б\"}]", servlet.readJsonRequestData(req).toString());
        assertEquals("{\"success\":true,\"msg\":\"ок\"}", servlet.getJsonForEntity(new FailMessage(true, "ок")).toString());
    }

    @Test
    public void logoutWithoutContainerLogin() throws Exception {
        StringWriter out = new StringWriter();
        // One handler serves the request, session and response: getSession returns the proxy
        // itself, which also implements HttpSession, getWriter writes into out, the action
        // parameter is logout, and everything else is null.
        InvocationHandler h = (proxy, method, args) -> "getSession".equals(method.getName()) ? proxy
                : "getWriter".equals(method.getName()) ? new PrintWriter(out)
                : "getParameter".equals(method.getName()) && "action".equals(args[0]) ? "logout" : null;
        Auth auth = new Auth();
        // Fills each non-long field of Auth with a new instance of its declared type in place of
        // injection, which needs a no-argument constructor for each type; long fields are skipped.
        for (Field f : Auth.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() != long.class) {
                f.set(auth, f.getType().newInstance());
            }
        }
        auth.handleRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
            HttpServletRequest.class, HttpSession.class}, h), (HttpServletResponse) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, h));
        // The logout must write a success JSON message to the response writer.
        assertEquals("{\"success\":true,\"msg\":\"Выход из системы выполнен успешно\"}", out.toString());
    }
}
