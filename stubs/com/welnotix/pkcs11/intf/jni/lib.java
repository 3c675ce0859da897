package com.welnotix.pkcs11.intf.jni;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * 替身(stand-in): IC 卡的 JNI 函式庫, 不是真正的讀卡機.
 * 讀卡機中的卡片以 PKCS#12 檔代替: 系統屬性 card.file 指定的檔案, 否則為工作目錄下的 card.p12.
 * 每個方法成功傳回 0, 失敗原因由 GetErrorMsg() 取得.
 */
public class lib {

	static final int DECRYPT_FAILED = 36878;

	String errorMsg = "";
	PrivateKey cardKey = null;
	X509Certificate cardCert = null;
	byte[] pkcs1Data = null;
	byte[] desKey = null;

	File cardFile() {
		return new File(System.getProperty("card.file", "card.p12"));
	}

	int result(int ret, String msg) {
		this.errorMsg = msg;
		return ret;
	}

	public int SetTokenType(int tokenType) {
		return result(0, "");
	}

	public int GetCardType() {
		return result(0, "");
	}

	public int Logout() {
		this.cardKey = null;
		this.cardCert = null;
		return result(0, "");
	}

	public int GetCardStatus() {
		if (!cardFile().exists()) {
			return result(1, "讀卡機中沒有 IC 卡 : " + cardFile().getAbsolutePath());
		}
		return result(0, "");
	}

	public int Login(String c7Pin, String c9Pin) {
		try (FileInputStream in = new FileInputStream(cardFile())) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, c7Pin.toCharArray());
			Enumeration aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					this.cardKey = (PrivateKey) store.getKey(alias, c7Pin.toCharArray());
					this.cardCert = (X509Certificate) store.getCertificate(alias);
					return result(0, "");
				}
			}
			return result(2, "IC 卡中沒有私鑰");
		} catch (Exception e) {
			return result(3, "IC 卡登入失敗, PIN 碼錯誤或卡片無法讀取 : " + e.getMessage());
		}
	}

	public int SelectCert(int certType) {
		return this.cardCert == null ? result(4, "IC 卡尚未登入") : result(0, "");
	}

	public String GetSelectedCertB64() {
		try {
			return Base64.getEncoder().encodeToString(this.cardCert.getEncoded());
		} catch (Exception e) {
			result(4, "IC 卡尚未登入");
			return "";
		}
	}

	public int SignHash(byte[] digestInfo) {
		try {
			Signature signer = Signature.getInstance("NONEwithRSA");
			signer.initSign(this.cardKey);
			signer.update(digestInfo);
			this.pkcs1Data = signer.sign();
			return result(0, "");
		} catch (Exception e) {
			return result(5, "IC 卡簽章失敗 : " + e);
		}
	}

	public byte[] GetPKCS1Data() {
		return this.pkcs1Data;
	}

	public int Decrypt3DESKey(byte[] encrypted, byte[] certSN) {
		try {
			if (!new BigInteger(certSN).equals(this.cardCert.getSerialNumber())) {
				return result(DECRYPT_FAILED, "憑證序號與 IC 卡憑證不符");
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, this.cardKey);
			this.desKey = cipher.doFinal(encrypted);
			return result(0, "");
		} catch (Exception e) {
			return result(DECRYPT_FAILED, "IC 卡 RSA 解密失敗 : " + e);
		}
	}

	public byte[] Get3DESKey() {
		return this.desKey;
	}

	public String GetErrorMsg() {
		return this.errorMsg;
	}
}
