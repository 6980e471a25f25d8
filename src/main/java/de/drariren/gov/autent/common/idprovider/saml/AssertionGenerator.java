package de.drariren.gov.autent.common.idprovider.saml;

import de.bos_bremen.gov.autent.common.Utils;
import de.bos_bremen.gov.autent.common.XMLSignatureHandler;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

import oasis.names.tc.saml._2_0.ac.classes.x509.ObjectFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.xml.Namespace;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSBooleanValue;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSAnyImpl;
import org.opensaml.core.xml.schema.impl.XSAnyUnmarshaller;
import org.opensaml.core.xml.schema.impl.XSBooleanBuilder;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextDecl;
import org.opensaml.saml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.OneTimeUse;
import org.opensaml.saml.saml2.core.ProxyRestriction;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.AuthenticatingAuthorityBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextDeclBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextDeclRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.OneTimeUseBuilder;
import org.opensaml.saml.saml2.core.impl.ProxyRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * This Class generates SAML 2.0 Assertions based on the OpenSAML Library.
 *
 */
public class AssertionGenerator {

	/**
	 * Runtime Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(AssertionGenerator.class);

	/**
	 * Stays null if creation fails, because the failure is only logged. It is only used when
	 * generate receives an AuthnContextDecl.
	 */
	static private JAXBContext JAXB_CONTEXT;

	static {
		try {
			// Only elements of these object factories can be marshalled as AuthnContextDecl; any
			// other JAXBElement type makes marshalling throw a JAXBException.
			JAXB_CONTEXT = JAXBContext.newInstance(
					ObjectFactory.class,
					oasis.names.tc.saml._2_0.ac.classes.password.ObjectFactory.class,
					oasis.names.tc.saml._2_0.ac.classes.smartcardpki.ObjectFactory.class,
					de.egov.names.fim._1_0.authenticationcontext.ObjectFactory.class,
					de.egov.names.safe._1_0.ac.x509_selfsigned.ObjectFactory.class,
					de.egov.names.safe._1_0.authenticationcontext.ObjectFactory.class);
		} catch (JAXBException e) {
			log.error("can not create JaxB Context", e);
		}
	}

	/**
	 * The subject name.
	 */
	private final String subjectName;

	/**
	 * The name format.
	 */
	private final String nameFormat;

	/**
	 * The subject confirmation recipient.
	 */
	private String subjectConfirmationRecipient;

	/**
	 * The request ID.
	 */
	private String requestID;

	/**
	 * The name if the provider.
	 */
	private final String providerName;

	/**
	 * The identity providers name.
	 */
	private final String idpName;

	/**
	 * time to live is 10 minutes by default.
	 */
	private long timeToLive = 600000;

	/**
	 * The identity provider's private key to sign the assertion.
	 */
	private final PrivateKey key;

	/**
	 * The certificate to add to the assertion.
	 */
	private final X509Certificate cert;

	/**
	 * The authenticating Authorities.
	 */
	private final List<String> authenticatingAuthorities = new LinkedList<>();

	/**
	 * Matched against XMLAttribute names to pick typed string or boolean values. QName equality
	 * compares namespace and local part only, so the prefix does not matter.
	 */
	private final static QName QNAME_STRING = new QName("http://www.w3.org/2001/XMLSchema", "string", "xsd");
	private final static QName QNAME_BOOLEAN = new QName("http://www.w3.org/2001/XMLSchema", "boolean", "xsd");

	/**
	 * Constructor.
	 *
	 * @param subjectName The subject name, may be a fixed generated number.
	 * @param nameFormat The name ID format of the subject name.
	 * @param providerName The service provider's name.
	 * @param idpName The identity provider's name.
	 * @param key The identity provider's private key to sign the assertion.
	 * @param cert The certificate to add to the assertion.
	 */
	public AssertionGenerator(String subjectName, String nameFormat,
			String providerName, String idpName, PrivateKey key, X509Certificate cert) {
		this.subjectName = subjectName;
		this.nameFormat = nameFormat;
		this.providerName = providerName;
		this.idpName = idpName;
		this.key = key;
		this.cert = cert;
	}

	/**
	 * set assertion time to live.
	 * @param value the value
	 */
	public void setAssertionTimeToLive(long value) {
		// Value is in milliseconds. It drives both the Conditions and SubjectConfirmationData
		// NotOnOrAfter; for example, 600000 gives ten minutes after creation.
		this.timeToLive = value;
	}

