package cat.gencat.ofiarq.security;

/**
 * Aquesta 
 * classe s'encarrega de generar la exceptions
 * relacionades amb el procés d'autenticació de l'usuari.
 *
 */
public class GicarCredentialsException extends Exception{

	/**
	 * Fixed version for serialized exceptions.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Generate Exception
	 * de la classe <code>GicarCredentialsException</code>
	 * amb l'objectiu de retornar uns paràmetres al constructor de la mateixa
	 * 
	 * @param message
	 * @param cause
	 */
	public GicarCredentialsException(String message, Exception cause) {
		// Keeps the underlying exception as the cause so its stack trace is preserved.
		super(message, cause);
	}
	
	/**
	 * Generate Exception
	 * de la classe <code>GicarCredentialsException</code>
	 * amb l'objectiu de retornar uns paràmetres al constructor de la mateixa
	 * 
	 * @param message
	 */
	public GicarCredentialsException(String message) {
		super(message);
	}
}
