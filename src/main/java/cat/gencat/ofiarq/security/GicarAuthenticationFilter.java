/*
 * This Spring Security filter acts on requests to its processing URL: it builds GicarCredentials
 * from request headers and submits them to the authentication manager as the credentials of a
 * username token. The three header names can be injected through setters, and any left null is
 * filled with a default during the attempt. The base class calls attemptAuthentication and then
 * passes the result or exception to its success or failure handlers, so this filter neither
 * redirects nor writes responses itself. Errors while reading the headers, and unexpected errors,
 * are reported as AuthenticationServiceException.
 */
package cat.gencat.ofiarq.security;

import cat.gencat.ofiarq.core.logging.ExtendedLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.TextEscapeUtils;

public class GicarAuthenticationFilter  extends AbstractAuthenticationProcessingFilter {

	/**
	 * Key used to store the username in the session. This is the same as Spring Security
	 * uses for its UsernamePasswordFilter.
	 */
	public static final String SPRING_SECURITY_LAST_USERNAME_KEY = "SPRING_SECURITY_LAST_USERNAME";
	
	/**
	 * Default Logger to be used in this class
	 */
	private static final ExtendedLogger LOG =
         ExtendedLogger.getLogger(GicarAuthenticationFilter.class);
	
	/**
	 * Names of the request headers holding the GICAR data
	 */
	private String processesPropertyHeader;
	private String processesPropertyHeaderNIF;
	private String processPSIS;
	
	/**
	 * These are the defaults for the three header names, used only when the matching setter left
	 * the field null.
	 */
	private final String HTTP_GICAR_HEADER = "HTTP_GICAR";
	private final String HTTP_GICAR_ID = "HTTP_GICAR_ID";
	private final String HTTP_GICAR_PSIS = "HTTP_GICAR_PSIS";
	
	// Constants
    private static final String LOGIN_GICAR = "/AppJava/loginGICAR";

    /**
     * Without an argument, the filter only processes requests to LOGIN_GICAR.
     */
    protected GicarAuthenticationFilter() {
        super(LOGIN_GICAR);
    }

    protected GicarAuthenticationFilter(String defaultFilterProcessesUrl) {
		super(defaultFilterProcessesUrl);
	}
    
	@Override
	public Authentication attemptAuthentication(HttpServletRequest request,
			HttpServletResponse response) throws AuthenticationException,
					IOException, ServletException {
		// The defaults are applied here, on each attempt, rather than at construction. A setter
		// call made later still takes effect, and a field later set to null is filled again.
		if (processesPropertyHeader == null) {
			processesPropertyHeader = HTTP_GICAR_HEADER;
		}
		if (processesPropertyHeaderNIF == null) {
			processesPropertyHeaderNIF = HTTP_GICAR_ID;
		}
		if (processPSIS==null) {
			processPSIS = HTTP_GICAR_PSIS;
		}
		
		GicarCredentials credentials;
		try {
			credentials = new GicarCredentials(request,processesPropertyHeader,
					processesPropertyHeaderNIF,processPSIS);
		} catch (GicarCredentialsException e) {
			LOG.error("Error Al crear credencials : "+e.getMessage());
			throw new AuthenticationServiceException(e.getMessage(), e);
		}
		
		LOG.debug("Autenticant usuari " +credentials.getLogin() + " per GICAR");
		
		try {
			
			
			// Create the authentication token
			UsernamePasswordAuthenticationToken authRequest =
					new UsernamePasswordAuthenticationToken(credentials.getLogin(),
							credentials);

			// Remember the last username in the session
			HttpSession session = request.getSession(false);
	        // An existing session is checked first, so a new one is created only when the base
	        // class allows session creation; getSession() below would otherwise create one
	        // unconditionally.
	        if ( session != null || getAllowSessionCreation() ) {
	            // The login comes from a request header, so it is stored entity-escaped.
	            request.getSession().setAttribute(SPRING_SECURITY_LAST_USERNAME_KEY, TextEscapeUtils.escapeEntities(credentials.getLogin()));
	        }
			setDetails(request, authRequest);
			return getAuthenticationManager().authenticate(authRequest);
		} catch (AuthenticationException ex) {
			LOG.error("Error Intentant autenticar usuari " +credentials.getLogin() + ": "+ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			LOG.error("Error Intentant autenticar usuari " +credentials.getLogin() + ": "+ex.getMessage());
			throw new AuthenticationServiceException(ex.getMessage(), ex);
		}
	}

	protected void setDetails(HttpServletRequest request,
			UsernamePasswordAuthenticationToken authRequest) {
		// authenticationDetailsSource is inherited from the base class, and the details it builds
		// travel with the token to the provider.
		authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
	}

	public String getProcessesPropertyHeader() {
		return processesPropertyHeader;
	}

	public void setProcessesPropertyHeader(String processesPropertyHeader) {
		this.processesPropertyHeader = processesPropertyHeader;
	}

	public String getProcessesPropertyHeaderNIF() {
		return processesPropertyHeaderNIF;
	}

	public void setProcessesPropertyHeaderNIF(String processesPropertyHeaderNIF) {
		this.processesPropertyHeaderNIF = processesPropertyHeaderNIF;
	}

	public String getProcessPSIS() {
		return processPSIS;
	}

	public void setProcessPSIS(String processPSIS) {
		this.processPSIS = processPSIS;
	}
}
