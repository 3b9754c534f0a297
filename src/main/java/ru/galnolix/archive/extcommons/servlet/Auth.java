/*
 * Handles the login and logout actions, chosen by the action parameter. Login takes the user from
 * the injected UserInfo, stores it in the session under the key AuthFilter checks, and returns
 * that user and their access rules as JSON. Logout clears that key and UserInfo, logs the request
 * out of the container and invalidates the session. It then answers with a JSON message or a
 * redirect to the application root.
 */
package ru.galnolix.archive.extcommons.servlet;

import java.io.IOException;
import java.util.logging.Level;

import javax.ejb.EJB;
import javax.inject.Inject;
import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.galnolix.archive.core_model.table.adm.AdmUser;
import ru.galnolix.archive.extcommons.ejb.JsonTools;
import ru.galnolix.archive.extcommons.ejb.UserInfo;
import ru.galnolix.archive.extcommons.filter.AuthFilter;
import ru.galnolix.archive.extcommons.webmodel.FailMessage;
import ru.galnolix.archive.extcommons.webmodel.UserModel;

/**
 * Сервлет для авторизации. Сам обрабатывать авторизацию пока не может. 
 */
public class Auth extends AbstractServlet {

	@Inject
	private UserInfo userInfo;
	private static final long serialVersionUID = 6285653038237045283L;	
	/**
	 * This field hides the inherited jsonTools, so code in this class uses this injected instance.
	 */
	@EJB
	private JsonTools jsonTools;
	
	@Override
	protected void handleRequest(HttpServletRequest req,	HttpServletResponse resp) throws ServletException, IOException {	
		
		String action = req.getParameter(actionParamKey);
		// Only the exact values "logout" and "login" are handled; any other action, or none,
		// leaves the response body empty.
		if ("logout".equals(action))
			handleLogoutAction(req, resp);
		if ("login".equals(action))
			handleLoginAction(req, resp);
	}

	/**
	 * Обработка действия "login": пароль уже проверен контейнером,
	 * пользователь запоминается в сессии для фильтра доступа
	 */
	private void handleLoginAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		try {
			AdmUser user = userInfo.getUser();
			UserModel um = new UserModel();
			um.setUser(user, userInfo.getAccessRules());
			// Storing the user here is what lets later requests from this session pass AuthFilter.
			req.getSession().setAttribute(AuthFilter.LOGINED_USER_SESSION_PARAM_KEY, user);
			resp.getWriter().write(jsonTools.getJsonForEntity(um).toString());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
			
/**
 * Обработка действия "logout"
 * @param req
 * @param resp
 * @throws ServletException 
 */				
		private void handleLogoutAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		    try {
                        // The session attribute is removed before the session is invalidated, so
                        // AuthFilter refuses further requests that carry this session.
                        req.getSession().removeAttribute(AuthFilter.LOGINED_USER_SESSION_PARAM_KEY);
                        logger.info("session invalidated");
                        userInfo.cleanUser();
                        logger.log(Level.INFO,"userPrincipal: {0}", req.getUserPrincipal());                                        
                        req.logout();
                        
		        req.getSession().invalidate();
                        logger.log(Level.INFO,"userPrincipal after logout: {0}", req.getUserPrincipal());                                     
                        logger.info("req.logout();");                                     

		        logger.info("correct code");
                        
                        // A missing or empty redirect parameter gets a JSON success message. Any
                        // other value triggers a redirect to the context root, built from the
                        // request's host name and port with the http scheme.
                        if ("".equals(req.getParameter("redirect")) || (req.getParameter("redirect")==null) ) {
                            FailMessage fm = new FailMessage(true, "Выход из системы выполнен успешно");
                            JsonObject obj = jsonTools.getJsonForEntity(fm);
                            resp.getWriter().write(obj.toString());
                        }
                        else {
                            String redirectUrl = "http://"+req.getServerName()+":"+req.getServerPort()+req.getServletContext().getContextPath()+"/";
                            logger.log(Level.INFO, "redirect url: {0}",redirectUrl);
                            resp.sendRedirect(redirectUrl);
                        }
            } catch (Exception e) {
                // The new exception keeps the original message and stack trace, but not the
                // original exception as its cause.
                ServletException se = new ServletException(e.getMessage());
                se.setStackTrace(e.getStackTrace());
                throw se;
            }                                                
		}				
}
