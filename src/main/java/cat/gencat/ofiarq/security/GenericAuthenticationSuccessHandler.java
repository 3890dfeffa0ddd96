/*
 * After a successful login, this handler picks a landing URL from the user's granted authorities
 * and redirects there. determineTargetUrl walks the configured permission-to-URL map and takes the
 * URL of the first key that passes the havePermission test. If no key matches, it falls back to
 * the inherited default target URL. The security audit log and the application log both record the
 * outcome.
 */
package cat.gencat.ofiarq.security;

import cat.gencat.ofiarq.core.logging.ExtendedLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AbstractAuthenticationTargetUrlRequestHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

public class GenericAuthenticationSuccessHandler  
extends AbstractAuthenticationTargetUrlRequestHandler 
implements AuthenticationSuccessHandler {
	private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
	
	/**
	 * Keys are one or more authority names separated by '|', and values are target URLs;
	 * setPermissionUrlMap replaces the whole map.
	 */
	private Map<String,String> permissionUrlMap = new HashMap<String,String>();
	
	private static final Log SECURITYLOG = LogFactory.getLog("AUDIT.SECURITY");
	
	private static final ExtendedLogger LOG =
      ExtendedLogger.getLogger(GenericAuthenticationSuccessHandler.class);
	
	protected String determineTargetUrl(Authentication authentication) {
		String url = getDefaultTargetUrl();
		// The loop stops at the first matching key. When a user matches several keys, the winner
		// depends on the map's iteration order, which a plain HashMap does not define.
		for(String permission:permissionUrlMap.keySet()) {
	    if (havePermission(authentication,permission)) {
	    	LOG.debug("Found permission {0}",permission);
	        url = permissionUrlMap.get(permission);
		    break;
	    }
	  }
	    
	  return url;
	}
	
	protected boolean havePermission(Authentication authentication,String permission) {
		Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
		boolean havePermission = false;
		// Example: the key "ADMIN | GESTOR" splits into "ADMIN " and " GESTOR"; after trimming, a
		// user holding only GESTOR matches on the second part, and any single match is enough.
		String[] permissions = permission.split("\\|");
		for (String permis:permissions) {
			for (GrantedAuthority grantedAuthority:authorities) {
				if (grantedAuthority.getAuthority().equals(permis.trim())) {
					havePermission = true;
					break;
				}
			}
		}
		return havePermission;
	}
	
	public void setPermissionUrlMap(Map<String,String> permissionUrlMap) {
		this.permissionUrlMap = permissionUrlMap;
	}
	@Override
	public void onAuthenticationSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
					throws IOException, ServletException {
		SECURITYLOG.info("Authentication success: "+authentication.getName()+" "+authentication);
		String targetUrl = determineTargetUrl(authentication);
		redirectStrategy.sendRedirect(request, response, targetUrl);
		
		LOG.info("Redirecting {0} to {1}",authentication.getName(),targetUrl);
	}

}
