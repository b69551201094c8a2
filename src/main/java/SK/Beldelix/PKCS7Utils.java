package SK.Beldelix;

import SK.Exception.MydataException;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/*
 * PKCS7Utils
 * 
 * CMS(PKCS#7) SignedData 서명과 관련된 함수들을 구현하는 클래스
 * packet : SK.Beldelix
 * 
 */
class PKCS7Utils {

	/**
	 * ISPReqInfo의 DER 인코딩을 CMS SignedData로 서명하는 method (SHA-256, SHA256withRSA)
	 * 
	 * @param privateKey	서명에 쓰이는 private key
	 * @param ISPReqInfo	서명할 ISPReqInfo
	 * @param certificate	서명자의 인증서 (DER)
	 * @param flag			1: signed attributes 포함, 0: signed attributes 없이 content 자체에 서명
	 * @return ContentInfo(id-signedData) 형태의 signed ISPReqInfo
	 */
	protected static BERSequence signingISPReqInfo(PrivateKey privateKey, BERSequence ISPReqInfo, byte[] certificate, int flag) {
		BERSequence result = null;

		// Empty inputs throw 101 before any key or certificate is parsed.
		if (VarUtils.isEmpty(privateKey)) throw new MydataException("privateKey is empty in signing ISPReqInfo.", 101);
		if (VarUtils.isEmpty(ISPReqInfo)) throw new MydataException("ISPReqInfo is empty in signing ISPReqInfo.", 101);
		if (VarUtils.isEmpty(certificate)) throw new MydataException("certificate is empty in signing ISPReqInfo.", 101);

		try {
			X509CertificateHolder certHolder = new X509CertificateHolder(certificate);
			ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

			// Any flag other than 0, not only 1, keeps the signed attributes.
			JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
			// Without signed attributes the signature covers the content itself.
			signerInfoBuilder.setDirectSignature(flag == 0);

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The signer is identified by the certificate's issuer and serial number, and the same
			// certificate goes into the certificate set.
			generator.addSignerInfoGenerator(signerInfoBuilder.build(contentSigner, certHolder));
			generator.addCertificate(certHolder);

			// The DER bytes of ISPReqInfo are embedded (true) and signed, whatever encoding the
			// sequence had.
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(ISPReqInfo.getEncoded(ASN1Encoding.DER)), true);
			// Copies the ContentInfo's elements, contentType then the [0] SignedData, into a BER
			// sequence.
			result = new BERSequence(ASN1Sequence.getInstance(signedData.toASN1Structure()).toArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		} catch (CMSException e) {
			e.printStackTrace();
		}
		return result;
	}
}
