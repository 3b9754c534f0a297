/*
 * Blocks requests from sessions that hold no logged-in user by answering HTTP 403, but lets
 * through any request whose servlet path looks like the login servlet or login pages. The session
 * attribute it checks is the one the login action stores and the logout action removes.
 */
package ru.galnolix.archive.extcommons.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter implements Filter {

	public final static String LOGINED_USER_SESSION_PARAM_KEY = "loginedUser";

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		System.out.println("Auth filter destroy()");
	}

	/**
	 * Matching is by substring, so any servlet path containing "Auth", "login.html" or
	 * "index.html" anywhere passes; a null path counts as not a login request.
	 */
	private boolean isLoginFormRequest(ServletRequest req) {
		HttpServletRequest httpReq = (HttpServletRequest) req;
		String servletPath = httpReq.getServletPath();
		if (servletPath == null) {
			return false;
		}
		return servletPath.contains("Auth")
				|| servletPath.contains("login.html")
				|| servletPath.contains("index.html");
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpSrvReq = (HttpServletRequest) request;
		// getSession() creates a session when none exists, so a first visit gets an empty session
		// and is refused unless it targets a login path.
		if (httpSrvReq.getSession().getAttribute(LOGINED_USER_SESSION_PARAM_KEY) == null
				&& !isLoginFormRequest(request)) {
			HttpServletResponse resp = (HttpServletResponse) response;
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		chain.doFilter(request, response);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		System.out.println("Auth filter init()");
	}

}
