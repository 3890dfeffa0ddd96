/*
 * Runs requests through the Spring Security filter chain defined in an example XML configuration
 * and checks where the response redirects and who ends up in the session's security context. Each
 * test loads a fresh context in startHost and closes it in stopHost. Setter changes made to beans
 * therefore do not carry over to later tests. The helpers build requests for GICAR header login,
 * form password login, and a PSIS header that is a base64 zip of a DSS VerifyResponse document.
 */
package cat.gencat.ofiarq.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.Filter;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * Sends requests through the filter chain of the example host (src/example/webapp/WEB-INF/security.xml).
 */
public class GicarSecurityTest {

	/**
	 * Expected redirect targets: PERMISSION_URL after GICAR login, DEFAULT_URL after a correct
	 * password, and FAILURE_URL whenever authentication fails.
	 */
	private static final String PERMISSION_URL = "/AppJava/views/admin.xhtml";
	private static final String DEFAULT_URL = "/AppJava/views/home.xhtml";
	private static final String FAILURE_URL = "/AppJava/views/authenticationFailed.xhtml";

	private FileSystemXmlApplicationContext host;
	private Filter chain;

	@Before
	public void startHost() {
		// The path is resolved against the working directory, so the tests must run from the
		// project root.
		host = new FileSystemXmlApplicationContext("src/example/webapp/WEB-INF/security.xml");
		chain = host.getBean("springSecurityFilterChain", Filter.class);
	}

	@After
	public void stopHost() {
		// Closing the context discards its singletons, including any filter reconfigured by a
		// test.
		host.close();
	}

	@Test
	public void gicarLoginGoesToPermissionUrl() throws Exception {
		MockHttpServletRequest request = gicarRequest("12345678Z");
		// The NIF in the GICAR header matches the ID header.
		request.addHeader("HTTP_GICAR", "CN=Joan Garcia;NIF=12345678Z");
		assertEquals(PERMISSION_URL, send(request).getRedirectedUrl());
		assertEquals("12345678Z", signedIn(request));
	}

	@Test
	public void certificateLoginReadsPsisAndSignsIn() throws Exception {
		MockHttpServletRequest request = gicarRequest("12345678Z");
		// The credentials are parsed directly first, and then the same request is sent through the
		// chain.
		request.addHeader("HTTP_GICAR_PSIS", psis(
				attribute("CertificatePolicies", "1.3.6.1.4.1.15096.1.3.2.7.1.1")
				+ attribute("CertificateType", "CPISR-1")
				+ attribute("KeyOwnerNIF", "12345678Z")
				+ attribute("KeyUsages", "digitalSignature")
				+ attribute("LegalEntityCIF", "B12345678")));

		// The header names are passed in this order: main GICAR header, ID header, PSIS header.
		GicarCredentials credentials = new GicarCredentials(request, "HTTP_GICAR", "HTTP_GICAR_ID", "HTTP_GICAR_PSIS");
		assertTrue(credentials.isAuthByCertificate());
		assertEquals("1.3.6.1.4.1.15096.1.3.2.7.1.1", credentials.getCertificatePolicies());
		assertEquals("CPISR-1", credentials.getCertificateType());
		assertEquals("12345678Z", credentials.getCertificateKeyOwnerNIF());
		assertEquals("digitalSignature", credentials.getCertificateKeyUsages());
		assertEquals("B12345678", credentials.getCertificateVinculatedCompanyCIF());

		assertEquals(PERMISSION_URL, send(request).getRedirectedUrl());
		assertEquals("12345678Z", signedIn(request));
	}

	@Test
	public void passwordLoginChecksSha256Password() throws Exception {
		// A correct password redirects to DEFAULT_URL and signs in. A wrong one redirects to
		// FAILURE_URL and leaves no context in the session.
		MockHttpServletRequest right = passwordRequest("joan", "password");
		assertEquals(DEFAULT_URL, send(right).getRedirectedUrl());
		assertEquals("joan", signedIn(right));

		MockHttpServletRequest wrong = passwordRequest("joan", "wrong");
		assertEquals(FAILURE_URL, send(wrong).getRedirectedUrl());
		assertNull(signedIn(wrong));
	}

	@Test
	public void gicarRequestWithoutIdOrWithUnknownNifSignsNobodyIn() throws Exception {
		// A missing ID header fails even though the GICAR header carries a NIF. A NIF that is not
		// known also fails.
		MockHttpServletRequest withoutId = gicarRequest(null);
		withoutId.addHeader("HTTP_GICAR", "CN=Joan Garcia;NIF=12345678Z");
		assertEquals(FAILURE_URL, send(withoutId).getRedirectedUrl());
		assertNull(signedIn(withoutId));

		MockHttpServletRequest unknown = gicarRequest("00000000T");
		unknown.addHeader("HTTP_GICAR", "NIF=00000000T");
		assertEquals(FAILURE_URL, send(unknown).getRedirectedUrl());
		assertNull(signedIn(unknown));
	}

