/*
 * Runs a polling service that, once a card is logged in and holds the expected signing
 * certificate, scans configured input folders and starts a TaskSend or TaskRecv for each ready
 * file on a fixed thread pool. The constructor finds the ini file, attaches a daily log file,
 * loads the configuration through onReloadProperty and starts a SocketService; main then starts
 * this thread, whose run loop does the scanning every sleepTime seconds. Loading the configuration
 * fills the send and receive lists, loads root and intermediate certificates from P7B files,
 * removes intermediates that fail signature or date checks, loads partner encryption certificates
 * and CRLs, and may start the CRL and chain download services. The card state, the certificate
 * tables, the partner list and the CRL table are shared fields that the tasks and download
 * services reach through the interface methods. The static exit, pause and cont methods steer the
 * loop through static flags.
 */
package com.welnotix.service;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import bc138.crypto.CryptoMethod;
import bc138.jce.X509CertificateObject;

import com.welnotix.pkcs11.intf.jni.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Extends Thread so that main can run the polling loop with start(), and implements the interface
 * that the tasks, the socket service and the download services call back into.
 */
public class JCICSecurityService2 extends Thread implements JCICSecurityServiceIntf {

	static final String className = JCICSecurityService2.class.getSimpleName();
	final String versionInfo = "2.2.1.5";
	String defaultIniFile = "JCICSecurityV2.ini";
	/**
	 * Shared formatter that gives fourteen-digit timestamps, used for backup file suffixes and for
	 * date logging.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	static Logger logger = Logger.getLogger(JCICSecurityService2.class);
	PatternLayout patternLayout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] - %m%n");
	DailyRollingFileAppender fileAppender = null;
	
	@Override
	public Logger getLogger(){
		return logger;
	}

	String workingPath = null;
	@Override
	public String getWorkingPath() {
		return workingPath;
	}
	/**
	 * Static so that one pair of pools serves the process; run creates each one once, sized from
	 * the thread settings as they stand at that moment.
	 */
	static ExecutorService sendPool = null;
	static ExecutorService recvPool = null;
	/**
	 * Default listening port; a ";ServicePort" line can replace it, because onReloadProperty runs
	 * before the constructor creates the SocketService.
	 */
	int socketPort = 12345;

