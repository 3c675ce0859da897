/*
 * Send worker that turns an input file into a CMS EnvelopedData for one partner. It finds the
 * partner certificate by CN, optionally zips the content, and has the card sign a SHA-256
 * DigestInfo. The content, the signer certificate and the signature go into a SignedData, which is
 * encrypted with a fresh Triple-DES key in CBC mode. That key is wrapped with the partner's RSA
 * public key. The DER result goes to the output folder under the same name, and then the send
 * command runs on it.
 */
package com.welnotix.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import bc138.crypto.CryptoMethod;

public class TaskSend extends SecurityTask {

	static final String className = TaskSend.class.getSimpleName();

	public TaskSend(JCICSecurityServiceIntf service, SecuritySet set, String fileName) throws IOException {
		super(service, set, fileName);
	}

	protected X509CertSet findPartner() {
		Vector partnerCerts = service.getPartnerCerts();
		for (int i = 0; i < partnerCerts.size(); i++) {
			X509CertSet thisSet = (X509CertSet) partnerCerts.get(i);
			// The first certificate whose CN equals the configured CN wins; with no match, null is
			// returned and the file is not processed.
			if (thisSet.getCN().compareTo(set.getCertCN()) == 0) {
				return thisSet;
			}
		}
		return null;
	}

	static IssuerAndSerialNumber issuerAndSerial(X509CertificateStructure cert) {
		return new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber());
	}

	@Override
	public void run() {
		String func = className + " - run() [" + Integer.toHexString(threadIndex) + "] ";
		try {
			logger.info(func + "檔案 : " + fileName + ", 開始簽章加密, 收件方憑證 CN : " + set.getCertCN());
			X509CertSet partner = findPartner();
			if (partner == null) {
				logger.error(func + "找不到收件方交易伙伴憑證 CN : " + set.getCertCN() + ", 檔案 : " + fileName + " 無法加密");
				return;
			}
			byte[] content = readFile(bakFile);
			if (service.getEnableZip()) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(zipped);
				zip.putNextEntry(new ZipEntry(fileName));
				// copy() closes the ZipOutputStream, which finishes the entry and writes the zip
				// directory; toByteArray is complete only after that.
				copy(new ByteArrayInputStream(content), zip);
				content = zipped.toByteArray();
			}

			AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, new DERNull());
			AlgorithmIdentifier rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
			byte[] hashed = MessageDigest.getInstance("SHA-256").digest(content);
			// The card receives the DER DigestInfo rather than the bare 32-byte hash; TaskRecv
			// checks the result with SHA256withRSA.
			byte[] signature = service.onCardService(true, new DigestInfo(sha256, hashed).getDEREncoded(), null, null);
			if (signature == null) {
				logger.error(func + "IC 卡簽章失敗, 檔案 : " + fileName + " 無法簽章");
				return;
			}
			X509CertificateStructure signer = service.getSignerCertX509();
			// No signed attributes are included, so the signature covers the content digest
			// directly.
			SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(issuerAndSerial(signer)), sha256, null, rsa,
					new DEROctetString(signature), null);
			SignedData signedData = new SignedData(new DERSet(sha256),
					new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(content)), new DERSet(signer), null,
					new DERSet(signerInfo));
			byte[] signedBytes = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getDEREncoded();

			// A new key is made for each file and is kept only inside the envelope, wrapped for
			// the partner.
			SecretKey desKey = KeyGenerator.getInstance("DESede").generateKey();
			Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			// With no IV argument the cipher makes a random one, which getIV() reads back and
			// which is stored as the algorithm parameter where TaskRecv looks for it.
			desCipher.init(Cipher.ENCRYPT_MODE, desKey);
			byte[] encrypted = desCipher.doFinal(signedBytes);
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, CryptoMethod.getCertificate(partner.getX509()).getPublicKey());
			// RSA PKCS#1 v1.5 wraps the encoded 24-byte Triple-DES key.
			KeyTransRecipientInfo recipient = new KeyTransRecipientInfo(
					new RecipientIdentifier(issuerAndSerial(partner.getX509())), rsa,
					new DEROctetString(rsaCipher.doFinal(desKey.getEncoded())));
			EncryptedContentInfo encryptedInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
					new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(desCipher.getIV())),
					new DEROctetString(encrypted));
			// The envelope has a single recipient, the partner, so the sender's own card
			// certificate is not listed in it.
			EnvelopedData envelopedData = new EnvelopedData(null, new DERSet(new RecipientInfo(recipient)), encryptedInfo,
					null);

			File outFile = new File(set.getOutputDir(), fileName);
			writeFile(outFile,
					new ContentInfo(PKCSObjectIdentifiers.envelopedData, envelopedData).getDEREncoded());
			logger.info(func + "檔案 : " + fileName + ", 完成簽章加密 : " + outFile.getPath());
			execCommand(func, service.getExecSendCommand(), outFile);
		} catch (Exception e) {
			logger.error(func + "檔案 : " + fileName + ", 簽章加密出現 Exception", e);
		} finally {
			finished = true;
		}
	}
}
