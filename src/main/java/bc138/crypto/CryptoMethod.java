/*
 * Static helpers that turn certificate, PKCS#7 bundle and CRL bytes into Bouncy Castle ASN.1
 * structures and read fields from them as strings. Every parse goes through toDER and then toASN1,
 * so callers may pass DER, bare Base64 or PEM. Field getters format values for logs and
 * comparisons: hex for serials and key identifiers, and fourteen-digit timestamps for validity
 * dates. The verification helpers convert to JCA objects and report any failure as false. The
 * calendar helpers do whole-unit arithmetic on millisecond differences.
 */
package bc138.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Hex;

public class CryptoMethod {

	/**
	 * The NotBefore/NotAfter getters and getCertCalendar share this pattern, so a formatted date
	 * parses back to the same second.
	 */
	static final String certDateFormat = "yyyyMMddHHmmss";

	// DER 原樣傳回; Base64 或 PEM 先解碼
	static byte[] toDER(byte[] data) {
		// 0x30 is the DER tag of a SEQUENCE, which starts every certificate, CRL and ContentInfo;
		// any other first byte is treated as text, and so is an empty array.
		if (data.length > 0 && data[0] == 0x30) {
			return data;
		}
		// Strips the BEGIN and END armor lines; the MIME decoder then skips the remaining line
		// breaks, so both PEM and wrapped Base64 decode.
		String text = new String(data).replaceAll("-----[^-]*-----", "");
		return Base64.getMimeDecoder().decode(text);
	}

	static DERObject toASN1(byte[] data) throws Exception {
		return new ASN1InputStream(toDER(data)).readObject();
	}

	public static X509CertificateStructure getX509Cert(byte[] certBytes) throws Exception {
		return X509CertificateStructure.getInstance(toASN1(certBytes));
	}

	/**
	 * Reads the certificates field of a SignedData ContentInfo in stored order; a bundle with no
	 * certificates field yields an empty array instead of failing.
	 */
	public static X509CertificateStructure[] getP7bCerts(byte[] p7bBytes) throws Exception {
		ContentInfo info = ContentInfo.getInstance(toASN1(p7bBytes));
		ASN1Set certSet = SignedData.getInstance(info.getContent()).getCertificates();
		X509CertificateStructure[] certs = new X509CertificateStructure[certSet == null ? 0 : certSet.size()];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = X509CertificateStructure.getInstance(certSet.getObjectAt(i));
		}
		return certs;
	}

	public static X509Certificate getCertificate(X509CertificateStructure cert) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}

	/**
	 * Returns the first CN of the subject, or an empty string when the subject has none.
	 */
	public static String getX509CN(X509CertificateStructure cert) {
		Vector values = cert.getSubject().getValues(X509Name.CN);
		return values.size() == 0 ? "" : (String) values.elementAt(0);
	}

	public static String getX509Subject(X509CertificateStructure cert) {
		return cert.getSubject().toString();
	}

	public static String getX509Issuer(X509CertificateStructure cert) {
		return cert.getIssuer().toString();
	}

	public static String getX509Serial(X509CertificateStructure cert) {
		// Upper-case hex with no leading zeros: a serial of 2587 gives "A1B".
		return cert.getSerialNumber().getValue().toString(16).toUpperCase();
	}

	public static String getX509NotBefore(X509CertificateStructure cert) {
		return new SimpleDateFormat(certDateFormat).format(cert.getStartDate().getDate());
	}

	public static String getX509NotAfter(X509CertificateStructure cert) {
		return new SimpleDateFormat(certDateFormat).format(cert.getEndDate().getDate());
	}

	/**
	 * An extension value is DER wrapped in an OCTET STRING, so its octets are parsed once more;
	 * null extensions, an absent entry or an unparsable value all give null.
	 */
	static DERObject getExtensionValue(X509Extensions extensions, DERObjectIdentifier oid) {
		X509Extension ext = extensions == null ? null : extensions.getExtension(oid);
		if (ext == null) {
			return null;
		}
		try {
			return new ASN1InputStream(ext.getValue().getOctets()).readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public static DERBitString getX509KeyUsage(X509CertificateStructure cert) {
		DERObject ku = getExtensionValue(cert.getTBSCertificate().getExtensions(), X509Extensions.KeyUsage);
		// A missing KeyUsage extension becomes a bit string of one zero byte, with no usage bits
		// set, so callers never see null.
		return ku == null ? new DERBitString(new byte[1]) : DERBitString.getInstance(ku);
	}

	public static String getExtensionsSubjectKeyIdentifier(X509Extensions extensions) {
		DERObject ski = getExtensionValue(extensions, X509Extensions.SubjectKeyIdentifier);
		return ski == null ? "" : toHex(SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier());
	}

	public static String getExtensionsAuthorityKeyIdentifier(X509Extensions extensions) {
		DERObject aki = getExtensionValue(extensions, X509Extensions.AuthorityKeyIdentifier);
		return aki == null ? "" : toHex(AuthorityKeyIdentifier.getInstance(aki).getKeyIdentifier());
	}

	public static String getX509AuthorityKeyIdentifier(X509CertificateStructure cert) {
		return getExtensionsAuthorityKeyIdentifier(cert.getTBSCertificate().getExtensions());
	}

	static String toHex(byte[] bytes) {
		// Upper case makes SKI and AKI strings from different certificates compare equal; a
		// 20-byte identifier gives 40 characters.
		return bytes == null ? "" : new String(Hex.encode(bytes)).toUpperCase();
	}

	// 以 CA 憑證的公鑰驗證憑證簽章
	public static boolean verifyCert(X509CertificateStructure cert, X509CertificateStructure caCert) {
		try {
			// Any exception, including a signature made by a different key, yields false, so a
			// parse error and a mismatch look the same to the caller.
			getCertificate(cert).verify(getCertificate(caCert).getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean verifyCRL(byte[] crlData, X509CertificateStructure caCert) {
		try {
			// Parsing and the signature check share one try, so a damaged CRL and a CRL from
			// another issuer both return false.
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlData));
			crl.verify(getCertificate(caCert).getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] localFileRead(String fileName) {
		try {
			return Files.readAllBytes(new File(fileName).toPath());
		} catch (Exception e) {
			// A missing or unreadable file reads as an empty array, and later parsing of it fails.
			return new byte[0];
		}
	}

	public static Calendar getCertCalendar(String certDate) {
		Calendar ret = Calendar.getInstance();
		try {
			// On a parse failure the exception is dropped and the calendar keeps the current time
			// from getInstance.
			ret.setTime(new SimpleDateFormat(certDateFormat).parse(certDate));
		} catch (Exception e) {
		}
		return ret;
	}

	public static long calculateDays(Calendar from, Calendar to) {
		// Integer division truncates toward zero: for 90 minutes apart, days gives 0, hours gives
		// 1 and minutes gives 90.
		return calculateSeconds(from, to) / 86400L;
	}

	public static long calculateHours(Calendar from, Calendar to) {
		return calculateSeconds(from, to) / 3600L;
	}

	public static long calculateMinutes(Calendar from, Calendar to) {
		return calculateSeconds(from, to) / 60L;
	}

	public static long calculateSeconds(Calendar from, Calendar to) {
		// The result is to minus from, so it is negative when to is earlier, e.g. -7200 for two
		// hours back.
		return (to.getTimeInMillis() - from.getTimeInMillis()) / 1000L;
	}
}