	/**
	 * Set the subject confirmation data.
	 *
	 * @param recipient Optional recipient assertion
	 * @param requestID AuthnRequest ID
	 */
	public void setSubjectConfirmationData(String recipient, String requestID) {
		// Both may be null; confirmation data is still written while the time to live is positive.
		subjectConfirmationRecipient = recipient;
		this.requestID = requestID;
	}

	/**
	 * Get the authenticating authorities.
	 *
	 * @return A list of authenticatingAuthorities.
	 */
	public List<String> getAuthenticatingAuthorities() {
		// Returns the live list, not a copy. Entries added here appear in every later assertion,
		// and a non-empty list alone makes generate add an AuthnStatement.
		return authenticatingAuthorities;
	}

	/**
	 * Utility method to create a signed assertion as object.
	 *
	 * @param attributes The attributes to include.
	 * @param authnContextClassRef If not null, then this object is added as AuthnContextClassRef element
	 * @param authnContextDeclRef If not null, then this object is added as AuthnContextDeclRef element
	 * @param authnContextDecl If not null, then this object is added as AuthnContextDecl element
	 * @param sigType the SigEntryType to include in the Assertion.
	 * @param digestAlg the digest algorithm name
	 * @param ipAddress the IP-address of the user log to Subject Confirmation
	 * @param oneTimeUse If true, then a one time use assertion
	 * @param proxyCount the proxy count restriction of the assertion
	 *
	 * @return The assertion.
	 *
	 * @throws InitializationException in cas of OpenSaml initialization error
	 * @throws MarshallingException in cas of an error during marshalling
	 * @throws CertificateEncodingException in cas of an error during certificate encoding to Base64
	 * @throws UnmarshallingException in cas of an error during unmarshalling
	 * @throws JAXBException in case of an JAXB error
	 */
	public Assertion generate(Map<String, Object[]> attributes,
			String authnContextClassRef,
			String authnContextDeclRef,
			JAXBElement<?> authnContextDecl,
			XMLSignatureHandler.SigEntryType sigType,
			String digestAlg,
			String ipAddress,
			boolean oneTimeUse,
			int proxyCount)
			throws InitializationException, MarshallingException,
			CertificateEncodingException, UnmarshallingException, JAXBException {
		// Same as the full overload with PSS signatures disabled.
		return generate(attributes, authnContextClassRef, authnContextDeclRef, authnContextDecl,
				sigType, digestAlg, ipAddress, oneTimeUse, proxyCount, false);
	}

	/**
	 * Utility method to create a signed assertion as object.
	 *
	 * @param attributes The attributes to include.
	 * @param authnContextClassRef If not null, then this object is added as AuthnContextClassRef element
	 * @param authnContextDeclRef If not null, then this object is added as AuthnContextDeclRef element
	 * @param authnContextDecl If not null, then this object is added as AuthnContextDecl element
	 * @param sigType the SigEntryType to include in the Assertion.
	 * @param digestAlg the digest algorithm name
	 * @param ipAddress the IP-address of the user log to SubjectConfirmation
	 * @param oneTimeUse If true, then a one time use assertion.
	 * @param proxyCount the proxy count restriction of the assertion.
	 * @param usePSS enables the use of the RSA SSA-PSS signature algorithm
	 *
	 * @return The assertion.
	 *
	 * @throws InitializationException in cas of OpenSaml initialization error
	 * @throws MarshallingException in cas of an error during marshalling
	 * @throws CertificateEncodingException in cas of an error during certificate encoding to Base64
	 * @throws UnmarshallingException in cas of an error during unmarshalling
	 * @throws JAXBException in case of an JAXB error
	 */
	public Assertion generate(Map<String, Object[]> attributes,
			String authnContextClassRef,
			String authnContextDeclRef,
			JAXBElement<?> authnContextDecl,
			XMLSignatureHandler.SigEntryType sigType, String digestAlg,
			String ipAddress,
			boolean oneTimeUse,
			int proxyCount,
			boolean usePSS)
			throws InitializationException, MarshallingException,
			CertificateEncodingException, UnmarshallingException, JAXBException {

		// create ID and issue instant
		Assertion result = (new AssertionBuilder()).buildObject();
		// The '_' prefix lets the ID start with a character allowed at the start of an XML ID,
		// whatever the generated part begins with.
		result.setID("_" + Utils.getInstance().generateUniqueID());
		// Must be set before the conditions are added, because NotBefore is copied from this
		// instant.
		result.setIssueInstant(new DateTime(System.currentTimeMillis()));

		// add conditions
		addConditions(result, oneTimeUse, proxyCount);

		// issuer
		Issuer issuer = (new IssuerBuilder()).buildObject();
		issuer.setValue(idpName);
		// The issuer is set before the signature is attached, and its value is reused below as the
		// NameID qualifier.
		result.setIssuer(issuer);

		// signature
		XMLSignatureHandler.addSignature(result, key, cert, sigType, digestAlg, usePSS);

		// subject
		result.setSubject(createSubject(issuer.getValue(), ipAddress));

		// authentication statement
		if (authnContextDeclRef != null || authnContextClassRef != null || authnContextDecl != null
				|| CollectionUtils.isNotEmpty(authenticatingAuthorities)) {
			// The statement is built only when a class ref, decl ref, decl or authority is present.
			// AuthnInstant equals the issue instant.
			result.getAuthnStatements().add(createAuthnStatement(
					authnContextClassRef, authnContextDeclRef, authnContextDecl,
					result.getIssueInstant(), authenticatingAuthorities));
		}

		// attributes statement
		if (!attributes.isEmpty()) {
			// The attributes map must not be null; an empty map leaves out the AttributeStatement.
			result.getAttributeStatements().add(createAttributeStatement(attributes));
		}

		return result;
	}