	@Test
	public void gicarHeaderNifSplitsOnSemicolonAndCommaOutsideBrackets() throws Exception {
		MockHttpServletRequest request = gicarRequest("12345678Z");
		// Both ';' and ',' split the pairs outside the brackets, so NIF=12345678Z is read. The
		// NIF=00000000T inside [...] is not taken.
		request.addHeader("HTTP_GICAR", "CN=Joan Garcia,NIF=12345678Z;OU=Persones [SN=Garcia;NIF=00000000T]");
		GicarCredentials credentials = new GicarCredentials(request, "HTTP_GICAR", "HTTP_GICAR_ID", "HTTP_GICAR_PSIS");
		assertEquals("12345678Z", credentials.getCertificateKeyOwnerNIF());
		assertTrue(credentials.isUserInDirectory());
	}

	@Test
	public void permissionEntryMatchesAnyOfItsRoles() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The success handler is called directly for a user holding only ROLE_SUPERVISOR. The test
		// expects PERMISSION_URL, so an entry that lists several roles must match on any one of
		// them.
		host.getBean(GenericAuthenticationSuccessHandler.class).onAuthenticationSuccess(new MockHttpServletRequest(), response,
				new UsernamePasswordAuthenticationToken("maria", null, AuthorityUtils.createAuthorityList("ROLE_SUPERVISOR")));
		assertEquals(PERMISSION_URL, response.getRedirectedUrl());
	}

	@Test
	public void filterReadsHeaderNamesFromItsSetters() throws Exception {
		GicarAuthenticationFilter filter = host.getBean(GicarAuthenticationFilter.class);
		// The setters change the singleton bean after startup. The request carries only the new
		// header names, so reaching PERMISSION_URL shows the names are read when a request
		// arrives.
		filter.setProcessesPropertyHeader("X-GICAR");
		filter.setProcessesPropertyHeaderNIF("X-GICAR-ID");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AppJava/loginGICAR");
		request.addHeader("X-GICAR-ID", "12345678Z");
		request.addHeader("X-GICAR", "NIF=12345678Z");
		assertEquals(PERMISSION_URL, send(request).getRedirectedUrl());
	}

	private MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// MockFilterChain ends the chain, and any redirect is recorded on the mock response.
		chain.doFilter(request, response, new MockFilterChain());
		return response;
	}

	private static String signedIn(MockHttpServletRequest request) {
		// getSession(false) avoids creating a session. A missing session or context means nobody
		// signed in.
		HttpSession session = request.getSession(false);
		SecurityContext context = session == null ? null : (SecurityContext) session
				.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
		return context == null ? null : context.getAuthentication().getName();
	}

	private static MockHttpServletRequest gicarRequest(String nif) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AppJava/loginGICAR");
		// A null nif leaves out the ID header, which gives the missing-ID case.
		if (nif != null) {
			request.addHeader("HTTP_GICAR_ID", nif);
		}
		return request;
	}

	private static MockHttpServletRequest passwordRequest(String user, String password) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AppJava/login");
		// j_username and j_password are the parameters the form login at /AppJava/login is sent.
		request.addParameter("j_username", user);
		request.addParameter("j_password", password);
		return request;
	}

	private static String attribute(String name, String value) {
		// Each attribute name is prefixed with the XSS profile URN and wrapped as a SAML Attribute
		// with one value.
		return "<saml:Attribute Name=\"urn:oasis:names:tc:dss:1.0:profiles:XSS:" + name + "\"><saml:AttributeValue>"
				+ value + "</saml:AttributeValue></saml:Attribute>";
	}

	private static String psis(String attributes) throws Exception {
		// This builds a minimal VerifyResponse with a Success ResultMajor, placing the attributes
		// under X509CertificateInfo.
		String xml = "<dss:VerifyResponse xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\""
				+ " xmlns:xss=\"urn:oasis:names:tc:dss:1.0:profiles:XSS\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
				+ "<dss:Result><dss:ResultMajor>urn:oasis:names:tc:dss:1.0:resultmajor:Success</dss:ResultMajor></dss:Result>"
				+ "<dss:OptionalOutputs><xss:X509CertificateInfo>" + attributes
				+ "</xss:X509CertificateInfo></dss:OptionalOutputs></dss:VerifyResponse>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The XML is written as a single UTF-8 entry named psis.xml. The zip is closed before
		// toByteArray so that the archive's closing records are written.
		zip.putNextEntry(new ZipEntry("psis.xml"));
		zip.write(xml.getBytes("UTF-8"));
		zip.close();
		return Base64.encodeBase64String(bytes.toByteArray());
	}
}
