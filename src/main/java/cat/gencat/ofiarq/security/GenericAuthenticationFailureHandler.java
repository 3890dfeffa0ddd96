/*
 * Handles a failed login by writing an audit entry to the security log and then redirecting the
 * browser to a configurable failure page; nothing is written to the response body itself.
 */
package cat.gencat.ofiarq.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class GenericAuthenticationFailureHandler implements
AuthenticationFailureHandler { 
	private static final Log SECURITYLOG = LogFactory.getLog("AUDIT.SECURITY");
	
	//default strategy: change jsf page
	private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
	/**
	 * Package-private, so code in the same package can change it as well as the setter; it is used
	 * unchanged as the redirect target.
	 */
	String failureURL = "/AppJava/views/authenticationFailed.xhtml"; //sensible default value

	public void setFailureURL(String failureURL) {
		this.failureURL = failureURL;
	}

	@Override
	public void onAuthenticationFailure(HttpServletRequest request,
			HttpServletResponse response, AuthenticationException exception)
					throws IOException, ServletException {
		// The exception may carry no Authentication, so the name is read only when one is present;
		// otherwise the entry shows null twice, and the exception itself is logged with its stack
		// trace.
		SECURITYLOG.info("Authentication failed: "+(exception.getAuthentication()==null ? null : exception.getAuthentication().getName())+" "+exception.getAuthentication(),exception);
		redirectStrategy.sendRedirect(request, response, failureURL);
	}

}
