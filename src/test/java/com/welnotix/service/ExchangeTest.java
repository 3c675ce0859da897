/*
 * Exercises the signed and encrypted file exchange between two services started once on a shared
 * test CA. Member A's service signs and encrypts files dropped into its send folders, and most
 * tests then move that output into B's receive folders, where B decrypts and verifies it. All
 * tests share the running services, ports and working folders made in startMembers, so each test
 * uses its own file names. Results are judged by lines in each service's log and by which output
 * files appear.
 */
package com.welnotix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Member A sends to member B; B receives from A, and from D on a second line. */
public class ExchangeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestSite site;
	static File workA, workB;
	static int portB;

	@BeforeClass
	public static void startMembers() throws Exception {
		// The CA is made with cards A, B, C and D. No line in either ini names C as a partner, so
		// C serves as a foreign signer.
		site = new TestSite(tmp.getRoot(), "A", "B", "C", "D");
		int portA = TestSite.freePort();
		portB = TestSite.freePort();
		// A's extra send line targets the CN Nobody, which the CA was not made with;
		// noPartnerCertificateWritesNothing relies on that.
		workA = site.work("A", "A", "B", portA, "AddSend=" + tmp.getRoot() + "/A/send2/in," + tmp.getRoot()
				+ "/A/send2/out," + tmp.getRoot() + "/A/send2/bak,Nobody,JCIC\n");
		// B's second receive line accepts files from D, so D can be revoked without touching the A
		// line. ExecRecvCommand makes B log running ls on each decrypted output path, as the first
		// test checks.
		workB = site.work("B", "B", "A", portB, "AddRecv=" + tmp.getRoot() + "/B/recv2/in," + tmp.getRoot()
				+ "/B/recv2/out," + tmp.getRoot() + "/B/recv2/bak,D\nExecRecvCommand=ls\n");
		TestSite.start(workA);
		TestSite.start(workB);
		// The control port answers "1" to a good login, and both cards are logged in before any
		// test drops a file.
		assertEquals("1", site.login(portA, "A"));
		assertEquals("1", site.login(portB, "B"));
	}

	/** A's service signs and encrypts the file; its output, as B's input, comes out of B whole. */
	static byte[] sendFromA(String name, byte[] content) throws Exception {
		// The service writes send/out on its own schedule, so the log line of a finished signing
		// is awaited before the output is read.
		site.drop(content, new File(workA, "send/in"), name);
		assertTrue(TestSite.waitFor(workA, "檔案 : " + name + ", 完成簽章加密"));
		return Files.readAllBytes(new File(workA, "send/out/" + name).toPath());
	}

	/** Signed by the card's key and encrypted for B by openssl, as another member's program would. */
	static byte[] opensslFrom(String card) throws Exception {
		File out = new File(site.dir, card + ".cms");
		// The first openssl call signs openssl.cnf, used only as content, with the card's key and
		// no signed attributes. The second encrypts that DER message with 3DES for B's certificate
		// and overwrites CARD.cms on each call.
		TestSite.run("bash", "-c", "cd " + site.dir + "/ca && openssl cms -sign -noattr -nodetach -binary -outform DER"
				+ " -in openssl.cnf -signer " + card + ".pem -inkey " + card + ".key"
				+ " | openssl cms -encrypt -des3 -binary -outform DER -out " + out + " B.pem");
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void sentFileComesOutOfThePartner() throws Exception {
		byte[] content = new byte[70000];
		new java.util.Random(1).nextBytes(content);
		// Moving A's output whole into B's recv/in stands for the transfer between members.
		site.drop(sendFromA("data.bin", content), new File(workB, "recv/in"), "data.bin");
		File out = new File(workB, "recv/out/data.bin");
		assertTrue(TestSite.waitFor(workB, "檔案 : data.bin, 完成解密驗章"));
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		assertTrue(TestSite.waitFor(workB, "執行指令 : ls " + out));
		assertEquals(1, new File(workA, "send/bak").list().length);
	}

	@Test
	public void noPartnerCertificateWritesNothing() throws Exception {
		site.drop("x".getBytes(), new File(workA, "send2/in"), "x.txt");
		assertTrue(TestSite.waitFor(workA, "找不到收件方交易伙伴憑證 CN : Nobody, 檔案 : x.txt 無法加密"));
		assertFalse(new File(workA, "send2/out/x.txt").exists());
	}

	@Test
	public void refusesTamperedForeignAndRevokedFiles() throws Exception {
		byte[] good = sendFromA("good.txt", "good".getBytes());
		byte[] tampered = good.clone();
		// Flipping the lowest bit of the middle byte corrupts the message, so B must not produce
		// tampered.txt.
		tampered[tampered.length / 2] ^= 1;
		site.drop(tampered, new File(workB, "recv/in"), "tampered.txt");
		site.drop(opensslFrom("C"), new File(workB, "recv/in"), "foreign.txt");
		// last.txt is a good file dropped after the two bad ones. The test waits for its
		// completion line before checking that the earlier drops gave no output.
		site.drop(good, new File(workB, "recv/in"), "last.txt");
		assertTrue(TestSite.waitFor(workB, "檔案 : last.txt, 完成解密驗章"));
		assertFalse(new File(workB, "recv/out/tampered.txt").exists());
		assertFalse(new File(workB, "recv/out/foreign.txt").exists());
		// foreign.txt carries a valid signature by C but comes in on the line whose partner is A,
		// so the signer CN mismatch is logged.
		assertTrue(TestSite.log(workB).contains("foreign.txt 簽章者憑證 CN(C) 與 送件方憑證 CN(A) 不符"));

		// The CRL comes from the HTTP site named by CdpUrl. After ca.sh revokes D, RELOAD makes B
		// fetch and back up the new CRL before D's file arrives.
		TestSite.run("bash", "stubs/ca.sh", site.dir.getPath(), "-revoke", "D");
		assertEquals("true", TestSite.control(portB, "RELOAD"));
		assertTrue(TestSite.waitFor(workB, ".CRL, 已經備份成功"));
		// D is the configured partner of recv2, so the file can only be refused for revocation.
		site.drop(opensslFrom("D"), new File(workB, "recv2/in"), "revoked.txt");
		assertTrue(TestSite.waitFor(workB, "CRL 驗證失敗, 憑證已廢止"));
		assertFalse(new File(workB, "recv2/out/revoked.txt").exists());
	}
}
