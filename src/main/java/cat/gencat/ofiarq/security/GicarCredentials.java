/*
 * Builds an authenticated-user record from HTTP headers set in front of the application, and fails
 * with GicarCredentialsException when they are unusable. The constructor needs the NIF header,
 * then takes the certificate path when the PSIS header is non-empty, otherwise the directory path
 * when that header is non-empty. On the certificate path the header is Base64-decoded and unzipped
 * into a DSS VerifyResponse XML, which XmlBeans parses; the first certificate's attributes fill
 * the certificate fields. On the directory path the header is split into key=value pairs and only
 * the NIF entry is kept. Fields are filled during construction and then read through getters.
 */
package cat.gencat.ofiarq.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.springframework.util.Assert;

import x0Assertion.oasisNamesTcSAML2.AttributeType;

import x0CoreSchema.oasisNamesTcDss1.VerifyResponseDocument;

import x0ProfilesXSS.oasisNamesTcDss1.X509CertificateInfoDocument;

/**
 * Aquesta classe s'encarrega de crear un objecte que
 * representa l'usuari autenticat amb el Punt de Servei
 * d'Identificació i Signatura Digital SCD (PSIS-SCD).
 */
public class GicarCredentials {

	/**
	 * Set to true only after parsePSIS returns without throwing.
	 */
	private boolean authByCertificate = false;

	/**
	 * Directory header value with double quotes removed; stays null on the certificate path.
	 */
	private String description;

	private String login;

	/**
	 * Raw directory header value, stored whichever path ran, so it may be null.
	 */
	private String emisor;

	/**
	 * Set to true only after parseDC returns without throwing; at most one of this and
	 * authByCertificate ends up true.
	 */
	private boolean userInDirectory;

	/**
	 * Logger under a fixed category name rather than the class name, so logging configuration
	 * routes these entries by that name.
	 */
	private static final Log LOG = LogFactory.getLog("AUDIT.SECURITY");

	private String certificatePolicies;

	private String certificateType;

	/**
	 * Filled either from the KeyOwnerNIF certificate attribute or from the NIF entry of the
	 * directory header.
	 */
	private String certificateKeyOwnerNIF;

	private String certificateKeyUsages;

	private String certificateVinculatedCompanyCIF;

	/**
	 * Compared case-insensitively against the keys split out of the directory header.
	 */
	private static final String NIF_DC = "NIF";

	/**
	 * These attribute names are matched case-insensitively against the last colon-separated
	 * segment of each certificate attribute Name.
	 */
	private static final String CERTIFICATE_POLICIES_KEY = "CertificatePolicies";

	private static final String CERTIFICATE_TYPE_KEY = "CertificateType";

	private static final String CERTIFICATE_KEY_OWNER_NIF_KEY = "KeyOwnerNIF";

	private static final String CERTIFICATE_KEY_USAGES_KEY = "KeyUsages";

	private static final String CERTIFICATE_VINCULATED_COMPANY_CIF_KEY = "LegalEntityCIF";

	/**
	 * Chunk size for copying the unzipped entry; it does not limit the total size read.
	 */
	private static final int ARRAY_SIZE = 1024;

