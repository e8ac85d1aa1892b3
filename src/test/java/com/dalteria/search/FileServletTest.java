/*
 * Checks that FileServlet.doGet sends no redirect when the request names an external page and no
 * collection.
 */
package com.dalteria.search;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class FileServletTest {

    /**
     * Builds a dynamic proxy of one interface whose every call goes to the handler.
     */
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(FileServletTest.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Test
    void doesNotRedirectToAPageNoCollectionHolds() {
        AtomicReference<Object> redirect = new AtomicReference<>();
        // Lets the first getParameter call return the URL and every later one return null,
        // whatever name it asks for.
        AtomicBoolean asked = new AtomicBoolean();
        // Dispatcher stub that ignores every call, so an error path can run without failing.
        RequestDispatcher errorPage = proxy(RequestDispatcher.class, (p, m, a) -> null);
        HttpServletRequest req = proxy(HttpServletRequest.class, (p, m, a) -> switch (m.getName()) {
            // the file parameter, and no collection (the servlet's parameter names are in its string table)
            case "getParameter" -> asked.getAndSet(true) ? null : "https://elsewhere.example/page";
            case "getRequestDispatcher" -> errorPage;
            default -> null;
        });
        HttpServletResponse res = proxy(HttpServletResponse.class, (p, m, a) -> {
            if (m.getName().equals("sendRedirect")) {
                // Records the redirect target, which stays null unless sendRedirect is called.
                redirect.set(a[0]);
            }
            return null;
        });
        new FileServlet().doGet(req, res);
        assertNull(redirect.get());
    }
}
