/*
 * Drives a started service through its line-based control port. It covers login with the wrong
 * card and a wrong PIN, an unknown command, pausing and resuming folder processing, RELOAD of an
 * edited ini, and EXIT of a separate JVM. Each test gets its own working folder and port on the
 * shared CA, so services started by earlier tests keep running alongside.
 */
package com.welnotix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestSite site;

	@BeforeClass
	public static void makeCa() throws Exception {
		site = new TestSite(tmp.getRoot(), "A", "B");
	}

	@Test
	public void loginRightAndWrongThenPauseAndContinue() throws Exception {
		int port = TestSite.freePort();
		File work = site.work("A", "A", "B", port, "");
		TestSite.start(work);
		// Card B does not match CardCertCN A, so the login reply starts with "-2".
		assertTrue(site.login(port, "B").startsWith("-2"));
		// The card.file property picks the PKCS#12 file that the card library reads at login; here
		// it is card A for the raw LOGIN commands below.
		System.setProperty("card.file", site.dir + "/A.p12");
		// All four commands go over one connection and give one reply each. A wrong PIN gives a
		// "-1 " reply naming the PIN, and the unknown command is echoed after "ERROR". The right
		// PIN gives "1", and STATUS then shows CARD=true.
		String[] replies = TestSite.control(port, "LOGIN 0000 0000", "HELLO", "LOGIN 12345678 0000", "STATUS").split("\n");
		assertTrue(replies[0], replies[0].startsWith("-1 ") && replies[0].contains("PIN"));
		assertEquals("ERROR HELLO", replies[1]);
		assertEquals("1", replies[2]);
		assertTrue(replies[3].contains("CARD=true"));

		assertEquals("OK", TestSite.control(port, "PAUSE"));
		site.drop("paused".getBytes(), new File(work, "send/in"), "paused.txt");
		// While paused for 2.5 seconds the file must stay in send/in, which shows it was not
		// picked up.
		Thread.sleep(2500);
		assertTrue(new File(work, "send/in/paused.txt").exists());
		assertEquals("OK", TestSite.control(port, "CONTINUE"));
		assertTrue(TestSite.waitFor(work, "檔案 : paused.txt, 完成簽章加密"));
	}

	@Test
	public void reloadReadsTheEditedIni() throws Exception {
		int port = TestSite.freePort();
		File work = site.work("reload", "A", "B", port, "");
		TestSite.start(work);
		// Keys with a leading ";" are still read, as ";ServicePort" in TestSite.work shows. The
		// appended EnableZip value must appear in the log once RELOAD answers true.
		Files.write(new File(work, "JCICSecurityV2.ini").toPath(), ";EnableZip=TRUE\n".getBytes(), StandardOpenOption.APPEND);
		assertEquals("true", TestSite.control(port, "RELOAD"));
		assertTrue(TestSite.log(work).contains("EnableZip =  true"));
	}

	@Test
	public void exitEndsTheProcess() throws Exception {
		int port = TestSite.freePort();
		File work = site.work("exit", "A", "B", port, "");
		// The service's main runs in its own JVM from target/classes and target/lib, so EXIT can
		// end that process without ending the test JVM.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes" + File.pathSeparator + "target/lib/*", JCICSecurityService2.class.getName(),
				"-Dservice.iniPath=" + work).inheritIO().start();
		try {
			assertEquals("OK", TestSite.control(port, "EXIT"));
			// The process must end within 60 seconds with code 0, and the log's last line must
			// report the service stopping.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
			assertTrue(TestSite.log(work).trim().endsWith("停止服務"));
		} finally {
			// A failed assertion cannot leave the child JVM running; once the process has exited
			// this call has nothing to end.
			process.destroyForcibly();
		}
	}
}