	/**
	 * Create the subject namespace.
	 *
	 * @param issuerEntityId The issuer's identifier.
	 * @param ipAddress the IP-address of the user log to SubjectConfirmation
	 * @return the created subject.
	 */
	private Subject createSubject(String issuerEntityId, String ipAddress) {
		Subject result = (new SubjectBuilder()).buildObject();
		NameID name = (new NameIDBuilder()).buildObject();
		name.setFormat(nameFormat);
		name.setValue(subjectName);
		name.setNameQualifier(issuerEntityId);
		result.setNameID(name);
		SubjectConfirmation confirmation = (new SubjectConfirmationBuilder()).buildObject();
		confirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		// Since the time to live defaults to a positive value, confirmation data is written by
		// default. NotOnOrAfter comes from a fresh clock reading, so it can lie a few milliseconds
		// after the Conditions limit.
		if (subjectConfirmationRecipient != null || requestID != null || timeToLive > 0) {
			SubjectConfirmationData confData = (new SubjectConfirmationDataBuilder()).buildObject();
			confData.setRecipient(subjectConfirmationRecipient);
			confData.setInResponseTo(requestID);
			confData.setNotOnOrAfter(new DateTime(System.currentTimeMillis() + timeToLive));
			// May be null, in which case no address is set on the confirmation data.
			confData.setAddress(ipAddress);
			confirmation.setSubjectConfirmationData(confData);
		}
		result.getSubjectConfirmations().add(confirmation);
		return result;
	}

