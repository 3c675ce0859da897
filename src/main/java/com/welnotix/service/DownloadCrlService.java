/*
 * Background thread that downloads the CRL once at start and then again at each configured HH:mm,
 * passing the bytes to the service to store and reload. run() polls once a second and asks
 * isDownloadTime; subclasses override that method and onDownload to fetch other material on
 * another schedule. A failed download is logged and waits for the next scheduled time.
 */
package com.welnotix.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class DownloadCrlService extends Thread {

	final String className = getClass().getSimpleName();
	JCICSecurityServiceIntf service = null;
	Logger logger = null;
	boolean onService = true;
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public DownloadCrlService(JCICSecurityServiceIntf service) {
		this.service = service;
		this.logger = service.getLogger();
	}

	// 由 URL 下載, 失敗傳回 null
	protected byte[] download(String url) {
		String func = className + " - download() ";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 counts as a failure and returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.error(func + "下載 : " + url + " 失敗, HTTP " + conn.getResponseCode() + ", 下次排程再下載");
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int count = 0;
			// read returns -1 at the end of the stream, and the 8 KB buffer copies into the output
			// until then.
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			logger.info(func + "下載 : " + url + " 完成, length : " + bytes.size());
			return bytes.toByteArray();
		} catch (Exception e) {
			logger.error(func + "下載 : " + url + " 失敗(" + e + "), 下次排程再下載");
			return null;
		}
	}

	protected void onDownload() {
		byte[] crlData = download(service.getCdpURL());
		if (crlData != null) {
			service.storeAndReloadCRL(crlData, true);
		}
	}

	// 進入 CRLDownloadSchedual 所列的時間(HH:mm)
	protected boolean isDownloadTime(Calendar last, Calendar now) {
		String nowTime = timeFormat.format(now.getTime());
		// Fires only on the first tick of a listed minute: with "02:00" listed, a tick from 01:59
		// to 02:00 downloads, and the next tick, from 02:00 to 02:00, does not.
		return !nowTime.equals(timeFormat.format(last.getTime())) && service.getCrlDownloadList().contains(nowTime);
	}

	@Override
	public void run() {
		String func = className + " - run() ";
		logger.info(func + "下載服務開始");
		Calendar last = Calendar.getInstance();
		onDownload();
		while (onService) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
			Calendar now = Calendar.getInstance();
			if (onService && isDownloadTime(last, now)) {
				onDownload();
			}
			last = now;
		}
		logger.info(func + "下載服務停止");
	}

	public void stopAndWaitForService() {
		onService = false;
		// The interrupt wakes the sleep so the loop sees onService false within one tick; join
		// then waits at most 60 seconds.
		interrupt();
		try {
			join(60000);
		} catch (InterruptedException e) {
		}
	}
}
