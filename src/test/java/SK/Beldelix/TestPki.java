/*
 * Builds the test PKI at run time: RSA key pairs, certificates signed by an issuer key with that
 * key's identifier as AKI, and DER SignedData with the content embedded. It also asserts that a
 * call throws MydataException with a given code.
 */
package SK.Beldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import SK.Exception.MydataException;

/** Keys, certificates and signed CMS made at run time for the tests, and the check of an error code. */
class TestPki {

	static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate for subject's key, signed with the issuer's key, carrying the issuer's key identifier as AKI. */
	static X509Certificate certificate(String subject, PublicKey key, String issuer, KeyPair issuerKeys, long serial) throws Exception {
		// Valid from one minute before now to one day after, so a little clock skew does not make
		// the certificate not yet valid.
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(serial),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name("CN=" + subject), key);
		// Non-critical; RequestUtilsTest expects the request to start with this key identifier.
		builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerKeys.getPublic()));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	/** DER-encoded SignedData over content, with signed attributes, the signer's certificate and any others given. */
	static byte[] signedCms(byte[] content, X509Certificate signerCert, PrivateKey signerKey, X509Certificate... others) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The builder's default signed attributes include the signing time that readsSigningTime
		// reads.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signerKey), signerCert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(signerCert)));
		// With no others the store is empty and adds nothing.
		generator.addCertificates(new JcaCertStore(Arrays.asList(others)));
		// The second argument keeps the content inside the SignedData; DER orders the certificate
		// set by encoding.
		return generator.generate(new CMSProcessableByteArray(content), true).toASN1Structure().getEncoded(ASN1Encoding.DER);
	}

	/**
	 * fail throws AssertionError, not MydataException, so a call that returns normally fails the
	 * test, and any other exception propagates unchanged.
	 */
	static void expectCode(int code, Runnable call) {
		try {
			call.run();
			fail("expected MydataException " + code);
		} catch (MydataException e) {
			assertEquals(code, e.getErrCode());
		}
	}
}
