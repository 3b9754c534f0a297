/*
 * Serves dictionary values as JSON. Action getDictValues returns the flat list for the group named
 * by dict, getDictTree returns the same group as a hierarchy, and other actions go to an
 * overridable hook.
 */
package ru.galnolix.archive.extcommons.servlet;

import javax.ejb.EJB;
import javax.json.JsonStructure;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.galnolix.archive.extcommons.ejb.CommonDBHandler;
import ru.galnolix.archive.extcommons.ejb.JsonTools;

public class DescValuesProvider extends AbstractServlet {

    private static final long serialVersionUID = 2346401777529234986L;
    @EJB
    CommonDBHandler dbHandler;
    @EJB
    JsonTools jsonTools;

    @Override
    protected void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        resp.setContentType("text/html;charset=UTF-8");
        final String actionValue = req.getParameter(actionParamKey);
        final String dictValue = req.getParameter(dictParamKey);
        // Only the exact string "true" turns short values on; "TRUE" or a missing parameter means
        // false.
        final boolean shortValues = "true".equals(req.getParameter("shortValues"));
        if (actionValue != null) {
            Object o = null;
            if (dictValue != null) {
                if ("getDictValues".equals(actionValue)) {
                    o = jsonTools.getJsonEntitiesList(dbHandler.getDescValuesForGroup(dictValue, shortValues));
                }

                if ("getDictTree".equals(actionValue)) {
                    o = jsonTools.getJsonForEntity(dbHandler.getDescValuesForGroupHierarch(dictValue, shortValues));
                }
            }
            // The hook also runs when dict is missing or when a standard action produced null.
            if (o==null) o = processCustomAction(actionValue);
            if (o != null) {
                resp.getWriter().write(o.toString());
            }
        }
    }
    
    /**
     * Обработка нестандартных действий.
     */
    protected JsonStructure processCustomAction(String action) throws Exception {
        // The default hook returns null, so unknown actions write nothing.
        return null;
    }
}