	/**
	 * Create the authentication statement.
	 *
	 * @param authnContextClassRef the authentication context classref
	 * @param authnContextDeclRef the authentication context declref
	 * @param authnContextDecl the authentication context content
	 * @param issueInstant The authentication instant.
	 * @param authenticatingAuthorities a list of authenticating authority URIs
	 * @return The authentication statement.
	 *
	 * @throws UnmarshallingException If unmarshalling the authentication context content fails.
	 * @throws JAXBException if marshalling the authentication context content fails.
	 */
	private AuthnStatement createAuthnStatement(
			String authnContextClassRef,
			String authnContextDeclRef,
			JAXBElement<?> authnContextDecl,
			DateTime issueInstant,
			List<String> authenticatingAuthorities)
			throws UnmarshallingException, JAXBException {
		AuthnStatement auth = (new AuthnStatementBuilder()).buildObject();
		auth.setAuthnInstant(issueInstant);
		AuthnContext ac = (new AuthnContextBuilder()).buildObject();
		// A null list adds no authorities.
		if (authenticatingAuthorities != null) {
			for (String entry : authenticatingAuthorities) {
				AuthenticatingAuthority authenticatingAuthority = (new AuthenticatingAuthorityBuilder()).buildObject();
				authenticatingAuthority.setURI(entry);
				ac.getAuthenticatingAuthorities().add(authenticatingAuthority);
			}
		}

		// The AuthnContext, and with it any authorities, is attached only when at least one of the
		// three context values is given; otherwise the statement carries no AuthnContext.
		if (authnContextDeclRef != null || authnContextDecl != null || authnContextClassRef != null) {
			if (authnContextDeclRef != null) {
				AuthnContextDeclRef acdr = (new AuthnContextDeclRefBuilder()).buildObject();
				acdr.setAuthnContextDeclRef(authnContextDeclRef);
				ac.setAuthnContextDeclRef(acdr);
			}

			if (authnContextDecl != null) {
				AuthnContextDecl acd = (new AuthnContextDeclBuilder()).buildObject();
				DOMResult authnContextDeclDom = new DOMResult();
				// Marshals the JAXB element into a fresh DOM document, so its root element can be
				// turned into an OpenSAML object below.
				JAXB_CONTEXT.createMarshaller().marshal(authnContextDecl, authnContextDeclDom);
				Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(
						((Document) authnContextDeclDom.getNode()).getDocumentElement());
				// No unmarshaller is registered for the root element's name; XSAny keeps the
				// content as generic XML.
				if (unmarshaller == null) {
					//Fallback if namespace is unknown
					unmarshaller = new XSAnyUnmarshaller();
				}
				XMLObject samlObj = unmarshaller.unmarshall(
						((Document) authnContextDeclDom.getNode()).getDocumentElement());
				acd.getUnknownXMLObjects().add(samlObj);
				ac.setAuthnContextDecl(acd);
			}

			if (authnContextClassRef != null) {
				AuthnContextClassRef accr = (new AuthnContextClassRefBuilder()).buildObject();
				accr.setAuthnContextClassRef(authnContextClassRef);
				ac.setAuthnContextClassRef(accr);
			}
			auth.setAuthnContext(ac);
		}
		return auth;
	}

