/*
 * Lets the Bouncy Castle provider's certificate class be built straight from raw bytes, which
 * CryptoMethod accepts as DER, Base64 or PEM.
 */
package bc138.jce;

import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

import bc138.crypto.CryptoMethod;

public class X509CertificateObject extends org.bouncycastle.jce.provider.X509CertificateObject {

	public X509CertificateObject(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
	}

	public static X509CertificateObject getInstance(byte[] certBytes) throws Exception {
		return new X509CertificateObject(CryptoMethod.getX509Cert(certBytes));
	}
}