	/**
	 * The order is fixed: the working path comes from the arguments, the log appender from the ini
	 * file, then the configuration is loaded, and only then is the socket service started, so that
	 * a configured port is used.
	 */
	@SuppressWarnings("deprecation")
	public JCICSecurityService2(String[] args) {
		String func = className + " - JCICSecurityServiceV2() ";
		// The working path defaults to the process directory; any "-Dservice.iniPath=value"
		// argument, matched without regard to case, replaces it, and if several are given the last
		// one wins.
		workingPath = System.getProperty("user.dir");
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				int index = args[i].indexOf("=");
				if (index < 0) {
					continue;
				}
				// The post-increment steps past '=', so substring(index) is the value; for "a = b"
				// the name is "a" and the value is "b".
				String name = args[i].substring(0, index++).trim();
				if (name.compareToIgnoreCase("-Dservice.iniPath") == 0) {
					workingPath = args[i].substring(index).trim();
				}
			}
		}

		String propertyFileName = takeFileName(workingPath, defaultIniFile);

		BufferedReader brLog = null;
		String logFile = null;
		String logPath = null;
		try {

			FileReader reader = new FileReader(propertyFileName);
			brLog = new BufferedReader(reader);

			String strLine = null;
			// Stops at the first line that starts with "LogFilePath"; unlike onReloadProperty it
			// does not trim or skip '#' lines, so an indented key is missed here and the default
			// log location is used.
			do {
				strLine = brLog.readLine();
			} while (strLine != null && (!strLine.startsWith("LogFilePath")));

			if (strLine != null) {

				int index = strLine.indexOf("=");
				// index > 0 requires at least one character before '='; the text after '=' is
				// trimmed and becomes the log folder.
				if (index > 0) {
					logPath = strLine.substring(index + 1).trim();
				}
			}
			brLog.close();
			// With no LogFilePath value the log goes to a LOG subfolder of the working path;
			// otherwise the file is placed directly in the configured folder.
			if (logPath == null || logPath.length() == 0) {
				logFile = takeFileName(workingPath, File.separator + "LOG" + File.separator + "JCICSecurity.Service.LOG");
			} else {
				logFile = takeFileName(logPath, "JCICSecurity.Service.LOG");
			}

			// The appender rolls the file over daily and adds a '.'yyyy-MM-dd suffix to each
			// closed file.
			fileAppender = new DailyRollingFileAppender(patternLayout, logFile, "'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
		} catch (Exception e) {
			logger.error(func + "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.");
		}
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				logger.debug(func + "PARAM[" + i + "] : " + args[i]);
			}
		}
		// The result gates all work in the run loop; a false value leaves the service idle but
		// still running.
		propertyLoaded = onReloadProperty();
		socketService = new SocketService(this, socketPort);
		socketService.start();
	}

	/**
	 * Joins a folder and a name with a separator added only when the folder lacks one; ("in",
	 * "a.ini") gives "in" + separator + "a.ini". The path must not be null.
	 */
	private String takeFileName(String path, String name) {
		String ret = path;
		if (!ret.endsWith(File.separator)) {
			ret = ret + File.separator;
		}
		ret = ret + name;
		return ret;
	}

	/**
	 * True only when the file's canonical parent equals the canonical folder, so the file must sit
	 * directly in the folder; for folder "p" and file "p/sub/x.cer" the parent is "p/sub" and the
	 * result is false. ".." segments are resolved before the comparison, and any I/O error gives
	 * false.
	 */
	private boolean isInFolder(String folder, String fileName) {
		try {
			File base = new File(takeFileName(folder, "")).getCanonicalFile();
			File parent = new File(fileName).getCanonicalFile().getParentFile();
			return parent != null && base.equals(parent);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Kept in step with cardStateIndex: 0 means not logged in, 1 means ready, and 2 means a
	 * re-login after a card failure did not succeed.
	 */
	private boolean icCardReady = false;
	int cardStateIndex = 0;
	/**
	 * Passed unchanged to SetTokenType and SelectCert in each login sequence.
	 */
	int cardTokenType = 2;
	int cardType = 1;
	String cardCertB64 = "";
	/**
	 * All card operations go through this object; throughout the file a return value of 0 means
	 * success.
	 */
	lib cardlib = new lib();
	/**
	 * Kept after a successful login so that onCardService can log in again after a failed
	 * signature.
	 */
	String currentC7Pin = null;
	String currentC9Pin = null;
	X509CertificateStructure cardCertStru = null;

	@Override
	public X509CertificateStructure getSignerCertX509() {
		return cardCertStru;
	}

	/**
	 * Returns 1 when the card logs in and its certificate CN equals the configured CardCertCN, -2
	 * when the certificate cannot be parsed or the CN differs, and -1 when an earlier card call
	 * fails. Each step runs only if the one before returned 0, except GetCardType, whose result is
	 * only logged before Login overwrites it.
	 */
	@Override
	public int onLoadIcCard(String c7Pin, String c9Pin) {
		String func = className + " - onLoadIcCard() ";
		int ret = -1;
		// An existing session is ended first, and the state drops to 0 until this login succeeds.
		if (icCardReady) {
			this.cardlib.Logout();
			this.icCardReady = false;
			this.cardStateIndex = 0;
		}
		int cardRet = this.cardlib.SetTokenType(this.cardTokenType);
		logger.debug(func + "SetTokenType = " + cardRet);
		if (cardRet == 0) {
			cardRet = this.cardlib.GetCardStatus();
			logger.debug(func + "GetCardStatus = " + cardRet);
			if (cardRet == 0) {
				cardRet = this.cardlib.GetCardType();
				logger.debug(func + "GetCardType = " + cardRet);
				cardRet = this.cardlib.Login(c7Pin, c9Pin);
				logger.debug(func + "Card Login =" + cardRet);
				logger.debug(func + "GetErrorMsg = " + this.cardlib.GetErrorMsg());
				if (cardRet == 0) {
					cardRet = this.cardlib.SelectCert(this.cardType);
					logger.debug(func + "SelectCert = " + cardRet);
					if (cardRet == 0) {
						this.cardCertB64 = this.cardlib.GetSelectedCertB64();
						logger.debug(func + "IC 卡憑證 : " + this.cardCertB64);
						try {
							this.cardCertStru = CryptoMethod.getX509Cert(this.cardCertB64.getBytes());
						} catch (Exception e) {
							this.cardCertCN = "";
							logger.error(func + "發生Exception", e);
						}
						if (this.cardCertCN.length() > 0) {
							logger.debug(func + "IC 卡憑證 CN : " + this.cardCertCN);
							String loginCN = CryptoMethod.getX509CN(this.cardCertStru);
							// An exact, case-sensitive comparison with the CardCertCN setting; a
							// mismatch logs the card out again.
							if (loginCN.compareTo(this.cardCertCN) != 0) {
								this.cardlib.Logout();
								logger.error(func + "IC 卡憑證 CN(" + loginCN + ") 與 服務指定 簽章憑證的CN(" + this.cardCertCN
										+ ") 不符, 服務無法啟動");
								ret = -2;
							} else {
								this.icCardReady = true;
								ret = 1;
								this.cardStateIndex = 1;
								// The PINs are stored only on success, for the re-login path in
								// onCardService.
								this.currentC7Pin = c7Pin;
								this.currentC9Pin = c9Pin;
							}
						} else {
							ret = -2;
							this.cardStateIndex = 0;
						}
					}
				}
			}
		}
		return ret;
	}

	@Override
	public String getIcCardErrorMsg() {
		return this.cardlib.GetErrorMsg();
	}

	/**
	 * True only in state 1; state 2, reached when a re-login fails, reports false as well.
	 */
	@Override
	public boolean onQueryIcCardReady() {
		return this.cardStateIndex == 1;
	}

	/**
	 * Synchronized so that pool threads use the card one at a time. Signing calls SignHash and
	 * then GetPKCS1Data; otherwise Decrypt3DESKey and then Get3DESKey. Returns null unless the
	 * state is 1 and the card call succeeds, and also returns null on an exception.
	 */
	@SuppressWarnings("static-access")
	@Override
	synchronized public byte[] onCardService(boolean doSign, byte[] hashed, byte[] bytes, byte[] certSN) {
		String func = className + " - onCardService() ";
		byte[] ret = null;
		int cardRet = 0;
		if (this.cardStateIndex == 1) {
			Calendar tStart = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss:SSS");
			try {
				if (doSign) {
					cardRet = this.cardlib.SignHash(hashed);
					logger.debug(func + "SignHash() : " + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");
				} else {
					cardRet = this.cardlib.Decrypt3DESKey(bytes, certSN);
					logger.debug(func + "Decrypt3DESKey() : " + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");
					// This return code only adds a warning to the log; the call still takes the
					// failure path below.
					if (cardRet == 36878) {
						logger.warn(func + "RSA解密失敗, 無法執行解密驗章! 可能是硬體接觸不良導致失敗，請嘗試插拔晶片卡並重新啟動服務! ");
					}
				}
				if (cardRet == 0) {
					if (doSign) {
						ret = this.cardlib.GetPKCS1Data();
						logger.info(func + "IC卡完成簽章");
					} else {
						ret = this.cardlib.Get3DESKey();
						logger.info(func + "IC卡完成解密");
					}
				} else {
					// A failed decryption returns null at once; only a failed signature tries to
					// recover the card session.
					if (!doSign) {
						return ret;
					}
					boolean done = false;
					// Recovery replays the login sequence with the stored PINs and accepts the
					// session only if the selected certificate's base64 text matches the one read
					// by onLoadIcCard, so a different card is not used for signing.
					this.cardlib.Logout();
					cardRet = this.cardlib.SetTokenType(this.cardTokenType);
					logger.debug(func + "SetTokenType() = " + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");
					if (cardRet == 0) {
						cardRet = this.cardlib.GetCardStatus();
						logger.debug(func + "GetCardStatus() = " + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");
						if (cardRet == 0) {
							cardRet = this.cardlib.GetCardType();
							logger.debug(func + "GetCardType() = " + cardRet + "(" + this.cardlib.GetErrorMsg()
									+ ")");
							cardRet = this.cardlib.Login(this.currentC7Pin, this.currentC9Pin);
							logger.debug(func + "Login() =" + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");

							if (cardRet == 0) {
								cardRet = this.cardlib.SelectCert(this.cardType);
								logger.debug(func + "SelectCert() = " + cardRet + "(" + this.cardlib.GetErrorMsg()
										+ ")");
								if (cardRet == 0) {
									String certB64 = this.cardlib.GetSelectedCertB64();
									if (this.cardCertB64.compareTo(certB64) == 0) {
										done = true;
									}
								}
							}
						}
					}
					// State 2 stops any further card work: the run loop only logs it, and
					// onCardService returns null until onLoadIcCard succeeds again.
					if (!done) {
						this.icCardReady = false;
						this.cardStateIndex = 2;
						return ret;
					}
					this.icCardReady = true;
					this.cardStateIndex = 1;
					if (doSign) {
						cardRet = this.cardlib.SignHash(hashed);
						logger.info(func + "SignHash() : " + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");
					} else {
						cardRet = this.cardlib.Decrypt3DESKey(bytes, certSN);
						logger.info(
								func + "Decrypt3DESKey() : " + cardRet + "(" + this.cardlib.GetErrorMsg() + ")");
					}
					// A second failure after a good re-login returns null but leaves the state at
					// 1.
					if (cardRet == 0) {
						if (doSign) {
							ret = this.cardlib.GetPKCS1Data();
						} else {
							ret = this.cardlib.Get3DESKey();
						}
					}
				}
				Calendar tStop = Calendar.getInstance();
				if (doSign) {
					logger.debug(func + "簽章開始時間 : " + sdf.format(tStart.getTime()));
					logger.debug(func + "簽章結束時間 : " + sdf.format(tStop.getTime()));
				} else {
					logger.debug(func + "解密開始時間 : " + sdf.format(tStart.getTime()));
					logger.debug(func + "解密結束時間 : " + sdf.format(tStop.getTime()));
				}
			} catch (Exception e) {
				logger.error(func + "IC 卡簽章出現 Exception", e);
			}
		}
		return ret;
	}

	/**
	 * Both tables map a subject key identifier string to its certificate; roots are the
	 * self-issued certificates, and intermediates are the non-root certificates whose key usage
	 * has keyCertSign set.
	 */
	Hashtable rootCertsList = new Hashtable();
	Hashtable caCertsList = new Hashtable();

	/**
	 * Returns 0 when verification is switched off; otherwise 0 for pass, 1 when the signature
	 * check against the issuer fails, and -1 when no issuer is found, no CRL exists for that
	 * issuer, or the serial is revoked. The issuer is looked up by the certificate's AKI, first
	 * among intermediates and then among roots, one level only; the intermediates' own chains were
	 * checked by validCaCerts.
	 */
	@Override
	public int onVerifyCertChainAndCRL(X509CertificateStructure eeCert) {
		String func = className + " - onVerifyCertChainAndCRL() ";
		int ret = -1;
		if (!this.needVerifyCertChainAndCRL) {
			ret = 0;
		} else {

			String certAKI = CryptoMethod.getX509AuthorityKeyIdentifier(eeCert);
			logger.debug(func + "待驗章憑證 CN = " + CryptoMethod.getX509CN(eeCert));
			logger.debug(func + "待驗章憑證 序號 = " + CryptoMethod.getX509Serial(eeCert));
			logger.debug(func + "待驗章憑證 AKI = " + certAKI);

			X509CertificateStructure caCert = null;

			if (this.caCertsList.containsKey(certAKI)) {
				caCert = (X509CertificateStructure) this.caCertsList.get(certAKI);
				if (CryptoMethod.verifyCert(eeCert, caCert)) {
					logger.info(func + "憑證鏈驗證成功!");
					ret = 0;
				} else {
					logger.error(func + "憑證鏈驗證失敗!");
					ret = 1;
				}
			} else if (this.rootCertsList.containsKey(certAKI)) {
				caCert = (X509CertificateStructure) this.rootCertsList.get(certAKI);
				if (CryptoMethod.verifyCert(eeCert, caCert)) {
					logger.debug(func + "憑證鏈驗證成功!");
					ret = 0;
				} else {
					logger.error(func + "憑證鏈驗證失敗!");
					ret = 1;
				}
			} else {
				logger.error(func + "憑證鏈驗證失敗, 無此憑證之憑證鏈!");
				ret = -1;
			}
			// Here a missing CRL counts as a failure, whereas validPartnerCert accepts a
			// certificate when no CRL is loaded for its issuer.
			if (ret == 0) {
				if (this.crlList.containsKey(certAKI)) {
					BigInteger thisSerial = eeCert.getSerialNumber().getValue();
					Vector crlSerialList = (Vector) this.crlList.get(certAKI);
					if (crlSerialList == null) {
						logger.error(func + "CRL 驗證失敗, 無此憑證之 CRL 清單!");
						ret = -1;
					} else {
						// Revocation is a Vector.contains on BigInteger serials, so equal numeric
						// values match.
						if (crlSerialList.contains(thisSerial)) {
							logger.error(func + "CRL 驗證失敗, 憑證已廢止!");
							ret = -1;
						} else {
							logger.info(func + "CRL 驗證成功, 憑證沒有廢止!");
							ret = 0;
						}
					}
				} else {
					logger.error(func + "CRL 驗證失敗, 無此憑證之 CRL 清單!");
					ret = -1;
				}
			}
		}

		return ret;
	}

	@Override
	public Vector getCertChainDownloadList() {
		return certChainDownloadList;
	}

	Hashtable certChainTable = new Hashtable();

	/**
	 * Handles P7B bytes from the chain download service. A root not already trusted rejects the
	 * whole chain before anything is saved; intermediates are added and checked again; end-entity
	 * certificates that pass validPartnerCert and carry key or data encipherment go to
	 * storeAndReloadPartnerCert. The file is written only when at least one new intermediate
	 * remains after the checks.
	 */
	@Override
	public void storeCertChainByService(String fileName, byte[] certChainBytes) {
		String func = className + " - storeCertChainByService() ";
		X509CertificateStructure[] certs = null;
		int storeCertCount = 0;

		// The checksum is taken over the raw bytes and recorded in certChainTable under fileName
		// once the file is accepted.
		CRC32 crc = new CRC32();
		crc.update(certChainBytes);

		try {
			certs = CryptoMethod.getP7bCerts(certChainBytes);
		} catch (Exception e) {
			logger.error(func + "CA 憑證鏈(P7B)檔 : " + fileName + ", 出現 Exception, 無法載入", e);
			return;
		}

		for (int j = 0; j < certs.length; j++) {
			X509CertificateStructure thisCert = certs[j];

			String certSubject = CryptoMethod.getX509Subject(thisCert);
			String certIssuer = CryptoMethod.getX509Issuer(thisCert);
			logger.debug(func + "憑證主旨[" + j + "] : " + certSubject);
			logger.debug(func + "憑證發行者[" + j + "] : " + certIssuer);

			String certSKI = CryptoMethod.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			String certAKI = CryptoMethod.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			logger.debug(func + "憑證 SKI[" + j + "] : " + certSKI);
			logger.debug(func + "憑證 AKI[" + j + "] : " + certAKI);

			// Roots are detected by equal subject and issuer strings, not by a signature check.
			if (certSubject.compareTo(certIssuer) == 0) {
				logger.debug(func + "憑證[" + j + "] : 這是 ROOT 憑證");
				if (!this.rootCertsList.containsKey(certSKI)) {
					logger.error(func + "憑證[" + j + "] : ROOT 憑證不在已載入的信任清單內, 憑證鏈不予載入");
					return;
				}
			} else {
				DERBitString ku = CryptoMethod.getX509KeyUsage(thisCert);
				// Only the first byte of the key usage bit string is tested, masked with the
				// KeyUsage bit constants.
				if ((ku.getBytes()[0] & KeyUsage.keyCertSign) == KeyUsage.keyCertSign) {
					logger.debug(func + "憑證[" + j + "] : 這是 CA 中繼憑證");
					if (!this.caCertsList.containsKey(certSKI)) {
						this.caCertsList.put(certSKI, thisCert);
						// validCaCerts checks the whole intermediate table again; the new
						// certificate counts only if it is still there afterwards, so one whose
						// issuer is unknown, or whose date range does not cover now, is dropped
						// and not counted.
						validCaCerts();
						if (this.caCertsList.containsKey(certSKI)) {
							storeCertCount++;
						}
					}
				} else {
					logger.debug(func + "憑證[" + j + "] : 這是 EE 憑證");
					X509CertSet thisSet = new X509CertSet(thisCert);
					// Date checks are skipped when ";DiscardDateTimeValidation" is TRUE; the key
					// usage must include keyEncipherment or dataEncipherment.
					if (!validPartnerCert(thisSet, !this.discardDateTimeValidation)
							|| ((ku.getBytes()[0] & KeyUsage.keyEncipherment) != KeyUsage.keyEncipherment
									&& (ku.getBytes()[0] & KeyUsage.dataEncipherment) != KeyUsage.dataEncipherment)) {
						logger.error(func + "憑證[" + j + "] : 驗章失敗、已經過期、已廢止或金鑰用途不正確, 不予載入");
						continue;
					}
					// Partner certificates do not add to storeCertCount, so a chain holding only
					// end-entity certificates updates the partner files but does not save the
					// chain file.
					storeAndReloadPartnerCert(thisSet, true);
				}
			}
		}

		if (storeCertCount == 0) {
			logger.info(func + "憑證鏈內容重覆, 沒有新增憑證鏈");
			return;
		}
		if (certChainTable.containsKey(fileName)) {
			certChainTable.remove(fileName);
		}
		certChainTable.put(fileName, new Long(crc.getValue()));
		// The previous chain file is renamed into UCAFolder/BAK with a timestamp suffix, and then
		// the new bytes are written under the original name.
		String certChainBakFolder = takeFileName(this.ucaFolder, "BAK");
		File bakFolder = new File(certChainBakFolder);
		if (!bakFolder.exists()) {
			bakFolder.mkdir();
		}
		Calendar now = Calendar.getInstance();
		String certChainFileName = takeFileName(this.ucaFolder, fileName);
		File certChainFile = new File(certChainFileName);
		String certChainBakFileName = certChainBakFolder + File.separator + fileName + "." + sdf.format(now.getTime());
		File certChainBakFile = new File(certChainBakFileName);
		if (certChainFile.exists()) {
			certChainFile.renameTo(certChainBakFile);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(certChainFileName);
			fos.write(certChainBytes);
			logger.info(func + "儲存由 CA 下載之憑證鏈檔 : " + certChainFileName + ", 已經備份成功");
		} catch (Exception e) {
			logger.error(func + "儲存由 CA 下載之憑證鏈檔 : " + certChainFileName + ", 出現 Exception", e);
		} finally {
			// fos is still null when the stream could not be opened; every exception from close,
			// that one included, is swallowed.
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads every plain file in the folder as a P7B and sorts its certificates into the root and
	 * intermediate tables; the first certificate seen for a given key identifier wins. Nothing is
	 * verified here, so validCaCerts must run afterwards, as onReloadProperty does.
	 */
	protected void loadCaCerts(String path) {
		String func = className + " - loadCaCerts() ";
		X509CertificateStructure[] certs = null;

		File folder = new File(path);

		if (!folder.exists()) {
			logger.error(func + "CA 憑證鏈存放目錄不存在");
		} else if (folder.isDirectory()) {
			String[] files = folder.list();
			String fileName = null;
			CRC32 crc = null;
			for (int i = 0; i < files.length; i++) {
				fileName = takeFileName(path, files[i]);

				File thisFile = new File(fileName);
				if (thisFile.isDirectory()) {
					continue;
				}
				byte[] fileBytes = CryptoMethod.localFileRead(fileName);
				crc = new CRC32();
				crc.update(fileBytes);

				// The checksum is recorded before parsing, so a file that fails to parse still
				// gets an entry.
				certChainTable.put(files[i], new Long(crc.getValue()));

				try {
					certs = CryptoMethod.getP7bCerts(fileBytes);
				} catch (Exception e) {
					logger.error(func + "CA 憑證鏈(P7B)檔 : " + fileName + ", 出現 Exception, 無法載入", e);
					continue;
				}
				logger.debug(func + "CA 憑證鏈(P7B)檔案[" + i + "] : " + fileName + ", 共有 " + certs.length + " 張憑證");

				for (int j = 0; j < certs.length; j++) {
					X509CertificateStructure thisCert = certs[j];

					String certSubject = CryptoMethod.getX509Subject(thisCert);
					String certIssuer = CryptoMethod.getX509Issuer(thisCert);
					logger.debug(func + "憑證主旨[" + j + "] : " + certSubject);
					logger.debug(func + "憑證發行者[" + j + "] : " + certIssuer);

					String certSKI = CryptoMethod.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
					String certAKI = CryptoMethod.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
					logger.debug(func + "憑證 SKI[" + j + "] : " + certSKI);
					logger.debug(func + "憑證 AKI[" + j + "] : " + certAKI);

					if (certSubject.compareTo(certIssuer) == 0) {
						logger.debug(func + "憑證[" + j + "] : 這是 ROOT 憑證");
						if (!this.rootCertsList.containsKey(certSKI)) {
							this.rootCertsList.put(certSKI, thisCert);
						}
					} else {
						DERBitString ku = CryptoMethod.getX509KeyUsage(thisCert);
						// Non-root certificates without keyCertSign are ignored at this point;
						// partner certificates come from PartnerFolder instead.
						if ((ku.getBytes()[0] & KeyUsage.keyCertSign) == KeyUsage.keyCertSign) {
							logger.debug(func + "憑證[" + j + "] : 這是 CA 中繼憑證");
							if (!this.caCertsList.containsKey(certSKI)) {
								this.caCertsList.put(certSKI, thisCert);
							}
						}
					}
				}
			}
		} else {
			logger.error(func + "CA 憑證鏈存放路徑不是目錄型態");
		}
	}

	/**
	 * For each intermediate, finds the issuer by AKI among intermediates and then roots, verifies
	 * the signature and checks that the current date lies inside the validity range; any failure
	 * removes the entry by its SKI. Unlike partner checks, the date check here does not depend on
	 * ";DiscardDateTimeValidation".
	 */
	protected void validCaCerts() {
		String func = className + " - validCaCerts() ";

		Enumeration elms = this.caCertsList.elements();
		X509CertificateStructure thisCert = null;
		String certSKI, certAKI;
		int index = 0;
		while (elms.hasMoreElements()) {
			index++;
			boolean done = true;

			X509CertificateStructure caCert = null;
			thisCert = (X509CertificateStructure) elms.nextElement();

			certSKI = CryptoMethod.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			certAKI = CryptoMethod.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			logger.debug(func + "中繼憑證[" + index + "] SKI : " + certSKI);
			logger.debug(func + "中繼憑證[" + index + "] AKI : " + certAKI);

			if (this.caCertsList.containsKey(certAKI)) {
				logger.debug(func + "中繼憑證[" + index + "] 有相對應的中繼憑證 !!!");
				caCert = (X509CertificateStructure) this.caCertsList.get(certAKI);
			} else if (this.rootCertsList.containsKey(certAKI)) {
				logger.debug(func + "中繼憑證[" + index + "] 有相對應的 ROOT 憑證 !!!");
				caCert = (X509CertificateStructure) this.rootCertsList.get(certAKI);
			} else {
				logger.error(func + "中繼憑證[" + index + "] 沒有相對應的 ROOT 憑證, 已經從清單移除");
				this.caCertsList.remove(certSKI);
				continue;
			}
			done = CryptoMethod.verifyCert(thisCert, caCert);
			if (!done) {
				logger.error(func + "中繼憑證[" + index + "] : 驗章失敗, 已經從清單移除");
				this.caCertsList.remove(certSKI);
				continue;
			}
			logger.debug(func + "中繼憑證[" + index + "] 驗章成功 !!!");

			X509CertificateObject x509 = null;
			try {
				x509 = X509CertificateObject.getInstance(thisCert.getEncoded());
				logger.debug(func + "中繼憑證[" + index + "] : NotBefore = " + sdf.format(x509.getNotBefore()));
				logger.debug(func + "中繼憑證[" + index + "] : NotAfter = " + sdf.format(x509.getNotAfter()));
				x509.checkValidity();
				logger.debug(func + "中繼憑證[" + index + "] 效期正確 !!!");
			} catch (CertificateExpiredException eExp) {
				logger.error(func + "中繼憑證[" + index + "] : 憑證過期, 已經從清單移除");
				this.caCertsList.remove(certSKI);
			} catch (CertificateNotYetValidException eExp) {
				logger.error(func + "中繼憑證[" + index + "] : 憑證未生效, 已經從清單移除");
				this.caCertsList.remove(certSKI);
			} catch (Exception eExp) {
				logger.error(func + "中繼憑證[" + index + "] : 驗證效期, 出現 Exception, 已經從清單移除", eExp);
				this.caCertsList.remove(certSKI);
			}
		}
	}

	/**
	 * Only collects paths, subfolders included; loadPartnerCerts skips directories later. It is
	 * called while the PartnerFolder line is parsed, so partnerFileNames must already be a fresh
	 * Vector, which onReloadProperty makes sure of.
	 */
	protected void scanPartnerFolder(String path) {
		String func = className + " - scanPartnerFolder() ";
		File folder = new File(path);
		if (!folder.exists()) {
			logger.error(func + "交易伙伴路徑不存在");
		} else if (folder.isDirectory()) {
			String[] files = folder.list();
			String fileName = null;
			for (int i = 0; i < files.length; i++) {
				fileName = takeFileName(path, files[i]);
				this.partnerFileNames.add(fileName);
			}
		} else {
			logger.error(func + "交易伙伴路徑不是目錄型態");
		}
	}

	Vector partnerCerts = new Vector();

	@Override
	public Vector getPartnerCerts() {
		return partnerCerts;
	}

	/**
	 * Loads each collected path as one certificate, keeps it only if validPartnerCert passes and
	 * the key usage allows encryption, then removes duplicates. A match needs the same AKI,
	 * ignoring case, and the same CN: the same serial is skipped; an older stored notAfter is
	 * replaced; a stored certificate with the same or later notAfter keeps the new one out.
	 */
	protected void loadPartnerCerts() {
		String func = className + " - loadPartnerCerts() ";
		X509CertificateStructure x509 = null;
		X509CertSet x509Set = null;
		for (int i = 0; i < partnerFileNames.size(); i++) {
			String fileName = (String) partnerFileNames.get(i);
			logger.debug(func + "載入憑證檔名 : " + fileName);
			File thisFile = new File(fileName);
			if (thisFile.isDirectory()) {
				continue;
			}
			byte[] fileBytes = CryptoMethod.localFileRead(fileName);
			try {
				x509 = CryptoMethod.getX509Cert(fileBytes);
				x509Set = new X509CertSet(x509);
			} catch (Exception e) {
				logger.error(func + "檔名 : " + fileName + " - 不是 X509 憑證類型!");
				continue;
			}

			if (!validPartnerCert(x509Set, !this.discardDateTimeValidation)) {
				logger.error(func + "檔名 : " + fileName + " - 驗章失敗或已經過期, 不加入簽章加密作業!");
				continue;
			}
			DERBitString ku = x509Set.getKeyUsage();
			boolean keyMatch = false;
			if ((ku.getBytes()[0] & KeyUsage.keyEncipherment) == KeyUsage.keyEncipherment) {
				keyMatch = true;
			} else if ((ku.getBytes()[0] & KeyUsage.dataEncipherment) == KeyUsage.dataEncipherment) {
				keyMatch = true;
			}
			if (keyMatch) {
				boolean needAdd = true;
				String x509CN = x509Set.getCN();
				String x509AKI = x509Set.getAKI();
				String x509Serial = x509Set.getSerial();
				String x509NotAfter = x509Set.getNotAfter();
				for (int index = 0; index < this.partnerCerts.size(); index++) {
					X509CertSet thisSet = (X509CertSet) this.partnerCerts.get(index);
					String thisAKI = thisSet.getAKI();
					if (thisAKI.compareToIgnoreCase(x509AKI) == 0) {
						logger.debug(func + "憑證 AKI 相同, 屬於同一個 UCA 發行的憑證");
						String thisCN = thisSet.getCN();
						if (thisCN.compareTo(x509CN) == 0) {
							needAdd = false;
							String thisSerial = thisSet.getSerial();
							if (thisSerial.compareTo(x509Serial) == 0) {
								logger.debug(func + "憑證CN : " + x509CN + " 相同, 序號 : " + x509Serial + " 相同, 不需載入");
								break;
							}

							String thisNotAfter = thisSet.getNotAfter();
							// notAfter values are compared as strings with compareTo, so the
							// ordering depends on the format that getNotAfter returns.
							if (thisNotAfter.compareTo(x509NotAfter) < 0) {
								logger.debug(func + "憑證CN重覆, 同一個 UCA 更新後的新憑證, 序號 : " + x509Serial + ", 舊憑證已移除");
								this.partnerCerts.remove(thisSet);
								needAdd = true;
								break;
							}
						}
					}
				}
				if (needAdd) {
					logger.info(func + "檔名 : " + fileName + " - 符合憑證過濾條件及金鑰, 已經載入");
					this.partnerCerts.add(x509Set);
				}
			} else {
				logger.error(
						func + "檔名 : " + fileName + " - 金鑰用途不正確(KU=0x" + Integer.toHexString(ku.getBytes()[0] & 0xFF)
								+ "), 必需為解密憑證(dataEncipherment 或 keyEncipherment), 不可為簽章憑證");
			}
		}
	}

	/**
	 * The issuer must be among the intermediates; a certificate signed directly by a root fails
	 * here. After the signature it checks the dates when checkValidation is true, and then rejects
	 * the certificate only if a CRL for its AKI lists its serial, so an issuer with no loaded CRL
	 * passes.
	 */
	protected boolean validPartnerCert(X509CertSet thisSet, boolean checkValidation) {
		String func = className + " - validPartnerCert() ";
		boolean ret = false;

		X509CertificateStructure caCert = null;
		String certSKI = thisSet.getSKI();
		String certAKI = thisSet.getAKI();
		logger.debug(func + "憑證 SKI : " + certSKI);
		logger.debug(func + "憑證 AKI : " + certAKI);

		if (this.caCertsList.containsKey(certAKI)) {
			caCert = (X509CertificateStructure) this.caCertsList.get(certAKI);
			logger.debug(func + "憑證有相對應的中繼憑證 !!!");
			if (!CryptoMethod.verifyCert(thisSet.getX509(), caCert)) {
				logger.error(func + "憑證驗章失敗");
			} else {
				logger.debug(func + "憑證驗章成功 !!!");

				if (checkValidation) {

					X509CertificateObject x509 = null;
					boolean notValid = false;

					try {
						x509 = X509CertificateObject.getInstance(thisSet.getEncoded());
						logger.debug(func + "憑證 : NotBefore = " + sdf.format(x509.getNotBefore()));
						logger.debug(func + "憑證 : NotAfter = " + sdf.format(x509.getNotAfter()));
						x509.checkValidity();
						logger.info(func + "憑證效期正確 !!!");
					} catch (CertificateExpiredException eExp) {
						logger.error(func + "憑證 : 憑證過期");
						notValid = true;
					} catch (CertificateNotYetValidException eExp) {
						logger.error(func + "憑證 : 憑證未生效");
						notValid = true;
					} catch (Exception eExp) {
						logger.error(func + "憑證 : 驗證效期, 出現 Exception", eExp);
						notValid = true;
					}

					if (notValid) {
						return ret;
					}
				} else {
					logger.debug(func + "不驗證憑證效期 !!!");
				}

				if (this.crlList.containsKey(certAKI)) {
					Vector crlSerialList = (Vector) this.crlList.get(certAKI);
					if (crlSerialList.contains(thisSet.getSerialInt())) {
						logger.error(func + "憑證(" + thisSet.getSerial() + ") : 已廢止");
						return ret;
					}
				}

				ret = true;
			}
		} else {
			logger.error(func + "憑證沒有相對應的中繼憑證, 無法驗章, 憑證驗章失敗!!!");
		}
		return ret;
	}

	/**
	 * Replaces the first stored certificate with the same AKI and CN (compared with case here)
	 * whose notAfter is not later than the new one, then always adds the new set, so a certificate
	 * with an earlier notAfter ends up alongside the stored one. The list changes even when the
	 * file is not saved.
	 */
	public void storeAndReloadPartnerCert(X509CertSet x509Set, boolean storeFile) {
		String func = className + " - storeAndReloadPartnerCert() ";
		String oldSerial = null;
		if (x509Set == null) {
			return;
		}

		String certCN = x509Set.getCN();
		String certAKI = x509Set.getAKI();
		String certSerial = x509Set.getSerial();
		String certAfter = x509Set.getNotAfter();

		X509CertSet oldSet = null;

		for (int i = 0; i < partnerCerts.size(); i++) {
			X509CertSet thisSet = (X509CertSet) partnerCerts.get(i);
			String thisAKI = thisSet.getAKI();
			if (thisAKI.compareTo(certAKI) == 0) {
				String thisCN = thisSet.getCN();
				if (thisCN.compareTo(certCN) == 0) {
					String thisAfter = thisSet.getNotAfter();
					if (certAfter.compareTo(thisAfter) >= 0) {
						oldSerial = thisSet.getSerial();
						oldSet = thisSet;
						logger.debug(func + "原憑證 CN : " + certCN + ", 序號(" + oldSerial + "), 已經更新為 " + certSerial);
						break;
					}
				}
			}
		}
		if (oldSet != null) {
			partnerCerts.remove(oldSet);
		}
		partnerCerts.add(x509Set);

		if (storeFile) {
			// Saved as CN_serial.cer; isInFolder rejects a CN that would put the file outside
			// PartnerFolder or in a subfolder of it.
			String certFileName = takeFileName(this.partnerFolder, certCN + "_" + certSerial + ".cer");
			if (!isInFolder(this.partnerFolder, certFileName)) {
				logger.error(func + "憑證檔名 : " + certFileName + " 不在交易伙伴目錄內, 不予儲存");
				return;
			}
			File certFile = new File(certFileName);
			if (certFile.exists()) {
				certFile.delete();
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(certFileName);
				fos.write(x509Set.getEncoded());
				logger.debug(func + "儲存憑證鏈索取下載之憑證檔 : " + certFileName + ", 已經儲存成功");
			} catch (Exception e) {
				logger.error(func + "儲存憑證鏈索取下載之憑證檔 : " + certFileName + ", 出現 Exception", e);
			} finally {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		logger.info(func + "憑證 CN : " + certCN + ", 透過憑證鏈索取更新, 已存檔及載入");
	}

	/**
	 * Maps the CRL's AKI, or the issuer CN when the CRL has no AKI, to a Vector of revoked serials
	 * as BigInteger.
	 */
	Hashtable crlList = new Hashtable();

	/**
	 * Loads each plain file through storeAndReloadCRL without writing a backup, so files already
	 * in the folder are not rewritten.
	 */
	protected void loadCRLList(String path) {
		String func = className + " - loadCRLList() ";
		File folder = new File(path);

		if (!folder.exists()) {
			logger.error(func + "憑證廢止清單(CRL)路徑不存在");
		} else if (folder.isDirectory()) {
			String[] files = folder.list();
			String fileName = null;
			for (int i = 0; i < files.length; i++) {
				fileName = takeFileName(path, files[i]);
				File thisFile = new File(fileName);
				if (thisFile.isDirectory()) {
					continue;
				}
				byte[] fileBytes = CryptoMethod.localFileRead(fileName);
				storeAndReloadCRL(fileBytes, false);
			}
		} else {
			logger.error(func + "憑證廢止清單(CRL)路徑不是目錄型態");
		}
	}

	/**
	 * Returns null for an unknown key and an empty Vector for a CRL that revokes nothing.
	 */
	public Vector getRevokeSerialList(String crlAKI) {
		Vector ret = null;
		if (this.crlList.containsKey(crlAKI)) {
			ret = (Vector) this.crlList.get(crlAKI);
		}
		return ret;
	}

	/**
	 * Hex CRC32 strings of every CRL that passed signature verification, used to skip identical
	 * downloads; for example a checksum of 255 is stored as "ff".
	 */
	Vector certCrlTable = new Vector();

	/**
	 * Skips bytes whose checksum was seen before, parses the CRL, keys it by AKI or by issuer CN,
	 * and verifies its signature with the intermediate under that key, or else the root. Once the
	 * dates are logged and the serials read, it replaces the in-memory list and, when backupFile
	 * is true, renames the old file into BAK and writes the new one.
	 */
	@Override
	public void storeAndReloadCRL(byte[] crlData, boolean backupFile) {
		String func = className + " - storeAndReloadCRL() ";
		Calendar now = Calendar.getInstance();

		if (crlData != null) {
			CRC32 crc = new CRC32();
			crc.update(crlData);

			String strCrc = BigInteger.valueOf(crc.getValue()).toString(16);
			if (this.certCrlTable.contains(strCrc)) {
				logger.info(func + "CRL 相同, 不作處理");
				return;
			}

			logger.debug(func + "由 CA 下載之內容 length : " + crlData.length);
			ASN1InputStream ais = new ASN1InputStream(crlData);
			CertificateList crl = null;
			String issuerCN = ""; // issuer CN
			String crlAKI = ""; // Authority Key Identifier
			Vector crlSerialList = new Vector();

			boolean crlFalure = false;

			try {
				crl = new CertificateList((ASN1Sequence) ais.readObject());
				X509Name issuerName = crl.getIssuer();
				Vector v = issuerName.getValues(X509Name.CN);
				// The first CN value of the issuer name is used; an issuer without a CN throws,
				// and the catch below abandons the CRL.
				issuerCN = (String) v.elementAt(0);
				logger.debug(func + "憑證廢止清單(CRL)發行者 CN : " + issuerCN);
				logger.debug(func + "憑證廢止清單(CRL)發行數量 : " + (crl.getRevokedCertificates() == null ? 0 : crl.getRevokedCertificates().length));
				X509Extensions crlExt = crl.getTBSCertList().getExtensions();
				String keyIdentifier = CryptoMethod.getExtensionsAuthorityKeyIdentifier(crlExt);
				if (keyIdentifier.length() > 0) {
					logger.debug(func + "憑證廢止清單(CRL)AuthorityKeyIdentifier : " + keyIdentifier);
					crlAKI = keyIdentifier;
				} else {
					crlAKI = issuerCN;
				}
				// When neither table has the key, the certificate passed to verifyCRL is null, and
				// the log line treats that as a missing issuer.
				if (!CryptoMethod.verifyCRL(crlData, (X509CertificateStructure) (this.caCertsList.containsKey(crlAKI)
						? this.caCertsList.get(crlAKI) : this.rootCertsList.get(crlAKI)))) {
					logger.error(func + "憑證廢止清單(CRL)驗章失敗或找不到發行者憑證, 無法載入");
					return;
				}

				// The checksum is recorded only after the signature check, so a CRL that failed
				// verification is tried again when it arrives again.
				this.certCrlTable.add(strCrc);
				logger.debug(func + "由 CA 下載之憑證廢止清單(CRL), 註記為 : " + crlAKI + ", 已經載入-" + strCrc);

				Calendar thisUpdate = Calendar.getInstance();
				thisUpdate.setTime(crl.getThisUpdate().getDate());
				logger.debug(func + "憑證廢止清單(CRL)有效日期 : " + sdf.format(thisUpdate.getTime()));

				Calendar nextUpdate = Calendar.getInstance();
				nextUpdate.setTime(crl.getNextUpdate().getDate());
				logger.debug(func + "憑證廢止清單(CRL)下次更新 : " + sdf.format(nextUpdate.getTime()));

				long thisHours = CryptoMethod.calculateHours(thisUpdate, now);
				long nextHours = CryptoMethod.calculateHours(nextUpdate, now);

				logger.debug(func + "憑證廢止清單(CRL)有效日期距離現在 : " + thisHours + " 小時");
				logger.debug(func + "憑證廢止清單(CRL)下次更新距離現在 : " + nextHours + " 小時");
				// The code treats a negative hour count from thisUpdate as not yet in effect and a
				// positive one from nextUpdate as expired, and logs each case.
				if (thisHours < 0L) {
					logger.error(func + "憑證廢止清單(CRL)尚未生效!!");
					crlFalure = true;
				}
				if (nextHours > 0L) {
					logger.error(func + "憑證廢止清單(CRL)已經過期!!");
					crlFalure = true;
				}

				TBSCertList.CRLEntry[] crlCertsEntry = crl.getTBSCertList().getRevokedCertificates();
				int crlCerts = crlCertsEntry == null ? 0 : crlCertsEntry.length;
				logger.debug(func + "由 CA 下載之憑證廢止清單(CRL), 共計發行筆數 : " + crlCerts);
				for (int i = 0; i < crlCerts; i++) {
					crlSerialList.add(crlCertsEntry[i].getUserCertificate().getValue());
				}

			} catch (Exception e) {
				logger.error(func + "由 CA 下載之憑證廢止清單(CRL) : 出現 Exception, 無法載入", e);
				e.printStackTrace();
				return;
			}
			String crlFolderName = this.crlFolder;
			if (!crlFolderName.endsWith(File.separator)) {
				crlFolderName = crlFolderName + File.separator;
			}
			String bakFolderName = crlFolderName + "BAK";
			File bakFolder = new File(bakFolderName);
			if (!bakFolder.exists()) {
				bakFolder.mkdir();
			}
			// The in-memory list is replaced before the file step, so it changes even if saving is
			// refused below.
			if (this.crlList.containsKey(crlAKI)) {
				this.crlList.remove(crlAKI);
				logger.debug(func + "刪除原有 憑證廢止清單(CRL) 註記為 : " + crlAKI + " 的內容");
			}
			this.crlList.put(crlAKI, crlSerialList);
			logger.info(func + "由 CA 下載之憑證廢止清單(CRL), 註記為 : " + crlAKI + ", 已經載入成功");

			if (backupFile) {
				// The file is named after the key, for example key K gives K.CRL and the backup
				// K.CRL. plus the timestamp; isInFolder rejects keys that would place either file
				// outside its folder.
				String crlFileName = crlFolderName + crlAKI + ".CRL";
				String crlBakFileName = bakFolderName + File.separator + crlAKI + ".CRL." + sdf.format(now.getTime());

				if (!isInFolder(this.crlFolder, crlFileName) || !isInFolder(bakFolderName, crlBakFileName)) {
					logger.error(func + "憑證廢止清單(CRL)檔名 : " + crlFileName + " 不在 CRL 目錄內, 不予儲存");
					return;
				}

				File crlFile = new File(crlFileName);
				if (crlFile.exists()) {
					File bakCrlFile = new File(crlBakFileName);
					if (crlFile.renameTo(bakCrlFile)) {
						logger.debug(func + "原憑證廢止清單(CRL) : " + crlFileName + ", 已經備份成為 : " + crlBakFileName);
					} else {
						logger.error(func + "原憑證廢止清單(CRL) : " + crlFileName + ", 備份成 : " + crlBakFileName + " 失敗!");
					}

				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(crlFileName);
					fos.write(crlData);
					logger.debug(func + "儲存由 CA 下載之憑證廢止清單(CRL) : " + crlFileName + ", 已經備份成功");
				} catch (Exception e) {
					logger.error(func + "儲存由 CA 下載之憑證廢止清單(CRL) : " + crlFileName + ", 出現 Exception", e);
				} finally {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	@Override
	public String getCdpURL() {
		return this.cdpUrl;
	}

	@Override
	public Vector getCrlDownloadList() {
		return this.crlDownloadList;
	}

	/**
	 * Tasks queued by earlier scans; finished ones are removed at the start of each scan, and the
	 * rest count against the limit.
	 */
	Vector sendTasks = new Vector();
	int warnSendTaskCount = 0;

	/**
	 * Removes finished tasks, then walks each AddSend input folder and queues one TaskSend per
	 * ready file until the total of running and new tasks reaches threadsPerInbound; that limit is
	 * shared by all send sets, not applied per folder.
	 */
	@SuppressWarnings("static-access")
	private void scanForSendTask() {
		String func = className + " - scanForSendTask() ";

		int i, sendSetCount, sendTaskCount, sendIndex;
		File sendFolder = null;
		String[] sendFiles = null;
		String sendDirIn = null;
		String sendFileIn = null;
		TaskSend send = null;
		SecuritySet thisSet = null;
		sendSetCount = sendList.size();

		if (sendSetCount == 0) {
			logger.debug(func + "沒有設定 檔案傳送收件方會員 - AddSend");
			return;
		}
		if (sendTasks.size() > 0) {
			TaskSend thisJob = null;
			// Walks backwards so that removing an entry does not shift the entries still to be
			// visited.
			for (i = sendTasks.size() - 1; i >= 0; i--) {
				thisJob = (TaskSend) sendTasks.get(i);
				if (thisJob.isFinished()) {
					sendTasks.remove(i);
				}
			}
		}
		sendTaskCount = sendTasks.size();

		for (sendIndex = 0; sendIndex < sendSetCount; sendIndex++) {
			thisSet = (SecuritySet) sendList.get(sendIndex);
			sendDirIn = thisSet.getInputDir();

			sendFolder = new File(sendDirIn);
			sendFiles = sendFolder.list();
			if (sendFiles == null || sendFiles.length == 0) {
				continue;
			}

			logger.debug(func + "-----掃描檔案傳送目錄 - 簽章加密");
			for (i = 0; i < sendFiles.length; i++) {
				if (sendTaskCount >= threadsPerInbound) {
					logger.debug(func + "執行中檔案簽章加密數量, 已達指定數量 : " + threadsPerInbound);
					break;
				}

				sendFileIn = takeFileName(sendDirIn, sendFiles[i]);
				File file = new File(sendFileIn);
				if (file.isDirectory()) {
					continue;
				}
				// A file that cannot be written, or whose owner-only write flag cannot be set, is
				// taken to be still in use by another program and is retried on a later scan.
				if (!file.canWrite()) {
					logger.debug(func + "檔案(" + sendFileIn + ")目前無法寫入, 暫時先處理其他檔案");
					continue;
				}
				if (!file.setWritable(true, true)) {
					logger.debug(func + "檔案(" + sendFileIn + ")目前無法獨佔寫入(可能其他程式讀寫中), 暫時先處理其他檔案");
					continue;
				}
				try {
					send = new TaskSend(this, thisSet, sendFiles[i]);
					// Indexes start at 0x10000 (65536) and grow by one per task for the life of
					// the process.
					send.setThreadIndex(sendPoolIndex++);
					sendPool.execute(send);
					sendTasks.add(send);
					logger.info(func + "檔案 : " + sendFileIn + " 已加入傳送任務");
					sendTaskCount++;
				} catch (Exception e) {
					logger.warn(func + "檔案 : " + sendFileIn + " 尚未備妥, 稍後再執行");
				}
			}
			logger.debug(func + "-----完成掃描檔案傳送目錄 - 簽章加密");

		}

		if (sendTaskCount > 0) {
			warnSendTaskCount = 0;
			logger.debug(func + "-----掃描檔案傳送目錄 - 結束");
		} else {
			// The idle message is logged for the first two idle scans in a row only; the counter
			// resets whenever a task is running or queued, since sendTaskCount includes tasks
			// still running.
			warnSendTaskCount++;
			if (warnSendTaskCount < 3) {
				logger.info(func + "沒有檔案需要加密簽章!");
			}
		}
	}

	Vector recvTasks = new Vector();
	int warnRecvTaskCount = 0;

	/**
	 * Mirrors scanForSendTask for the AddRecv sets, with TaskRecv, recvPool and the
	 * threadsPerOutbound limit.
	 */
	@SuppressWarnings("static-access")
	private void scanForRecvTask() {
		String func = className + " - scanForRecvTask() ";

		int i, recvSetCount, recvTaskCount, recvIndex;
		File recvFolder = null;
		String[] recvFiles = null;
		String recvDirIn = null;
		String recvFileIn = "";
		TaskRecv recv = null;
		SecuritySet thisSet = null;
		recvSetCount = recvList.size();

		if (recvSetCount == 0) {
			logger.debug(func + "沒有設定 檔案接收送件方交易伙伴憑證 CN - AddRecv");
			return;
		}
		if (recvTasks.size() > 0) {
			TaskRecv thisJob = null;
			for (i = recvTasks.size() - 1; i >= 0; i--) {
				thisJob = (TaskRecv) recvTasks.get(i);
				if (thisJob.isFinished()) {
					recvTasks.remove(i);
				}
			}
		}
		recvTaskCount = recvTasks.size();

		for (recvIndex = 0; recvIndex < recvSetCount; recvIndex++) {
			thisSet = (SecuritySet) recvList.get(recvIndex);
			recvDirIn = thisSet.getInputDir();

			recvFolder = new File(recvDirIn);
			recvFiles = recvFolder.list();
			if (recvFiles == null || recvFiles.length == 0) {
				continue;
			}

			logger.debug(func + "-----掃描檔案傳送目錄 - 解密驗章");

			for (i = 0; i < recvFiles.length; i++) {
				if (recvTaskCount >= threadsPerOutbound) {
					logger.debug(func + "執行中檔案解密驗章數量, 已達指定數量 : " + threadsPerOutbound);
					break;
				}

				recvFileIn = takeFileName(recvDirIn, recvFiles[i]);
				File file = new File(recvFileIn);
				if (file.isDirectory()) {
					continue;
				}
				if (!file.canWrite()) {
					logger.debug(func + "檔案(" + recvFileIn + ")目前無法寫入, 暫時先處理其他檔案");
					continue;
				}
				if (!file.setWritable(true, true)) {
					logger.debug(func + "檔案(" + recvFileIn + ")目前無法獨佔寫入(可能其他程式讀寫中), 暫時先處理其他檔案");
					continue;
				}
				try {
					recv = new TaskRecv(this, thisSet, recvFiles[i]);
					recv.setThreadIndex(recvPoolIndex++);
					recvPool.execute(recv);
					recvTasks.add(recv);
					logger.info(func + "檔案 : " + recvFileIn + " 已加入接收任務");
					recvTaskCount++;
				} catch (Exception e) {
					logger.warn(func + "檔案 : " + recvFileIn + " 尚未備妥, 稍後再執行");
				}
			}
			logger.debug(func + "-----完成掃描檔案傳送目錄 - 解密驗章");

		}

		if (recvTaskCount > 0) {
			warnRecvTaskCount = 0;
			logger.debug(func + "-----掃描檔案接收目錄 - 結束");
		} else {
			warnRecvTaskCount++;
			if (warnRecvTaskCount < 3) {
				logger.info(func + "沒有檔案需要解密驗章!");
			}
		}
	}

	/**
	 * Static so that the static exit can stop it; the constructor creates it.
	 */
	static SocketService socketService = null;

	/**
	 * Cleared by exit to end the run loop after its current sleep.
	 */
	static boolean onService = true;

	static boolean servicePause = false;

	/**
	 * True while the run loop is active; exit waits for it to turn false before the process ends.
	 */
	static boolean serviceRunning = false;

	int sendPoolIndex = 0x10000;
	int recvPoolIndex = 0x10000;

	/**
	 * Creates the static pools once, then loops until exit clears onService. While not paused and
	 * with the configuration loaded, state 1 scans both directions and checks the card
	 * certificate's expiry; states 0 and 2 only log. Each pass then sleeps sleepTime seconds.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		String func = className + " - run() ";

		onService = true;

		if (sendPool == null) {
			// The pool size comes from the setting read at startup; a later reload changes the
			// scan limits but not the pool size, because the pool is not created again.
			sendPool = Executors.newFixedThreadPool(threadsPerInbound);
			logger.debug(func + "建立簽章加密 ThreadPool, 數量 = " + threadsPerInbound);
		}
		if (recvPool == null) {
			recvPool = Executors.newFixedThreadPool(threadsPerOutbound);
			logger.debug(func + "建立驗章解密 ThreadPool, 數量 = " + threadsPerOutbound);
		}
		logger.info(func + "JCICSecurity Service ----- 版本 : " + versionInfo);
		// 取得Java Runtime 物件
		logger.debug(func + "Java Runtime 可用處理器(AvailableProcessors)的數目 : " + Runtime.getRuntime().availableProcessors());
		logger.debug(
				func + "Java Runtime 虛擬機器中的記憶體總量(TotalMemory) : " + Runtime.getRuntime().totalMemory());
		logger.debug(
				func + "Java Runtime 虛擬機器試圖使用的最大記憶體量(MaxMemory) : " + Runtime.getRuntime().maxMemory());

		logger.debug(func + "Java Runtime 虛擬機器中的空閒記憶體量(FreeMemory) : " + Runtime.getRuntime().freeMemory());
		logger.info(func + "JCICSecurity Service ----- 開始服務");
		int lastState = -1;
		int warnCount = 0;
		while (onService) {
			serviceRunning = true;
			if (!servicePause && propertyLoaded) {
				// Warnings for states 0 and 2 are logged only when the state changes, and only
				// while warnCount is below 3; warnCount resets to 0 only in state 1.
				switch (this.cardStateIndex) {
				case 0:
					if (lastState != 0) {
						if (++warnCount < 3) {
							logger.warn(func + "JCICSecurity 服務 - IC 卡尚未登入, 暫時無法作業");
						}
					}
					lastState = 0;
					break;
				case 1:
					warnCount = 0;
					lastState = 1;
					scanForSendTask();
					scanForRecvTask();
					showIcCardStatus();
					break;
				case 2:
					if (lastState != 2) {
						if (++warnCount < 3) {
							logger.warn(func + "JCICSecurity 服務 - IC 卡已經中斷, 暫時無法作業, 請由控制台重新啟動服務");
						}
					}
					lastState = 2;
					break;
				default:
					break;
				}

			}
			try {
				// A sleepTime of 0 skips the sleep, so the loop runs again at once; an interrupted
				// sleep is ignored.
				if (sleepTime > 0) {
					sleep(sleepTime * 1000);
				}
			} catch (Exception e) {
			}
		}
		logger.info(func + "JCICSecurity Service ----- 停止服務\n");
		serviceRunning = false;
	}

	boolean propertyLoaded = false;

	@Override
	public boolean onQueryPropertyLoaded() {
		return propertyLoaded;
	}

	/**
	 * Skipped when date validation is switched off. Otherwise it warns when the card certificate
	 * expires in fewer than 30 days, and on the last day narrows to hours, minutes and then
	 * seconds; for example 12 days left logs a 12-day warning, 40 days logs nothing, and a
	 * negative count logs an error. It relies on the helpers giving a positive count when notAfter
	 * is later than now.
	 */
	private void showIcCardStatus() {
		String func = className + " - showIcCardStatus() ";
		if (this.discardDateTimeValidation) {
			return;
		}
		Calendar now = Calendar.getInstance();
		// 檢查IC Card 狀態
		logger.debug(func + "IC 卡憑證 CN : " + CryptoMethod.getX509CN(this.cardCertStru) + ", 序號 : 0x"
				+ CryptoMethod.getX509Serial(this.cardCertStru));

		String notAfter = CryptoMethod.getX509NotAfter(this.cardCertStru);
		logger.debug(func + "IC 卡憑證效期 自 " + CryptoMethod.getX509NotBefore(this.cardCertStru) + " 到 "
				+ notAfter);
		Calendar certAfter = CryptoMethod.getCertCalendar(notAfter);
		long days = CryptoMethod.calculateDays(now, certAfter);

		String msg = "憑證 CN : " + CryptoMethod.getX509CN(this.cardCertStru) + ", 憑證效期 自 "
				+ CryptoMethod.getX509NotBefore(this.cardCertStru) + " 到 " + notAfter;

		if (days > 0L) {
			if (days < 30L) {
				logger.warn(func + "IC 卡憑證 " + days + " 天後到期, " + msg);
			}
		} else if (days == 0L) {
			long hours = CryptoMethod.calculateHours(now, certAfter);
			if (hours > 0L) {
				logger.warn(func + "IC 卡憑證 " + hours + " 小時後到期, " + msg);
			} else if (hours == 0L) {
				long minutes = CryptoMethod.calculateMinutes(now, certAfter);
				if (minutes > 0L) {
					logger.warn(func + "IC 卡憑證 " + minutes + " 分鐘後到期, " + msg);
				} else if (minutes == 0L) {
					long seconds = CryptoMethod.calculateSeconds(now, certAfter);
					if (seconds >= 0L) {
						logger.warn(func + "IC 卡憑證(1分鐘內)即將到期, " + msg);
					} else {
						logger.error(func + "IC 卡憑證已經到期, " + msg);
					}
				} else {
					logger.error(func + "IC 卡憑證已經到期, " + msg);
				}
			} else {
				logger.error(func + "IC 卡憑證已經到期, " + msg);
			}
		} else {
			logger.error(func + "IC 卡憑證已經到期, " + msg);
		}
	}

	String logFilePath = null;

	@Override
	public String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * Seconds between passes of the run loop.
	 */
	int sleepTime = 5;
	Vector sendList = null;
	Vector recvList = null;
	String crlFolder = "";
	String cdpUrl = "";
	String partnerFolder = "";
	Vector partnerFileNames = null;
	String ucaFolder = "";
	Vector raRuleList = null;
	Vector crlDownloadList = null;
	Vector certChainDownloadList = null;
	static DownloadCrlService crlService = null;
	static DownloadCertChainService certChainService = null;
	String cardCertCN = "";
	String execSendCommand = "";
	String execRecvCommand = "";
	/**
	 * Limit on send tasks queued at once, and the size of the send pool.
	 */
	int threadsPerInbound = 1;
	int threadsPerOutbound = 1;
	boolean useHardwareSign = true;
	boolean useHardwareDecrypt = true;
	/**
	 * Forced to false by onReloadProperty when no CRL download schedule is configured, whatever
	 * the ini setting says.
	 */
	boolean needVerifyCertChainAndCRL = true;
	boolean discardDateTimeValidation = false;

	/**
	 * The labelled block lets any failure skip to the END log entry. It keeps the trimmed,
	 * non-empty lines that do not start with '#', resets the list and folder fields, parses each
	 * line, and then checks the required keys in a fixed order, logging only the first one
	 * missing. It then loads and checks CA certificates, needs at least one intermediate to
	 * remain, loads partners and CRLs, and starts the download services.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onReloadProperty() {
		String func = className + " - onReloadProperty() ";
		boolean ret = false;
		BufferedReader propertyBuffer = null;
		int i = 0;
		Vector propertyList = new Vector();
		String buffer = null;

		logger.info(func + "***** 讀取設定檔 BEGIN *****");
		String propertyFileName = takeFileName(this.workingPath, defaultIniFile);
		logger.debug(func + "讀取設定檔 : " + propertyFileName);
		File propertyFile = new File(propertyFileName);
		readProperty: {
			if (propertyFile.exists()) {
				try {
					propertyBuffer = new BufferedReader(new FileReader(propertyFile));
					while ((buffer = propertyBuffer.readLine()) != null) {
						buffer = buffer.trim();
						// Only '#' marks a comment, so lines starting with ';' are parsed, and
						// getPropertyNameValue matches those keys with the ';' included.
						if (buffer.length() > 0 && (!buffer.startsWith("#"))) {
							propertyList.add(buffer);
						}
					}
					propertyBuffer.close();
				} catch (Exception e) {
					logger.error(func + "設定檔讀取失敗, 服務無法啟動", e);
					e.printStackTrace();
					break readProperty;
				}

				// These fields are reset so that a reload does not duplicate entries; sleepTime,
				// the thread limits, the boolean flags, partnerCerts, the CA tables and crlList
				// are not reset, so a reload keeps earlier values and adds to the loaded
				// certificates.
				this.logFilePath = "";
				this.sendList = new Vector();
				this.recvList = new Vector();
				this.crlFolder = "";
				this.cdpUrl = "";
				this.crlDownloadList = new Vector();
				this.certChainDownloadList = new Vector();
				this.partnerFileNames = new Vector();
				this.ucaFolder = "";
				this.raRuleList = new Vector();
				this.cardCertCN = "";

				for (i = 0; i < propertyList.size(); i++) {
					String property = (String) propertyList.get(i);
					getPropertyNameValue(property);
				}

				if (this.logFilePath.length() == 0) {
					logger.error(func + "設定檔缺少 LogFilePath, 服務無法啟動");
				} else if (this.sendList.size() == 0) {
					logger.error(func + "設定檔缺少 AddSend, 服務無法啟動");
				} else if (this.recvList.size() == 0) {
					logger.error(func + "設定檔缺少 AddRecv, 服務無法啟動");
				} else if (this.crlFolder.length() == 0) {
					logger.error(func + "設定檔缺少 CRLFolder, 服務無法啟動");
				} else if (this.cdpUrl.length() == 0) {
					logger.error(func + "設定檔缺少 CdpUrl, 服務無法啟動");
				} else if (this.partnerFileNames.size() == 0) {
					logger.error(func + "設定檔缺少 PartnerFolder 或  沒有交易伙伴憑證檔, 服務無法啟動");
				} else if (this.ucaFolder.length() == 0) {
					logger.error(func + "設定檔缺少 UCAFolder, 服務無法啟動");
				} else if (this.raRuleList.size() == 0) {
					logger.error(func + "設定檔缺少 RARule, 服務無法啟動");
				} else if (this.cardCertCN.length() == 0) {
					logger.error(func + "設定檔缺少 CardCertCN, 服務無法啟動");
				} else {
					loadCaCerts(this.ucaFolder);
					validCaCerts();
					if (this.caCertsList.size() == 0) {
						logger.error(func + "沒有載入 CA 憑證鏈檔, 服務無法啟動");
					} else {
						loadPartnerCerts();
						loadCRLList(this.crlFolder);

						try {
							if (this.crlDownloadList.size() == 0) {
								// With no schedule entries the CRL download service is not
								// started, and chain and CRL verification is switched off.
								this.needVerifyCertChainAndCRL = false;
							} else {
								// Schedule entries are sorted in natural String order before the
								// service reads them.
								Collections.sort(this.crlDownloadList);
								crlService = new DownloadCrlService(this);
								crlService.start();
							}
						} catch (Exception e) {
							crlService = null;
							// With verification off, a failure here still returns true, although
							// the chain download service is then not started.
							if (!this.needVerifyCertChainAndCRL) {
								logger.warn(func + "由於不驗證 CRL, CRL 下載服務錯誤, 將不予理會");
								ret = true;
							}
							logger.error(func + "CRL 下載服務, 出現 Exception, 服務無法啟動", e);
							break readProperty;
						}
						try {
							logger.debug(func + "憑證鏈 下載 URL 數量 : " + certChainDownloadList.size());
							if (this.certChainDownloadList.size() > 0) {
								certChainService = new DownloadCertChainService(this);
								certChainService.start();
							}
							// True is reached only after the chain download step runs without an
							// exception; that service is started only when ExecMode URLs are
							// configured.
							ret = true;
						} catch (Exception e) {
							certChainService = null;
							logger.error(func + "憑證鏈 下載服務, 出現 Exception, 服務無法啟動", e);
						}
					}
				}
			} else {
				logger.error(func + "設定檔不存在, 服務無法啟動, 請檢查 : " + propertyFileName);
			}
		}

		logger.info(func + "***** 讀取設定檔 END *****\n");

		// The fallback is applied after the checks, so a missing LogFilePath still fails the load
		// while getLogFilePath returns a usable folder.
		if (this.logFilePath == null || this.logFilePath.length() == 0) {
			this.logFilePath = this.workingPath + File.separator + "LOG";
		}

		return ret;
	}

	@Override
	public String getExecSendCommand() {
		return execSendCommand;
	}

	@Override
	public String getExecRecvCommand() {
		return execRecvCommand;
	}

	@Override
	public boolean getHardwareSign() {
		return this.useHardwareSign;
	}

	@Override
	public boolean getHardwareDecrypt() {
		return this.useHardwareDecrypt;
	}

	/**
	 * Set only from ";FileBufferSize" and kept between 5 and 524288 (1024 * 512); values outside
	 * that range are clamped.
	 */
	int fileBuferSize = 0;

	@Override
	public int getFileBufferSize() {
		return this.fileBuferSize;
	}

	boolean enableZip = false;

	@Override
	public boolean getEnableZip() {
		return this.enableZip;
	}

	/**
	 * Splits the line at the first '=' and trims both sides; keys are matched without regard to
	 * case, and unknown keys are ignored. List keys append to the Vectors that onReloadProperty
	 * has just reset.
	 */
	@SuppressWarnings("deprecation")
	protected void getPropertyNameValue(String buffer) {
		String func = className + " - getPropertyNameValue() ";
		String propertyName = "";
		String propertyValue = "";
		int index = 0;
		if (buffer == null) {
			return;
		}

		if (buffer.length() == 0) {
			return;
		}

		index = buffer.indexOf("=");
		if (index < 0) {
			return;
		}
		propertyName = buffer.substring(0, index++).trim();
		propertyValue = buffer.substring(index).trim();

		// The value must contain at least four commas: input, output, backup folder, certificate
		// CN and node; with fewer, substring gets index -1 and throws. Text after the fourth comma
		// stays in the node, so "a,b,c,d,e,f" gives node "e,f".
		if (propertyName.compareToIgnoreCase("AddSend") == 0) {
			String temp = propertyValue;
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String certCN = temp.substring(0, index++).trim();
			String node = temp.substring(index).trim();

			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN, node);

			this.sendList.add(set);
			logger.debug(func + "sendList : InDIR =  " + inDir);
			logger.debug(func + "sendList : OutDir = " + outDir);
			logger.debug(func + "sendList : BakDir = " + bakDir);
			logger.debug(func + "sendList : CertCN = " + certCN);
			logger.debug(func + "sendList : Node = " + node);
		} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
			String temp = propertyValue;
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String certCN = "";
			String node = "";
			if (index < 0) {
				certCN = temp.trim();

			} else {
				certCN = temp.substring(0, index++).trim();
				node = temp.substring(index).trim();
			}

			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN, node);

			this.recvList.add(set);
			logger.debug(func + "recvList : InDIR =  " + inDir);
			logger.debug(func + "recvList : OutDir = " + outDir);
			logger.debug(func + "recvList : BakDir = " + bakDir);
			logger.debug(func + "recvList : CertCN = " + certCN);
			if (node.length() > 0) {
				logger.debug(func + "recvList : Node = " + node);
			}
		} else if (propertyName.compareToIgnoreCase("CRLFolder") == 0) {
			this.crlFolder = propertyValue;
			logger.debug(func + "CRLFolder =  " + this.crlFolder);
		} else if (propertyName.compareToIgnoreCase("CdpUrl") == 0) {
			this.cdpUrl = propertyValue;
			logger.debug(func + "CdpUrl =  " + this.cdpUrl);
		} else if (propertyName.compareToIgnoreCase("CRLDownloadSchedual") == 0) {
			String crlSchedual = propertyValue;
			String thisCRLs = "";
			// Comma-separated entries; blank ones are dropped, so "x,,y" adds "x" and "y".
			String[] crls = crlSchedual.split(",");
			for (int i = 0; i < crls.length; i++) {
				thisCRLs = crls[i].trim();
				if (thisCRLs.length() > 0) {
					logger.debug(func + "thisCRLs[" + i + "] = " + thisCRLs);
					this.crlDownloadList.add(thisCRLs);
				}
			}
			logger.debug(func + "CRLDownloadSchedual =  " + crlSchedual);
		} else if (propertyName.compareToIgnoreCase("PartnerFolder") == 0) {
			// Scanning happens while this line is parsed, so the folder must exist when the ini
			// file is read.
			this.partnerFolder = propertyValue;
			scanPartnerFolder(this.partnerFolder);
			logger.debug(func + "PartnerFolder =  " + this.partnerFolder);
		} else if (propertyName.compareToIgnoreCase("UCAFolder") == 0) {
			this.ucaFolder = propertyValue;
			logger.debug(func + "UCAFolder =  " + this.ucaFolder);
		} else if (propertyName.compareToIgnoreCase("RARule") == 0) {
			String raRule = propertyValue;

			// A value wrapped in "//" is split into several rules, so "//A//B//" adds "A" and "B";
			// a value that starts with "//" but does not end with it adds nothing, which can leave
			// the rule list empty and fail the load. Any other value is a single rule.
			if (raRule.startsWith("//")) {
				if (raRule.endsWith("//")) {
					String[] rules = raRule.split("//");
					for (int i = 0; i < rules.length; i++) {
						String thisRule = rules[i].trim();
						if (thisRule.length() > 0) {
							logger.debug(func + "RARule[" + i + "] = " + thisRule);
							this.raRuleList.add(thisRule);
						}
					}
				} else {
					logger.error(func + "RARule 內容不對稱");
				}
			} else {
				this.raRuleList.add(raRule);
			}
			logger.debug(func + "RARule =  " + raRule);
		} else if (propertyName.compareToIgnoreCase("SleepTime") == 0) {
			try {
				this.sleepTime = Integer.parseInt(propertyValue);
				// Negative values become 0, so the loop does not sleep; a value that is not a
				// number falls back to 300 seconds.
				if (this.sleepTime < 0) {
					this.sleepTime = 0;
				}
			} catch (Throwable t) {
				logger.error(func + "發生Exception", t);
				t.printStackTrace();
				this.sleepTime = 300;
			}
			logger.debug(func + "SleepTime =  " + this.sleepTime);
		} else if (propertyName.compareToIgnoreCase("LogFilePath") == 0) {
			this.logFilePath = propertyValue;
			logger.debug(func + "LogFilePath =  " + this.logFilePath);
		} else if (propertyName.compareToIgnoreCase("ExecMode0Url") == 0) {
			// All three ExecMode keys feed the same list in file order.
			certChainDownloadList.add(propertyValue);
			logger.debug(func + "ExecMode0Url =  " + propertyValue);
		} else if (propertyName.compareToIgnoreCase("ExecMode1Url") == 0) {
			certChainDownloadList.add(propertyValue);
			logger.debug(func + "ExecMode1Url =  " + propertyValue);
		} else if (propertyName.compareToIgnoreCase("ExecMode2Url") == 0) {
			certChainDownloadList.add(propertyValue);
			logger.debug(func + "ExecMode2Url =  " + propertyValue);
		} else if (propertyName.compareToIgnoreCase("ExecSendCommand") == 0) {
			execSendCommand = propertyValue;
			logger.debug(func + "ExecSendCommand =  " + execSendCommand);
		} else if (propertyName.compareToIgnoreCase("ExecRecvCommand") == 0) {
			execRecvCommand = propertyValue;
			logger.debug(func + "ExecRecvCommand =  " + execRecvCommand);
		} else if (propertyName.compareToIgnoreCase("CardCertCN") == 0) {
			cardCertCN = propertyValue;
			logger.debug(func + "CardCertCN =  " + cardCertCN);
		} else if (propertyName.compareToIgnoreCase(";FileBufferSize") == 0) {
			try {
				fileBuferSize = Integer.parseInt(propertyValue);
				if (fileBuferSize < 5) {
					fileBuferSize = 5;
				}
				if (fileBuferSize > 1024 * 512) {
					fileBuferSize = 1024 * 512;
				}
			} catch (Exception e) {
				fileBuferSize = 5;
				logger.error(func + "發生Exception", e);
			}
			logger.debug(func + "FileBufferSize =  " + fileBuferSize);
		} else if (propertyName.compareToIgnoreCase(";ServicePort") == 0) {
			// Not guarded: a value that is not a number throws out of the parse. Only the first
			// load affects the socket, since the SocketService is created once in the constructor.
			socketPort = Integer.parseInt(propertyValue);
			logger.debug(func + "ServicePort =  " + this.socketPort);
		} else if (propertyName.compareToIgnoreCase(";ThreadsPerInbound") == 0) {
			try {
				// No lower bound is applied here; Executors.newFixedThreadPool rejects values
				// below 1 when run creates the pool.
				threadsPerInbound = Integer.parseInt(propertyValue);
			} catch (Exception e) {
				logger.error(func + "發生Exception", e);
				threadsPerInbound = 1;
			}
			logger.debug(func + "ThreadsPerInbound =  " + this.threadsPerInbound);
		} else if (propertyName.compareToIgnoreCase(";ThreadsPerOutbound") == 0) {
			try {
				threadsPerOutbound = Integer.parseInt(propertyValue);
			} catch (Exception e) {
				logger.error(func + "發生Exception", e);
				threadsPerOutbound = 1;
			}
			logger.debug(func + "ThreadsPerOutbound =  " + this.threadsPerOutbound);
		} else if (propertyName.compareToIgnoreCase(";DiscardDateTimeValidation") == 0) {
			// Only the value "TRUE", in any case, enables the flag; any other value resets it to
			// false.
			this.discardDateTimeValidation = false;
			if (propertyValue.compareToIgnoreCase("TRUE") == 0) {
				this.discardDateTimeValidation = true;
				logger.debug(func
						+ "DiscardDateTimeValidation = TRUE(取消驗證IC 卡憑證效期, 即使簽章及加解密憑證已經過期, 仍然繼續執行)");
			}
		} else if (propertyName.compareToIgnoreCase(";HardWareSign") == 0) {
			// Only "FALSE", in any case, switches hardware use off; any other value turns it on.
			this.useHardwareSign = true;
			if (propertyValue.compareToIgnoreCase("FALSE") == 0) {
				this.useHardwareSign = false;
			}
			logger.debug(func + "HardWareSign =  " + this.useHardwareSign);
		} else if (propertyName.compareToIgnoreCase(";HardWareDecrypt") == 0) {
			this.useHardwareDecrypt = true;
			if (propertyValue.compareToIgnoreCase("FALSE") == 0) {
				this.useHardwareDecrypt = false;
			}
			logger.debug(func + "HardWareDecrypt =  " + this.useHardwareDecrypt);
		} else if (propertyName.compareToIgnoreCase(";VerifyCertChainAndCRL") == 0) {
			this.needVerifyCertChainAndCRL = true;
			if (propertyValue.compareToIgnoreCase("FALSE") == 0) {
				this.needVerifyCertChainAndCRL = false;
			}
			logger.debug(func + "VerifyCertChainAndCRL =  " + this.needVerifyCertChainAndCRL);
		} else if (propertyName.compareToIgnoreCase(";EnableZip") == 0) {
			this.enableZip = false;
			if (propertyValue.compareToIgnoreCase("TRUE") == 0) {
				this.enableZip = true;
			}
			logger.debug(func + "EnableZip =  " + this.enableZip);
		}

	}

	/**
	 * Stops the loop flag, interrupts both pools and waits for each one, then stops the socket,
	 * CRL and chain services, waits until the run loop has ended and exits the process. Each pool
	 * wait runs up to 12 rounds of 10 seconds: the give-up check only passes once tryCount reaches
	 * 11, so about 120 seconds at most per pool.
	 */
	@SuppressWarnings("static-access")
	public static void exit() {
		String func = className + " - exit() ";
		int tryCount = 0;
		onService = false;
		if (sendPool != null) {
			sendPool.shutdownNow();
			tryCount = 0;
			while (true) {
				try {
					if (sendPool.awaitTermination(10, TimeUnit.SECONDS)) {
						break;
					}
					if (tryCount > 10) {
						logger.warn(func + "檔案傳送排程已經強制停止");
						break;
					}
					logger.debug(func + "檔案傳送排程沒有如期停止執行, 等待 10 秒後再進行偵測");
				} catch (Exception e) {
				}
				tryCount++;
			}
			logger.info(func + "檔案傳送排程已經停止");
		}
		if (recvPool != null) {
			recvPool.shutdownNow();
			tryCount = 0;
			while (true) {
				try {
					if (recvPool.awaitTermination(10, TimeUnit.SECONDS)) {
						break;
					}
					if (tryCount > 10) {
						logger.warn(func + "檔案接收排程已經強制停止");
						break;
					}
					logger.debug(func + "檔案接收排程沒有如期停止執行, 等待 10 秒後再進行偵測");
				} catch (Exception e) {
					logger.error(func + "發生Exception", e);
				}
				tryCount++;
			}
			logger.info(func + "檔案接收排程已經停止");
		}
		if (socketService != null) {
			socketService.stopAndWaitForService();
		}
		if (crlService != null) {
			crlService.stopAndWaitForService();
		}
		if (certChainService != null) {
			certChainService.stopAndWaitForService();
		}

		// Polled every second; the loop clears serviceRunning only after its current sleep ends,
		// so this wait can last up to sleepTime seconds.
		while (serviceRunning) {

			try {
				sleep(1000);
			} catch (Exception e) {

			}
		}
		System.exit(0);
	}

	/**
	 * Only the flag changes: tasks already running go on, and the loop keeps sleeping without
	 * scanning until cont is called.
	 */
	public static void pause() {
		String func = className + " - pause() ";
		logger.info(func + "JCICSecurity Service 暫停服務中");
		servicePause = true;
	}

	public static void cont() {
		String func = className + " - cont() ";
		logger.info(func + "JCICSecurity Service 繼續服務");
		servicePause = false;
	}

	/**
	 * Sets file.encoding before building the service; start() then runs the polling loop on its
	 * own thread.
	 */
	public static void main(String[] args) {
		System.setProperty("file.encoding", "BIG5");
		JCICSecurityService2 service = new JCICSecurityService2(args);
		service.start();
	}
}
