/*
 * Authenticates a username token against a UserDetailsService. When the token's credentials are
 * GicarCredentials, it skips the password check; otherwise it compares an encoded form of the
 * presented password with the stored one. The base class calls retrieveUser first and then
 * additionalAuthenticationChecks with the loaded user. postConstruct must run before any password
 * check, so that an encoder exists even when none was injected.
 */
package cat.gencat.ofiarq.security;

import cat.gencat.ofiarq.core.logging.ExtendedLogger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class GicarAndUserPasswordAutenticationProvider 
	extends AbstractUserDetailsAuthenticationProvider{

	private final static int SHA256=256;

	private PasswordEncoder passwordEncoder;
	private UserDetailsService userDetailsService;
	
	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails,
			UsernamePasswordAuthenticationToken authentication) {
		// GICAR tokens skip the password comparison entirely, but the user still has to be found
		// by retrieveUser.
		if (!(authentication.getCredentials() instanceof GicarCredentials)) {
			// The username is passed as the salt, so the stored password must have been encoded
			// with the same encoder and the same username to compare equal.
			String presentedPassword = 
					passwordEncoder.encodePassword((String)authentication.getCredentials(),userDetails.getUsername());
			if (!userDetails.getPassword().equals(presentedPassword)) {
				LOG.info("Credencials incorrectes per l'usuari: {0}",userDetails.getUsername());
				throw new BadCredentialsException(messages.getMessage(
						"AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));			    	
			}
			LOG.info("Usuari identificat correctament amb password: {0}",authentication);
		} else {
			LOG.info("Usuari identificat correctament amb GICAR: {0}",authentication);
		}
	}

	@Override
	protected UserDetails retrieveUser(String username,
			UsernamePasswordAuthenticationToken authentication) {
		return userDetailsService.loadUserByUsername(username);
	}

	@PostConstruct
	public void postConstruct() {
		// Falls back to SHA-256 hashing when no encoder was injected.
		if (passwordEncoder==null) {
			passwordEncoder = new ShaPasswordEncoder(SHA256);
		}
	}

	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}
	
	@Required
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}
	
	private static final ExtendedLogger LOG =
			ExtendedLogger.getLogger(GicarAndUserPasswordAutenticationProvider.class);
}
