/*
 * Contract between the worker threads and the main service. The workers get configuration, the
 * card certificate and the partner certificates from it, and they route card operations, chain and
 * CRL checks, and storage of downloaded CRLs and chains through it.
 */
package com.welnotix.service;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public interface JCICSecurityServiceIntf {

	public Logger getLogger();

	public String getWorkingPath();

	public X509CertificateStructure getSignerCertX509();

	/**
	 * SocketService treats a return of 1 as success and any other value as an error code.
	 */
	public int onLoadIcCard(String c7Pin, String c9Pin);

	public String getIcCardErrorMsg();

	public boolean onQueryIcCardReady();

	/**
	 * TaskSend passes doSign true and a DER DigestInfo to get a signature; TaskRecv passes doSign
	 * false, the wrapped key and the card serial to get the key back; both treat null as failure.
	 */
	public byte[] onCardService(boolean doSign, byte[] hashed, byte[] bytes, byte[] certSN);

	/**
	 * TaskRecv accepts only 0 as a pass.
	 */
	public int onVerifyCertChainAndCRL(X509CertificateStructure eeCert);

	public Vector getCertChainDownloadList();

	public void storeCertChainByService(String fileName, byte[] certChainBytes);

	public Vector getPartnerCerts();

	public void storeAndReloadCRL(byte[] crlData, boolean backupFile);

	public String getCdpURL();

	public Vector getCrlDownloadList();

	public boolean onQueryPropertyLoaded();

	public String getLogFilePath();

	public boolean onReloadProperty();

	public String getExecSendCommand();

	public String getExecRecvCommand();

	public boolean getHardwareSign();

	public boolean getHardwareDecrypt();

	public int getFileBufferSize();

	public boolean getEnableZip();
}
