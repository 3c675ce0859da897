/*
 * Unit tests for CryptoMethod on certificates made by the TestSite fixture. Key identifiers must
 * link the root to the UCA and the UCA to the card, only the issuing CA verifies the card, and the
 * time helpers return later minus earlier.
 */
package com.welnotix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bc138.crypto.CryptoMethod;

public class CryptoMethodTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String ski(X509CertificateStructure cert) {
		return CryptoMethod.getExtensionsSubjectKeyIdentifier(cert.getTBSCertificate().getExtensions());
	}

	@Test
	public void keyIdentifiersPairAndOnlyTheIssuerVerifies() throws Exception {
		TestSite site = new TestSite(tmp.getRoot(), "A");
		X509CertificateStructure[] chain = CryptoMethod.getP7bCerts(CryptoMethod.localFileRead(site.dir + "/UCA/UCA.p7b"));
		// Assumes the bundle stores the root first and the intermediate second.
		X509CertificateStructure root = chain[0];
		X509CertificateStructure uca = chain[1];
		X509CertificateStructure card = CryptoMethod.getX509Cert(CryptoMethod.localFileRead(site.dir + "/Partner/A.cer"));
		// The same certificate read from the .cer and the .pem file must encode identically, so
		// the input format does not change the parse.
		assertArrayEquals(card.getEncoded(), CryptoMethod.getX509Cert(CryptoMethod.localFileRead(site.dir + "/ca/A.pem")).getEncoded());

		assertEquals(ski(root), CryptoMethod.getX509AuthorityKeyIdentifier(uca));
		assertEquals(ski(uca), CryptoMethod.getX509AuthorityKeyIdentifier(card));
		// 40 hex digits means a 20-byte identifier in upper case, as toHex produces.
		assertTrue(ski(uca).matches("[0-9A-F]{40}"));
		assertTrue(CryptoMethod.verifyCert(card, uca));
		// The root did not sign the card certificate, so verifying against the root must give
		// false.
		assertFalse(CryptoMethod.verifyCert(card, root));
	}

	@Test
	public void calculateGivesLaterLessEarlier() {
		Calendar now = Calendar.getInstance();
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.HOUR_OF_DAY, 2);
		assertEquals(2L, CryptoMethod.calculateHours(now, later));
		assertEquals(-120L, CryptoMethod.calculateMinutes(later, now));
	}
}
