/*
 * Base for the JSON servlets. GET and POST both go through one doGet, which sets a UTF-8 content
 * type, runs the subclass's handleRequest and flushes the response. Helpers read paging parameters
 * and the raw request body, and a group of deprecated methods forward JSON conversion to the
 * injected JsonTools bean. Subclasses share the parameter-name constants to read their query
 * strings.
 */
package ru.galnolix.archive.extcommons.servlet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.galnolix.archive.extcommons.ejb.JsonTools;
import ru.galnolix.archive.extcommons.json.JsonIn;
import ru.galnolix.archive.extcommons.json.JsonOut;

public abstract class AbstractServlet extends HttpServlet {

	protected static final String actionParamKey = "action";
	protected static final String dictParamKey = "dict";
	protected static final String criteriaParamKey = "criteria";
	protected static final String startParamKey = "start";
	protected static final String limitParamKey = "limit";
	protected static final String idParamKey = "id";
	@EJB(name = "JsonTools")
	protected JsonTools jsonTools;
	public Logger logger = Logger.getLogger(getClass().getName());

	public Long getStartLimitParam(HttpServletRequest req) {
		// Long.parseLong throws NumberFormatException when the parameter is absent (null) or not
		// an integer, for example start=abc, and there is no default value.
		return Long.parseLong(req.getParameter(startParamKey));
	}

	public Long getLimitParam(HttpServletRequest req) {
		return Long.parseLong(req.getParameter(limitParamKey));
	}

	/**
	 * Читает запрос и создает JsonArray из тела запроса.
	 */
	protected JsonArray readJsonRequestData(HttpServletRequest req) throws Exception {
		String data = readRequestData(req);
		return jsonTools.getJsonArray(data);
	}

	protected String readRequestData(HttpServletRequest req) throws Exception {
		// Lines are appended with no separator, so a body made of the two lines "[1," and "2]"
		// becomes "[1,2]", and line breaks inside JSON strings are not kept. An empty body yields
		// an empty string.
		String jsonDoc = "";
		String temp = "";
		while ((temp = req.getReader().readLine()) != null) {
			jsonDoc += temp;
		}
		return jsonDoc;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Headers are set before handleRequest writes anything, because the content type and
		// encoding cannot change once the response is committed.
		resp.setContentType("text/html;charset=UTF-8");
		resp.setCharacterEncoding("UTF-8");
		try {
			handleRequest(req, resp);
			resp.flushBuffer();
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown as a ServletException that carries the
			// original as its cause, so the container reports it.
			ServletException se = new ServletException();
			se.initCause(e);
			throw se;
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST takes the same path as GET, so handleRequest must tell actions apart by their
		// parameters and not by the HTTP method.
		doGet(req, resp);
	}

	/**
	 * These deprecated members only forward to the JsonTools methods of the same name.
	 */
	@Deprecated
	public JsonArray getJsonEntitiesList(List<? extends JsonOut> entitiesList) throws Exception {
		return jsonTools.getJsonEntitiesList(entitiesList);
	}

	@Deprecated
	public JsonObject getJsonForEntity(JsonOut entity) throws Exception {
		return jsonTools.getJsonForEntity(entity);
	}

	@Deprecated
	protected JsonObject getJsonForEntityWithAssociations(JsonOut entity) throws Exception {
		return jsonTools.getJsonForEntityWithAssociations(entity);
	}

	@Deprecated
	public JsonObjectBuilder getBuilderForEntityWithAssociations(JsonOut entity) throws Exception {
		return jsonTools.getBuilderForEntityWithAssociations(entity);
	}

	@Deprecated
	public JsonObjectBuilder getBuilderForEntity(JsonOut entity) throws Exception {
		return jsonTools.getBuilderForEntity(entity);
	}

	@Deprecated
	public String formatJsDate(Date d) {
		return jsonTools.formatJsDate(d);
	}

	@Deprecated
	protected <T extends JsonIn> T parseEntity(String json, Class<T> targetClass) throws Exception {
		return jsonTools.parseEntity(json, targetClass);
	}

	@Deprecated
	protected <T extends JsonIn> List<T> parseEntitiesList(String json, Class<T> targetClass) throws Exception {
		return jsonTools.parseEntitiesList(json, targetClass);
	}

	@Deprecated
	public JsonIn parseJsonObject(JsonObject obj, Class<? extends JsonIn> targetClass) throws Exception {
		return jsonTools.parseJsonObject(obj, targetClass);
	}

	protected List<Long> parseLongList(String json) {
		return jsonTools.parseLongList(json);
	}

	protected abstract void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
