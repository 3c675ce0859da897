/*
 * A download thread that fetches each configured certificate-chain URL and, when the download
 * succeeds, hands the bytes to the service under the URL's last path segment.
 */
package com.welnotix.service;

import java.util.Calendar;
import java.util.Vector;

public class DownloadCertChainService extends DownloadCrlService {

	Calendar lastDownload = null;

	public DownloadCertChainService(JCICSecurityServiceIntf service) {
		super(service);
	}

	@Override
	protected void onDownload() {
		// Set first because isDownloadTime reads it; run() calls onDownload once before its loop,
		// so the field is set before the first check.
		lastDownload = Calendar.getInstance();
		Vector urls = service.getCertChainDownloadList();
		for (int i = 0; i < urls.size(); i++) {
			String url = (String) urls.get(i);
			byte[] certChainBytes = download(url);
			if (certChainBytes != null) {
				service.storeCertChainByService(url.substring(url.lastIndexOf('/') + 1), certChainBytes);
			}
		}
	}

	// 每 24 小時下載一次
	@Override
	protected boolean isDownloadTime(Calendar last, Calendar now) {
		// Compares now with the time onDownload recorded rather than with last, so the 24 hours
		// count from the start of the previous download.
		return now.getTimeInMillis() - lastDownload.getTimeInMillis() >= 24L * 3600L * 1000L;
	}
}
