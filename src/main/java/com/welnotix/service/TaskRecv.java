/*
 * Receive worker that opens a CMS EnvelopedData file addressed to the card, checks the SignedData
 * inside it, and writes the plain content to the output folder. The card unwraps the Triple-DES
 * key, and that key with the stored IV decrypts the signed bytes. The signer is then checked in
 * order: the certificate is present, its CN equals the configured sender, the signature is valid,
 * and the service accepts the chain and CRL. Any failed step logs and returns without writing; the
 * optional unzip and the receive command come last.
 */
package com.welnotix.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.Signature;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import bc138.crypto.CryptoMethod;

public class TaskRecv extends SecurityTask {

	static final String className = TaskRecv.class.getSimpleName();

	public TaskRecv(JCICSecurityServiceIntf service, SecuritySet set, String fileName) throws IOException {
		super(service, set, fileName);
	}

	static ContentInfo readContentInfo(byte[] bytes) throws IOException {
		return ContentInfo.getInstance(new ASN1InputStream(bytes).readObject());
	}

	@Override
	public void run() {
		String func = className + " - run() [" + Integer.toHexString(threadIndex) + "] ";
		try {
			logger.info(func + "檔案 : " + fileName + ", 開始解密驗章, 送件方憑證 CN : " + set.getCertCN());
			EnvelopedData envelopedData = EnvelopedData.getInstance(readContentInfo(readFile(bakFile)).getContent());
			X509CertificateStructure cardCert = service.getSignerCertX509();
			KeyTransRecipientInfo recipient = null;
			ASN1Set recipients = envelopedData.getRecipientInfos();
			// Each KeyTransRecipientInfo is compared with the card certificate by serial number,
			// and the loop stops at the first match.
			for (int i = 0; i < recipients.size() && recipient == null; i++) {
				KeyTransRecipientInfo thisInfo = KeyTransRecipientInfo
						.getInstance(RecipientInfo.getInstance(recipients.getObjectAt(i)).getInfo());
				IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(thisInfo.getRecipientIdentifier().getId());
				if (id.getSerialNumber().getValue().equals(cardCert.getSerialNumber().getValue())) {
					recipient = thisInfo;
				}
			}
			if (recipient == null) {
				logger.error(func + "檔案 : " + fileName + " 不是加密給本 IC 卡憑證(序號 : "
						+ CryptoMethod.getX509Serial(cardCert) + "), 無法解密");
				return;
			}
			// The card serial goes in as BigInteger bytes, so a serial with its top bit set
			// carries a leading zero byte.
			byte[] desKey = service.onCardService(false, null, recipient.getEncryptedKey().getOctets(),
					cardCert.getSerialNumber().getValue().toByteArray());
			if (desKey == null) {
				logger.error(func + "IC 卡解密失敗, 檔案 : " + fileName + " 無法解密");
				return;
			}
			EncryptedContentInfo encryptedInfo = envelopedData.getEncryptedContentInfo();
			// The IV is read from the algorithm parameters as an OCTET STRING, which is where
			// TaskSend stores it.
			byte[] iv = ASN1OctetString.getInstance(encryptedInfo.getContentEncryptionAlgorithm().getParameters())
					.getOctets();
			Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			desCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DESede"), new IvParameterSpec(iv));
			// A wrong key or damaged data throws here or in the parse below, and the outer catch
			// logs either case.
			byte[] signedBytes = desCipher.doFinal(encryptedInfo.getEncryptedContent().getOctets());

			SignedData signedData = SignedData.getInstance(readContentInfo(signedBytes).getContent());
			byte[] content = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
			// Only the first SignerInfo is checked.
			SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
			IssuerAndSerialNumber signerId = IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId());
			X509CertificateStructure signer = null;
			ASN1Set certs = signedData.getCertificates();
			for (int i = 0; certs != null && i < certs.size(); i++) {
				X509CertificateStructure thisCert = X509CertificateStructure.getInstance(certs.getObjectAt(i));
				// A certificate must match both the issuer name and the serial of the signer
				// identifier; if none matches, processing stops below.
				if (thisCert.getIssuer().equals(signerId.getName())
						&& thisCert.getSerialNumber().equals(signerId.getSerialNumber())) {
					signer = thisCert;
				}
			}
			if (signer == null) {
				logger.error(func + "檔案 : " + fileName + " 沒有簽章者憑證, 驗章失敗");
				return;
			}
			String signerCN = CryptoMethod.getX509CN(signer);
			// Exact, case-sensitive comparison; a certificate without a CN gives an empty string.
			if (signerCN.compareTo(set.getCertCN()) != 0) {
				logger.error(func + "檔案 : " + fileName + " 簽章者憑證 CN(" + signerCN + ") 與 送件方憑證 CN(" + set.getCertCN()
						+ ") 不符, 驗章失敗");
				return;
			}
			// The signature is checked over the raw content with no signed attributes; TaskSend
			// has the card sign a DigestInfo over the SHA-256 of that same content.
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(CryptoMethod.getCertificate(signer).getPublicKey());
			verifier.update(content);
			if (!verifier.verify(signerInfo.getEncryptedDigest().getOctets())) {
				logger.error(func + "檔案 : " + fileName + " 簽章值不符, 驗章失敗");
				return;
			}
			// Runs after the signature check, so the chain and CRL lookup is done only for content
			// this certificate signed.
			int verifyRet = service.onVerifyCertChainAndCRL(signer);
			if (verifyRet != 0) {
				logger.error(func + "檔案 : " + fileName + " 簽章者憑證鏈或 CRL 驗證失敗(" + verifyRet + "), 驗章失敗");
				return;
			}
			if (service.getEnableZip()) {
				// Only the first entry is read, and copy() closes the zip stream when done; with
				// zip off, the content is written as received.
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
				zip.getNextEntry();
				ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
				copy(zip, unzipped);
				content = unzipped.toByteArray();
			}
			// The output keeps the input name, so an existing file of that name in the output
			// folder is overwritten.
			File outFile = new File(set.getOutputDir(), fileName);
			writeFile(outFile, content);
			logger.info(func + "檔案 : " + fileName + ", 完成解密驗章 : " + outFile.getPath());
			execCommand(func, service.getExecRecvCommand(), outFile);
		} catch (Exception e) {
			logger.error(func + "檔案 : " + fileName + ", 解密驗章出現 Exception, 檔案毀損或格式不符", e);
		} finally {
			finished = true;
		}
	}
}
