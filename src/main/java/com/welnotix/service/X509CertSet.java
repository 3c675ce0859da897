/*
 * Wraps one certificate and exposes its fields in the string forms CryptoMethod produces; TaskSend
 * uses getCN to pick the partner for a route.
 */
package com.welnotix.service;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import bc138.crypto.CryptoMethod;

public class X509CertSet {

	X509CertificateStructure x509 = null;

	public X509CertSet(X509CertificateStructure x509) {
		this.x509 = x509;
	}

	public X509CertificateStructure getX509() {
		return x509;
	}

	public byte[] getEncoded() throws IOException {
		return x509.getEncoded();
	}

	public String getCN() {
		return CryptoMethod.getX509CN(x509);
	}

	public String getSKI() {
		return CryptoMethod.getExtensionsSubjectKeyIdentifier(x509.getTBSCertificate().getExtensions());
	}

	public String getAKI() {
		return CryptoMethod.getX509AuthorityKeyIdentifier(x509);
	}

	/**
	 * Upper-case hex for display and comparison; getSerialInt gives the same number as a
	 * BigInteger.
	 */
	public String getSerial() {
		return CryptoMethod.getX509Serial(x509);
	}

	public BigInteger getSerialInt() {
		return x509.getSerialNumber().getValue();
	}

	public String getNotAfter() {
		return CryptoMethod.getX509NotAfter(x509);
	}

	/**
	 * Never null; a certificate without KeyUsage gives a bit string with no bits set.
	 */
	public DERBitString getKeyUsage() {
		return CryptoMethod.getX509KeyUsage(x509);
	}
}
