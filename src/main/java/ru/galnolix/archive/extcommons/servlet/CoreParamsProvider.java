/*
 * Looks up a system parameter by the code request parameter and writes its value as JSON, wrapped
 * in a FailMessage built with true.
 */
package ru.galnolix.archive.extcommons.servlet;

import javax.ejb.EJB;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.galnolix.archive.extcommons.ejb.CommonDBHandler;
import ru.galnolix.archive.extcommons.ejb.JsonTools;
import ru.galnolix.archive.extcommons.webmodel.FailMessage;

/**
 * Сервлет, достающий из БД значения системных параметров.
 */
public class CoreParamsProvider extends AbstractServlet{
	@EJB
	private CommonDBHandler dbHandler;	
	@EJB
	private JsonTools jsonTools;

	@Override
	protected void handleRequest(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		String code = req.getParameter("code");
		// A missing code parameter is passed to the lookup as null.
		String value = dbHandler.getCoreParameterValue(code);
		FailMessage fm = new FailMessage(true, value); 
		resp.getWriter().write(jsonTools.getJsonForEntity(fm).toString());
	}


}