	/**
	 * Create the attribute statement.
	 *
	 * @param attributes A Map containing the attribute name and value.
	 * @return The attribute statement.
	 */
	private AttributeStatement createAttributeStatement(Map<String, Object[]> attributes) {
		AttributeStatement stm = (new AttributeStatementBuilder()).buildObject();
		for (Map.Entry<String, Object[]> entry : attributes.entrySet()) {
			Attribute attrib = (new AttributeBuilder()).buildObject();
			attrib.setName(entry.getKey());

			// The cast turns the registry's generic builder into the concrete
			// string builder. It is fetched once per attribute and reused for all of its values.
			XSStringBuilder stringbuilder = (XSStringBuilder) XMLObjectProviderRegistrySupport
					.getBuilderFactory().getBuilder(XSString.TYPE_NAME);

			// note that the value may be a string, a structured XML value, a date, binary data or an XML attribute
			for (Object oneValue : entry.getValue()) {
				// A null value becomes an xsd:string value with no content.
				if (oneValue instanceof String || oneValue == null) {
					XSString value = stringbuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
							XSString.TYPE_NAME);
					value.setValue((String) oneValue);
					attrib.getAttributeValues().add(value);

				} else if (oneValue instanceof SimpleStructuredXMLValue) {
					SimpleStructuredXMLValue structuredValue = (SimpleStructuredXMLValue) oneValue;

					// The second QName becomes the xsi:type, so both the xsi namespace and the
					// value's own namespace are declared on the element.
					XSAny value = (new XSAnyBuilder()).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
							new QName(structuredValue.getNameSpaceUri(), structuredValue.getType(),
									structuredValue.getPrefix()));
					value.getNamespaceManager().registerNamespaceDeclaration(
							new Namespace("http://www.w3.org/2001/XMLSchema-instance", "xsi"));
					value.getNamespaceManager().registerNamespaceDeclaration(
							new Namespace(structuredValue.getNameSpaceUri(), structuredValue.getPrefix()));

					// These XML attributes are qualified with the structured value's namespace,
					// unlike the XMLAttribute case below.
					for (Map.Entry<String, String> attribute : structuredValue.getAttributes().entrySet()) {
						value.getUnknownAttributes().put(
								new QName(structuredValue.getNameSpaceUri(), attribute.getKey(), structuredValue.getPrefix()),
								attribute.getValue());
					}
					for (Map.Entry<String, Serializable> subtag : structuredValue.entrySet()) {
						addChild(value, subtag, structuredValue.getNameSpaceUri(), structuredValue.getPrefix());
					}

					attrib.getAttributeValues().add(value);

				} else if (oneValue instanceof XMLDateValue || oneValue instanceof XMLGregorianCalendar) {
					// For XMLGregorianCalendar, toString gives the lexical XML form.
					attrib.getAttributeValues().add(createAttributeValue("date", oneValue.toString()));
				} else if (oneValue instanceof byte[]) {
					// printHexBinary emits two upper-case digits per byte; for example, bytes
					// 0x0A, 0xFF become "0AFF".
					attrib.getAttributeValues()
							.add(createAttributeValue("hexBinary", DatatypeConverter.printHexBinary((byte[]) oneValue)));
				} else if (oneValue instanceof XMLAttribute) {
					XMLAttribute attribute = (XMLAttribute) oneValue;

					for (Map.Entry<String, String> xmlAttributes : attribute.getAttributes().entrySet()) {
						// These go onto the Attribute element itself, not the value, with
						// unqualified names. A repeated name overwrites the earlier entry.
						attrib.getUnknownAttributes().put(new QName(xmlAttributes.getKey()), xmlAttributes.getValue());
					}

					if (QNAME_STRING.equals(attribute.getqName())) {
						XSString value = stringbuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
								XSString.TYPE_NAME);
						if (attribute.getValue() != null) {
							value.setValue(attribute.getValue());
						}
						attrib.getAttributeValues().add(value);
					} else if (QNAME_BOOLEAN.equals(attribute.getqName())) {
						XSBooleanBuilder booleanBuilder = (XSBooleanBuilder) XMLObjectProviderRegistrySupport
								.getBuilderFactory().getBuilder(XSBoolean.TYPE_NAME);
						XSBoolean bool = booleanBuilder.buildObject(
								AttributeValue.DEFAULT_ELEMENT_NAME,
								XSBoolean.TYPE_NAME);

						bool.setValue(XSBooleanValue.valueOf(attribute.getValue()));
						attrib.getAttributeValues().add(bool);
					} else {
						XSAny value = (new XSAnyBuilder()).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
								attribute.getqName());
						if (attribute.getValue() != null) {
							value.setTextContent(attribute.getValue());
						}
						attrib.getAttributeValues().add(value);
					}
				} else {
					// Unsupported values are skipped. The Attribute is still added, possibly with
					// no values at all.
					log.error("cannot handle attribute values of type " + oneValue.getClass().getName());
				}
			}
			stm.getAttributes().add(attrib);
		}
		return stm;
	}

	/**
	 * Add a subtag as child element to the given parent element.
	 *
	 * @param value parent element
	 * @param subtag tag to add as chiled
	 * @param namespaceURI namespace URI used for the child if it has no namespace of its own
	 * @param nsPrefix prefix used for the child if it has no namespace of its own
	 */
	private void addChild(XSAny value, Map.Entry<String, Serializable> subtag, String namespaceURI, String nsPrefix) {
		XSAny child = null;
		// Nested structured values recurse. Each inner namespace is declared on the parent
		// element, and the inner namespace is used for the child's own name.
		if (subtag.getValue() instanceof SimpleStructuredXMLValue) {
			SimpleStructuredXMLValue innerValue = (SimpleStructuredXMLValue) subtag.getValue();
			child = (new XSAnyBuilder()).buildObject(
					new QName(innerValue.getNameSpaceUri(), subtag.getKey(), innerValue.getPrefix()));
			value.getNamespaceManager().registerNamespaceDeclaration(
					new Namespace(innerValue.getNameSpaceUri(), innerValue.getPrefix()));
			for (Map.Entry<String, Serializable> innerSubtag : innerValue.entrySet()) {
				addChild(child, innerSubtag, innerValue.getNameSpaceUri(), innerValue.getPrefix());
			}
		} else if (subtag.getValue() instanceof JAXBElement && ((JAXBElement) subtag.getValue()).getValue() instanceof String) {
			JAXBElement<?> element = (JAXBElement<?>) subtag.getValue();
			// A JAXBElement without a namespace takes the namespace and prefix of its parent;
			// otherwise the element keeps its own QName.
			QName newQName = "".equals(element.getName().getNamespaceURI()) ? new QName(
					namespaceURI, subtag.getKey(), nsPrefix) : element.getName();
			child = (new XSAnyWhitespacePreserveBuilder()).buildObject(newQName);
			child.setTextContent((String) element.getValue());
		} else {
			child = (new XSAnyWhitespacePreserveBuilder()).buildObject(
					new QName(namespaceURI, subtag.getKey(), nsPrefix));
			// Any other value is written through toString; null leaves the element without text.
			child.setTextContent(subtag.getValue() != null ? subtag.getValue().toString() : null);
		}
		value.getUnknownXMLObjects().add(child);
	}

	/**
	 * Builder for XSAny objects that keep '\n' and other
	 * whitespaces in their values.
	 *
	 */
	static class XSAnyWhitespacePreserveBuilder extends XSAnyBuilder {
		/**
		 * Overriding the three-argument form makes this builder return the whitespace-preserving
		 * implementation.
		 */
		@Override
		public XSAny buildObject(String namespaceURI, String localName, String namespacePrefix) {
			return new XSAnyWhitespacePreserveImpl(namespaceURI, localName, namespacePrefix);
		}
	}

	/**
	 * XSAny implementation that keeps '\n' and other
	 * whitespaces in assigned values instead of trimming them.
	 *
	 */
	static class XSAnyWhitespacePreserveImpl extends XSAnyImpl {
		/**
		 * see parent class.
		 * @param namespaceURI see parent class
		 * @param elementLocalName see parent class
		 * @param namespacePrefix see parent class
		 */
		protected XSAnyWhitespacePreserveImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
			super(namespaceURI, elementLocalName, namespacePrefix);
		}

		@Override
		protected String prepareForAssignment(String oldValue, String newValue) {
			// The cached DOM is dropped only on a real change, so the object is marshalled again.
			// The new value is returned untrimmed.
			if (!StringUtils.equals(oldValue, newValue)) {
				releaseThisandParentDOM();
			}
			return newValue;
		}
	}

	/**
	 * Create Attribute Value to use in the assertion.
	 *
	 * @param type the attribute type
	 * @param formattedContent The string to set into the attribute value.
	 *
	 * @return the generated attribute value
	 */
	private XMLObject createAttributeValue(String type, String formattedContent) {
		// The element is typed as xsd:<type> through xsi:type; both namespaces are declared so
		// that type reference resolves.
		XSAny value = (new XSAnyBuilder()).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
				new QName("http://www.w3.org/2001/XMLSchema", type, "xsd"));
		value.getNamespaceManager().registerNamespaceDeclaration(
				new Namespace("http://www.w3.org/2001/XMLSchema-instance", "xsi"));
		value.getNamespaceManager().registerNamespaceDeclaration(
				new Namespace("http://www.w3.org/2001/XMLSchema", "xsd"));
		value.setTextContent(formattedContent);
		return value;
	}

	/**
	 * Add conditions to an existing assertion.
	 * @param result the assertion the conditions are to be applied to.
	 * @param oneTimeUse if true, then a one time use restriction is applied to this assertion.
	 * @param proxyCount if not {@link Integer#MAX_VALUE}, then this value
	 * is set as proxy restriction parameter.
	 */
	private void addConditions(Assertion result, boolean oneTimeUse, int proxyCount) {
		Conditions conditions = (new ConditionsBuilder()).buildObject();
		// Valid from the issue instant until now plus the time to live; a zero or negative value
		// makes the assertion expire at once.
		conditions.setNotBefore(result.getIssueInstant());
		conditions.setNotOnOrAfter(new DateTime(System.currentTimeMillis() + timeToLive));
		Audience audience = (new AudienceBuilder()).buildObject();
		audience.setAudienceURI(providerName);
		AudienceRestriction restriction = (new AudienceRestrictionBuilder()).buildObject();
		restriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(restriction);

		if (oneTimeUse) {
			OneTimeUse oneTimeUseAttribute = (new OneTimeUseBuilder()).buildObject();
			conditions.getConditions().add(oneTimeUseAttribute);
		}

		// Integer.MAX_VALUE means no ProxyRestriction is added; any other value, including 0, is
		// written as the proxy count.
		if (proxyCount != Integer.MAX_VALUE) {
			ProxyRestriction proxyRestriction = (new ProxyRestrictionBuilder()).buildObject();
			proxyRestriction.setProxyCount(proxyCount);
			conditions.getConditions().add(proxyRestriction);
		}

		result.setConditions(conditions);
	}

}