	/**
	 * Inicia l'objecte a partir de les capçaleres de la petició.
	 */
	public GicarCredentials(HttpServletRequest request, String processesPropertyHeader, String processesPropertyHeaderNIF,
			String processPSIS) throws IOException,
			GicarCredentialsException {
		LOG.debug("--> GicarCredentials constructor ");
		LOG.debug("Header GICAR_PSIS: " + request.getHeader(processPSIS));
		// Failures are collected in this flag so a single exception is thrown at the end.
		boolean isError = false;

		if (request != null) {
			String subjecte = null;
			// The NIF header is mandatory on both paths; without it nothing else is read.
			String nif = request.getHeader(processesPropertyHeaderNIF);
			if (nif != null) {
				LOG.debug("Nif only header: " + nif);				
			}else{
				LOG.error("NIF only header empty. This is an ERROR!");
				isError = true;
			}
			if (!isError){
				/*
				* Validem que existeix un PSIS que s'autenticarà
				*
				* La primera passa serà validar si el PSIS en Base 64+ZIP
				* existeix o no.
				*
				* Si el Base64 existeix per l'aplicació que utilitzi aquesta
				* capçelera tindrem l'autenticació feta.
				*
				* Si no existeix el PSIS però existeix el DC vol dir no hi
				* ha autenticació per certificat.
				*
				*/
			
				String gicarHdr = request.getHeader(processesPropertyHeader);
				LOG.debug(processesPropertyHeader + ": " + gicarHdr);
				// The PSIS header takes precedence: when both headers are present the directory
				// header is not parsed, although its raw value is still stored in emisor. Empty
				// values count as absent.
				if (request.getHeader(processPSIS) != null && !"".equalsIgnoreCase(request.getHeader(processPSIS))) {
					// Entrem per certificat si tenim problemes d'autenticació retornar error directe
					parsePSIS(request, processPSIS);
					authByCertificate = true;
				} else if (gicarHdr != null && !"".equalsIgnoreCase(gicarHdr)) {
					parseDC(request,processesPropertyHeader);
					userInDirectory = true;
					// For example a header value of "NIF=123" wrapped in double quotes becomes
					// NIF=123.
					subjecte = gicarHdr.replace("\"", "");
				}
				// When neither PSIS nor directory header is present, the object is still built
				// with only login set and both flags false.
				if (nif != null) {
					login = nif;
					description = subjecte;
					emisor = gicarHdr;
				} else {
					LOG.error("No existeix informació de GICAR");
					isError = true;
				}
			}
		}
		if (isError) {
			throw new GicarCredentialsException(
					"Error in constructor in GicarCredentials");
		}
		LOG.debug("<-- GicarCredentials constructor ");
	}

	/**
	 * Decodes the PSIS header from Base64, unzips its first entry, parses it as a VerifyResponse
	 * and passes each attribute of the first certificate to
	 * getParametersCertForAttributeTypeValue; attribute problems are thrown after the streams are
	 * closed.
	 */
	private void parsePSIS(HttpServletRequest request, String processPSIS) throws IOException,
			GicarCredentialsException {

		LOG.debug("--> parsePSIS method in GicarCredentials");
		// Ini Inicialitzo les variables que a priori necesitem en el mètode
		ZipInputStream zipIn = null;
		InputStream byteIn = null;
		ByteArrayOutputStream byteOut = null;
		boolean isError = false;
		if ((request != null) && (request.getHeader(processPSIS) != null)) {
			try {
				// Descompressió del PSIS codificat en Base64 i comprimit en ZIP
				byte[] psisZip = Base64.decodeBase64(request.getHeader(processPSIS).getBytes());
				LOG.debug("parsePSIS method in GicarCredentials psisZip :  "
						+ psisZip);
				byteIn = new ByteArrayInputStream(psisZip);
				zipIn = new ZipInputStream(byteIn);
				// Positions the stream on the first entry; any later entries are ignored.
				zipIn.getNextEntry();
				byteOut = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[ARRAY_SIZE];
				// Copies the entry in ARRAY_SIZE chunks until read returns -1 at the end of the
				// entry.
				while ((nRead = zipIn.read(data, 0, data.length)) != -1) {
					byteOut.write(data, 0, nRead);
				}
				byteOut.flush();
				// toString decodes the bytes with the platform default charset, and the same
				// decoding feeds the parser below.
				LOG.debug("parsePSIS method in GicarCredentials bOut :  "
						+ byteOut.toString());
				// Introdució dels espais de noms per la llibreria xmlbeans
				XmlOptions options = new XmlOptions();
				// These are suggested prefixes for saving XML; they are not needed to parse the
				// namespaces in the document.
				Map<String, String> namespacePrefixes = new HashMap<String, String>();
				namespacePrefixes.put("xss",
						"urn:oasis:names:tc:dss:1.0:profiles:XSS");
				namespacePrefixes.put("dss",
						"urn:oasis:names:tc:dss:1.0:core:schema");
				namespacePrefixes.put("ds", "http://www.w3.org/2000/09/xmldsig#");
				options.setSaveSuggestedPrefixes(namespacePrefixes);

				// Parseig de l'XML descomprimit
				VerifyResponseDocument responseDocument = getManualFactoryXmlBeansAndParse(
						byteOut.toString(), options);
				LOG.debug("responseDocument : "
						+ responseDocument.getVerifyResponse().getResult()
								.getResultMajor());
				// Only the first certificate info of the optional outputs is read.
				X509CertificateInfoDocument.X509CertificateInfo cert = responseDocument
						.getVerifyResponse().getOptionalOutputs()
						.getX509CertificateInfoArray(0);

				// Get Certificate Info
				AttributeType[] atTypeAr = cert.getAttributeArray();
				String[] stEval = null;
				for (AttributeType atType : atTypeAr) {
					if (atType.getName() != null) {
						// For example a Name ending in ":KeyOwnerNIF" yields KeyOwnerNIF as the
						// last segment; a Name made only of colons yields an empty array and takes
						// the error branch.
						stEval = atType.getName().split(":");
						if ((stEval != null) && (stEval.length > 0)) {
							String stEvalLast = stEval[(stEval.length - 1)];
							getParametersCertForAttributeTypeValue(atType,
									stEvalLast);
						} else {
							LOG.error("Don't have specific Name in Attribute Type ");
							isError = true;
							// Stops at the first bad attribute; the exception is thrown after the
							// finally block closes the streams.
							break;
						}
					} else {
						LOG.error("Don't have Attribute Type Name in node of Certificate Response");
						isError = true;
						break;
					}
				}
			} finally {
				// Runs even when parsing throws, so each stream opened so far is closed before the
				// exception propagates.
				if (zipIn != null) {
					zipIn.close();
				}
				if (byteIn != null) {
					byteIn.close();
				}
				if (byteOut != null) {
					byteOut.close();
				}
			}
		} else {
			LOG.error("Don't have HTTP_GICAR_PSIS in the request");
			isError = true;
		}
		if (isError) {
			throw new GicarCredentialsException(
					"Error in parsePSIS in GicarCredentials");
		}
		LOG.debug("<-- parsePSIS method in GicarCredentials");
	}

