/*
 * Starts services in process on a fresh CA and checks start-up through the log and the control
 * port's STATUS reply. It covers loading of the intermediate and partner certificates, refusing to
 * start without CardCertCN, and which of two partner certificates with one CN is kept. The renewal
 * test builds its own CA folder, so the certificate it adds does not reach the shared one.
 */
package com.welnotix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import bc138.crypto.CryptoMethod;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceStartTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestSite site;

	@BeforeClass
	public static void makeCa() throws Exception {
		site = new TestSite(tmp.getRoot(), "A", "B");
	}

	@Test
	public void startsOnTheCaFolder() throws Exception {
		int port = TestSite.freePort();
		File work = site.work("A", "A", "B", port, "");
		JCICSecurityService2 service = TestSite.start(work);
		assertTrue(TestSite.waitFor(work, "開始服務"));
		assertTrue(TestSite.waitFor(work, "開始監聽"));
		String log = TestSite.log(work);
		assertTrue(log.contains("中繼憑證[1] 驗章成功"));
		assertTrue(log.contains("Partner/B.cer - 符合憑證過濾條件及金鑰, 已經載入"));
		assertTrue(log.contains("已經載入成功"));
		assertTrue(service.onQueryPropertyLoaded());
		// No card has been logged in, so CARD is false; LOG is the LogFilePath written by
		// TestSite.work.
		assertEquals("PROPERTY=true CARD=false LOG=" + work + "/LOG", TestSite.control(port, "STATUS"));
	}

	@Test
	public void withoutCardCertCNItDoesNotStart() throws Exception {
		int port = TestSite.freePort();
		// An empty card CN writes the line "CardCertCN=" with no value.
		File work = site.work("noCN", "", "B", port, "");
		TestSite.start(work);
		assertTrue(TestSite.waitFor(work, "設定檔缺少 CardCertCN, 服務無法啟動"));
		// The control port still answers STATUS although the service refused to start.
		assertTrue(TestSite.control(port, "STATUS").startsWith("PROPERTY=false CARD=false"));
	}

	@Test
	public void keepsTheRenewedOfTwoPartnerCertificates() throws Exception {
		TestSite renewal = new TestSite(tmp.newFolder(), "A", "B");
		File partner = new File(renewal.dir, "Partner");
		Files.copy(new File(partner, "B.cer").toPath(), new File(partner, "B0.cer").toPath());
		// X.509 validity times are kept to the second, so waiting over a second lets the reissued
		// B certificate differ in time from the copy.
		Thread.sleep(1100);
		// ca.sh reissues B into Partner/B.cer, while B0.cer keeps the older certificate.
		TestSite.run("bash", "stubs/ca.sh", renewal.dir.getPath(), "B");
		X509CertSet renewed = new X509CertSet(CryptoMethod.getX509Cert(Files.readAllBytes(new File(partner, "B.cer").toPath())));
		JCICSecurityService2 service = TestSite.start(renewal.work("A", "A", "B", TestSite.freePort(), ""));
		// Every loaded certificate with CN B must carry the renewed serial, so the older B0.cer
		// must not be the one kept.
		for (Object cert : service.getPartnerCerts()) {
			if (((X509CertSet) cert).getCN().equals("B")) {
				assertEquals(renewed.getSerial(), ((X509CertSet) cert).getSerial());
			}
		}
	}
}
