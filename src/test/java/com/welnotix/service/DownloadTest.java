/*
 * End-to-end tests of the download threads against a service started on a fixture site, which
 * serves files from its www folder and whose CA is driven by a shell stub and openssl. They check
 * three things: a new chain and CRL are stored and backed up, foreign chains and a damaged CRL are
 * refused, and after a failed download the service still answers console commands.
 */
package com.welnotix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
		// One site with three partners is shared by the first and third tests; the second test
		// builds its own site.
		site = new TestSite(tmp.getRoot(), "A", "B", "C");
	}

	@Test
	public void downloadsTheCrlAndAChainWithANewCa() throws Exception {
		TestSite.run("bash", "stubs/ca.sh", site.dir.getPath(), "-revoke", "B");
		TestSite.run("bash", "stubs/ca.sh", site.dir.getPath(), "-uca", "UCA2");
		File served = new File(site.dir, "www/UCA.p7b");
		TestSite.run("openssl", "crl2pkcs7", "-nocrl", "-certfile", site.dir + "/ca/UCA2.pem", "-certfile",
				site.dir + "/ca/C.pem", "-outform", "DER", "-out", served.getPath());
		// The URL's last segment, UCA.p7b, is the name DownloadCertChainService stores the chain
		// under, which is why UCA/UCA.p7b is compared below.
		File work = site.work("A", "A", "B", TestSite.freePort(), "ExecMode0Url=" + site.url("UCA.p7b") + "\n");
		TestSite.start(work);

		assertTrue(TestSite.waitFor(work, "儲存由 CA 下載之憑證鏈檔"));
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(site.dir, "UCA/UCA.p7b").toPath()));
		// One backup of the replaced chain is expected in UCA/BAK, along with one partner file for
		// C, whose certificate came in the new chain.
		assertEquals(1, new File(site.dir, "UCA/BAK").list().length);
		assertEquals(1, new File(site.dir, "Partner").list((folder, name) -> name.startsWith("C_")).length);

		assertTrue(TestSite.waitFor(work, ".CRL, 已經備份成功"));
		assertArrayEquals(Files.readAllBytes(new File(site.dir, "www/UCA.crl").toPath()),
				Files.readAllBytes(new File(site.dir, "CRL").listFiles((folder, name) -> name.endsWith(".CRL"))[0].toPath()));
	}

	@Test
	public void refusesChainsAndCrlsItCannotVerify() throws Exception {
		TestSite site = new TestSite(tmp.newFolder(), "A", "B");
		File other = new File(site.dir, "other");
		TestSite.run("bash", "stubs/ca.sh", other.getPath(), "X");
		TestSite.run("openssl", "crl2pkcs7", "-nocrl", "-certfile", other + "/ca/root.pem", "-outform", "DER", "-out",
				site.dir + "/www/Root.p7b");
		TestSite.run("openssl", "crl2pkcs7", "-nocrl", "-certfile", other + "/ca/uca.pem", "-certfile", other + "/ca/X.pem",
				"-outform", "DER", "-out", site.dir + "/www/Foreign.p7b");
		byte[] damaged = Files.readAllBytes(new File(site.dir, "www/UCA.crl").toPath());
		// The last byte lies in the CRL signature, so flipping one bit there keeps the CRL
		// parseable but makes its signature check fail.
		damaged[damaged.length - 1] ^= 1;
		Files.write(new File(site.dir, "www/damaged.crl").toPath(), damaged);
		File work = site.work("refuses", "A", "B", TestSite.freePort(), "CdpUrl=" + site.url("damaged.crl")
				+ "\nExecMode0Url=" + site.url("Root.p7b") + "\nExecMode1Url=" + site.url("Foreign.p7b") + "\n");
		TestSite.start(work);

		assertTrue(TestSite.waitFor(work, "ROOT 憑證不在已載入的信任清單內, 憑證鏈不予載入"));
		assertTrue(TestSite.waitFor(work, "沒有相對應的 ROOT 憑證, 已經從清單移除"));
		assertTrue(TestSite.waitFor(work, "憑證廢止清單(CRL)驗章失敗或找不到發行者憑證"));
		assertTrue(TestSite.waitFor(work, "驗章失敗、已經過期、已廢止或金鑰用途不正確, 不予載入"));
		assertFalse(new File(site.dir, "UCA/Root.p7b").exists());
		assertFalse(new File(site.dir, "UCA/Foreign.p7b").exists());
		assertEquals(0, new File(site.dir, "Partner").list((folder, name) -> name.startsWith("X_")).length);
		for (File crl : new File(site.dir, "CRL").listFiles(File::isFile)) {
			assertFalse(Arrays.equals(damaged, Files.readAllBytes(crl.toPath())));
		}
	}

	@Test
	public void failedDownloadIsLoggedAndTheServiceGoesOn() throws Exception {
		int port = TestSite.freePort();
		// A second free port with no listener, so the connection is refused and download() logs
		// its failure message.
		String nowhere = "http://localhost:" + TestSite.freePort() + "/UCA.crl";
		File work = site.work("nowhere", "A", "B", port, "CdpUrl=" + nowhere + "\n");
		TestSite.start(work);
		assertTrue(TestSite.waitFor(work, "下載 : " + nowhere + " 失敗"));
		// The console still answers STATUS after the failure, showing that the download error did
		// not stop the service.
		assertTrue(TestSite.control(port, "STATUS").startsWith("PROPERTY=true"));
	}
}