	/**
	 * Splits the directory header into key=value pairs and copies the NIF value into
	 * certificateKeyOwnerNIF, unless that field is already set.
	 */
	private void parseDC(HttpServletRequest request, String header) throws IOException,
			GicarCredentialsException {
		
		LOG.debug("--> parseDC method in GicarCredentials");
		boolean isError = false;
		if ((request != null) && (request.getHeader(header) != null)) {
			String httpGicarCertSt = request.getHeader(header);
			Map<String, String> map = null;
			if (!"".equalsIgnoreCase(httpGicarCertSt)) {
				map = splitValuesDC(httpGicarCertSt);
			} else {
				LOG.error("HTTP_GICAR is empty ");
				isError = true;
			}
			if (!isError) {
				// The map is empty when no piece of the header contains exactly one '=', which
				// counts as a failure.
				if ((map != null) && (map.size() > 0)) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						// Keys are compared ignoring case, so if both "NIF" and "nif" are present,
						// which one is taken depends on HashMap iteration order.
						if ((certificateKeyOwnerNIF == null)
								&& (NIF_DC.equalsIgnoreCase(entry.getKey()))) {
							certificateKeyOwnerNIF = entry.getValue();
							LOG.debug("Add certificateKeyOwnerNIF in parseDC method : "
									+ certificateKeyOwnerNIF);
							break;
						}
					}
				} else {
					LOG.error("HTTP_GICAR split fail");
					isError = true;
				}
			}
		} else {
			LOG.error("Don't have HTTP_GICAR in the request");
			isError = true;
		}		
		if (isError) {
			throw new GicarCredentialsException(
					"Error in parseDC in GicarCredencials");
		}
		LOG.debug("<-- parseDC method in GicarCredentials");
	}

	/**
	 * Separa la capçalera en parells clau=valor, ignorant els separadors
	 * que es troben entre claudàtors.
	 */
	private Map<String, String> splitValuesDC(String valueIn) {
		LOG.debug("--> splitValuesDC method in GicarCredentials");
		// Splits on ';' plus following spaces, except where the lookahead finds a ']' before any
		// '['. For example "NIF=1;CN=[a;b], O=X" gives "NIF=1" and "CN=[a;b], O=X".
		String[] groups = valueIn.split("; *(?![^\\[\\]]*\\])");
		Map<String, String> values = new HashMap<String, String>();
		for (String group : groups) {
			// The second level splits on ',' with the same bracket rule, turning "CN=[a;b], O=X"
			// into "CN=[a;b]" and "O=X".
			for (String pair : group.split(", *(?![^\\[\\]]*\\])")) {
				// Pairs whose value contains '=' or is empty (as in "A=") do not give exactly two
				// parts and are dropped; a repeated key keeps its last value.
				String[] parts = pair.split("=");
				if ((parts.length == 2) && (parts[0] != null)
						&& (parts[1] != null)) {
					values.put(parts[0], parts[1]);
				}
			}
		}
		LOG.debug("<-- splitValuesDC method in GicarCredentials");
		return values;
	}

	/**
	 * Stores the text of the first child node of the attribute's first value in the field matching
	 * nodeValue; unmatched names are ignored and a repeated name overwrites the earlier value. A
	 * null check that fails throws IllegalArgumentException from Spring Assert.
	 */
	private void getParametersCertForAttributeTypeValue(AttributeType atType,
			String nodeValue) {
		LOG.debug("--> getParametersCertForAttributeTypeValue method in GicarCredentials");
		if (CERTIFICATE_POLICIES_KEY.equalsIgnoreCase(nodeValue)) {
			Assert.notNull(atType.getAttributeValueArray(),
					"Attribute Value Array is null in getParametersCertForAttributeTypeValue "
							+ CERTIFICATE_POLICIES_KEY);
			Assert.notNull(atType.getAttributeValueArray(0).getDomNode()
					.getFirstChild().getNodeValue(),
					"CertificatePolicies is null in getParametersCertForAttributeTypeValue");

			certificatePolicies = atType.getAttributeValueArray(0)
					.getDomNode().getFirstChild().getNodeValue();
			LOG.debug("certificate Policies: " + certificatePolicies);

		} else if (CERTIFICATE_TYPE_KEY.equalsIgnoreCase(nodeValue)) {
			Assert.notNull(atType.getAttributeValueArray(),
					"Attribute Value Array is null in getParametersCertForAttributeTypeValue "
							+ CERTIFICATE_TYPE_KEY);
			Assert.notNull(atType.getAttributeValueArray(0).getDomNode()
					.getFirstChild().getNodeValue(),
					"certificateType is null in getParametersCertForAttributeTypeValue");
			certificateType = atType.getAttributeValueArray(0)
					.getDomNode().getFirstChild().getNodeValue();
			LOG.debug("certificate Type : " + certificateType);

		} else if (CERTIFICATE_KEY_OWNER_NIF_KEY.equalsIgnoreCase(nodeValue)) {
			Assert.notNull(atType.getAttributeValueArray(),
					"Attribute Value Array is null in getParametersCertForAttributeTypeValue "
							+ CERTIFICATE_KEY_OWNER_NIF_KEY);
			Assert.notNull(atType.getAttributeValueArray(0).getDomNode()
					.getFirstChild().getNodeValue(),
					"certificateKeyOwnerNIF is null in getParametersCertForAttributeTypeValue");
			certificateKeyOwnerNIF = atType.getAttributeValueArray(0)
					.getDomNode().getFirstChild().getNodeValue();
			LOG.debug("Key Owner NIF : " + certificateKeyOwnerNIF);

		} else if (CERTIFICATE_KEY_USAGES_KEY.equalsIgnoreCase(nodeValue)) {
			Assert.notNull(atType.getAttributeValueArray(),
					"Attribute Value Array is null in getParametersCertForAttributeTypeValue "
							+ CERTIFICATE_KEY_USAGES_KEY);
			Assert.notNull(atType.getAttributeValueArray(0).getDomNode()
					.getFirstChild().getNodeValue(),
					"certificateKeyUsages is null in getParametersCertForAttributeTypeValue");

			certificateKeyUsages = atType.getAttributeValueArray(0)
					.getDomNode().getFirstChild().getNodeValue();
			LOG.debug("Certificate Key Usages : " + certificateKeyUsages);

		} else if (CERTIFICATE_VINCULATED_COMPANY_CIF_KEY
				.equalsIgnoreCase(nodeValue)) {
			// The company CIF is optional: it is read only when exactly one value is present,
			// otherwise the field stays null without an error.
			if ((atType.getAttributeValueArray() != null)
					&& (atType.getAttributeValueArray().length == 1)) {
				Assert.notNull(atType.getAttributeValueArray(0).getDomNode()
						.getFirstChild().getNodeValue(),
						"certificateVinculatedCompanyCIF is null ");
				certificateVinculatedCompanyCIF = atType.getAttributeValueArray(0)
						.getDomNode().getFirstChild().getNodeValue();
				LOG.debug("Certificate Vinculated Company CIF : "
						+ certificateVinculatedCompanyCIF);
			} else {
				LOG.debug("Certificate don't have Vinculated Company CIF ");
			}
		}
		LOG.debug("<-- getParametersCertForAttributeTypeValue method in GicarCredentials");
	}

	/**
	 * Parses the unzipped XML as a VerifyResponseDocument and turns XmlException into
	 * GicarCredentialsException.
	 */
	private VerifyResponseDocument getManualFactoryXmlBeansAndParse(String xml,
			XmlOptions xmlOptions) throws GicarCredentialsException {
		LOG.debug("--> getManualFactoryXmlBeansAndParse method in GicarCredentials");
		URL urlJar = VerifyResponseDocument.class.getProtectionDomain()
				.getCodeSource().getLocation();
		File[] schemaPath = { new File(urlJar.getFile()) };
		SchemaTypeLoader typeLoader = XmlBeans
				.typeLoaderForResource(XmlBeans
						.resourceLoaderForPath(schemaPath));
		// The union with the context loader lets the parse resolve the generated VerifyResponse
		// types and any other types visible to the thread's class loader.
		typeLoader = XmlBeans
				.typeLoaderUnion(new SchemaTypeLoader[] {
						VerifyResponseDocument.type.getTypeSystem(),
						XmlBeans.getContextTypeLoader() });
		LOG.debug("-->getManualFactoryXmlBeansAndParse -> "
				+ VerifyResponseDocument.type.toString());
		try {
			// Parsing against VerifyResponseDocument.type is what makes the cast to that document
			// type valid.
			return (VerifyResponseDocument) typeLoader.parse(xml,
					VerifyResponseDocument.type, xmlOptions);
		} catch (XmlException e) {
			throw new GicarCredentialsException(
					"Error in getManualFactoryXmlBeansAndParse in GicarCredencials");
		}
	}

	/**
	 * Retorna l'usuari autenticat segons el Portal de Seguretat de la
	 * Generalitat de Catalunya (GICAR).
	 */
	public String getDescription() {
		// Null when the certificate path was taken.
		return description;
	}

	/**
	 * Retorna l'identificador de l'usuari autenticat segons el Portal de
	 * Seguretat de la Generalitat de Catalunya (GICAR).
	 */
	public String getLogin() {
		// Always the value of the NIF header, whichever path ran.
		return login;
	}

	/**
	 * Retorna l'entitat certificadora de l'usuari autenticat segons el Portal
	 * de Seguretat de la Generalitat de Catalunya (GICAR).
	 */
	public String getEmisor() {
		// Raw directory header value, present even when the certificate path ran.
		return emisor;
	}

	public boolean isAuthByCertificate() {
		return authByCertificate;
	}

	public boolean isUserInDirectory() {
		return userInDirectory;
	}

	public String getCertificatePolicies() {
		return certificatePolicies;
	}

	public String getCertificateType() {
		return certificateType;
	}

	public String getCertificateKeyOwnerNIF() {
		// May come from the certificate attribute or from the directory header, depending on the
		// path taken.
		return certificateKeyOwnerNIF;
	}

	public String getCertificateKeyUsages() {
		return certificateKeyUsages;
	}

	public String getCertificateVinculatedCompanyCIF() {
		return certificateVinculatedCompanyCIF;
	}

}
