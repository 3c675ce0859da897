package com.welnotix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestSite site;

	@BeforeClass
	public static void makeCa() throws Exception {
		site = new TestSite(tmp.getRoot(), "A", "B", "C");
	}

	@Test
	public void downloadsTheCrlAndAChainWithANewCa() throws Exception {
		TestSite.run("bash", "stubs/ca.sh", site.dir.getPath(), "-revoke", "B");
		TestSite.run("bash", "stubs/ca.sh", site.dir.getPath(), "-uca", "UCA2");
		File served = new File(site.dir, "www/UCA.p7b");
		TestSite.run("openssl", "crl2pkcs7", "-nocrl", "-certfile", site.dir + "/ca/UCA2.pem", "-certfile",
				site.dir + "/ca/C.pem", "-outform", "DER", "-out", served.getPath());
		File work = site.work("A", "A", "B", TestSite.freePort(), "ExecMode0Url=" + site.url("UCA.p7b") + "\n");
		TestSite.start(work);

		assertTrue(TestSite.waitFor(work, "儲存由 CA 下載之憑證鏈檔"));
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(site.dir, "UCA/UCA.p7b").toPath()));
		assertEquals(1, new File(site.dir, "UCA/BAK").list().length);
		assertEquals(1, new File(site.dir, "Partner").list((folder, name) -> name.startsWith("C_")).length);

		assertTrue(TestSite.waitFor(work, ".CRL, 已經備份成功"));
		assertArrayEquals(Files.readAllBytes(new File(site.dir, "www/UCA.crl").toPath()),
				Files.readAllBytes(new File(site.dir, "CRL").listFiles((folder, name) -> name.endsWith(".CRL"))[0].toPath()));
	}

	@Test
	public void failedDownloadIsLoggedAndTheServiceGoesOn() throws Exception {
		int port = TestSite.freePort();
		String nowhere = "http://localhost:" + TestSite.freePort() + "/UCA.crl";
		File work = site.work("nowhere", "A", "B", port, "CdpUrl=" + nowhere + "\n");
		TestSite.start(work);
		assertTrue(TestSite.waitFor(work, "下載 : " + nowhere + " 失敗"));
		assertTrue(TestSite.control(port, "STATUS").startsWith("PROPERTY=true"));
	}
}
