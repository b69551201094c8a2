package SK.Beldelix;

import SK.Exception.MydataException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/*
 * CertUtils
 * 
 * X509Certificate 객체를 만들거나 인증서에서 값을 얻어오는 함수들
 * packet : SK.Beldelix
 * 
 */
class CertUtils {	

	/**
	 * byte형태의 data를 X509Certificate 에서 사용되는 형태로 변형해주는 method
	 * 
	 * @param certificate	certificate, byte형태의 data값들
	 * @return X509Certificate type의 certificate data
	 */
	protected static X509Certificate getX509Certificate(byte[] certificate) {
		X509Certificate x509Certificate = null;		
		try {
			// The factory is created before the emptiness check, so a missing X.509 provider is
			// reported ahead of empty input.
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
						
			if (!VarUtils.isEmpty(certificate)) {
				x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificate));
			} 
			else {
				throw new MydataException("certificate is empty in getting X509Certificate Object.", 101);
			}
		} catch (CertificateException e) {
			// A parse failure is only printed, so callers receive null rather than an exception
			// and must check the result.
			e.printStackTrace();
		}
		
		return x509Certificate;
	}
	
	/**
	 * certificate에서 AKI를 구해내는 method
	 * 
	 * @param certificate	X509Certificate 형태의 인증서
	 * @return AKI (Authority Key Identifier)
	 */
	protected static byte[] getAkiInCert(X509Certificate certificate) {
		byte[] aki = null;
		// 입력값이 없을 경우 예외 처리
		if(!VarUtils.isEmpty(certificate)) {
			// certificate의 AKI 얻어오기
			byte[] extVal = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
			try {
				if(!VarUtils.isEmpty(extVal)) {
					// Extension Value의 AKI 객체 가져오기
					AuthorityKeyIdentifier AKI = AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(extVal));
					
					if(!VarUtils.isEmpty(AKI)) {
						// The key identifier is optional inside AKI, so this can still be null
						// when only issuer and serial are present.
						aki = AKI.getKeyIdentifier(); //AKI의 값 가져오기
					}
					else {
						throw new MydataException("AKI is Empty in certificate.",103);
					}
				} 
				else {
					throw new MydataException("Extension value is empty in certificate.", 103);
				}
			} catch (IOException e) {
				// On a decode error aki stays null and is returned; only empty inputs raise
				// MydataException.
				e.printStackTrace();
			}
		} 
		else {
			throw new MydataException("certificate is empty in getting AKI from certificate.", 101);
		}
		return aki;
	}	
}
