package com.welnotix.service;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpServer;

/** A CA made by stubs/ca.sh in a folder, its download site over HTTP, and services run on it. */
public class TestSite {

	final File dir;
	final HttpServer www;

	TestSite(File dir, String... cards) throws Exception {
		this.dir = dir;
		String[] cmd = new String[cards.length + 3];
		cmd[0] = "bash";
		cmd[1] = "stubs/ca.sh";
		cmd[2] = dir.getPath();
		System.arraycopy(cards, 0, cmd, 3, cards.length);
		run(cmd);
		www = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		www.createContext("/", exchange -> {
			File file = new File(dir, "www" + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		www.start();
	}

	String url(String name) {
		return "http://localhost:" + www.getAddress().getPort() + "/" + name;
	}

	static void run(String... cmd) throws Exception {
		assertEquals(String.join(" ", cmd), 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes NAME's working folder and its ini: card CN, the partner it sends to and receives from, extra ini lines. */
	File work(String name, String cardCN, String partnerCN, int port, String extra) throws Exception {
		File work = new File(dir, name);
		new File(work, "send/in").mkdirs();
		new File(work, "recv/in").mkdirs();
		String ini = "LogFilePath=" + work + "/LOG\n" + "AddSend=" + work + "/send/in," + work + "/send/out," + work
				+ "/send/bak," + partnerCN + ",JCIC\n" + "AddRecv=" + work + "/recv/in," + work + "/recv/out," + work
				+ "/recv/bak," + partnerCN + "\n" + "CRLFolder=" + dir + "/CRL\n" + "CdpUrl=" + url("UCA.crl") + "\n"
				+ "CRLDownloadSchedual=08:00\n" + "PartnerFolder=" + dir + "/Partner\n" + "UCAFolder=" + dir + "/UCA\n"
				+ "RARule=//RA01//\n" + "SleepTime=1\n" + "CardCertCN=" + cardCN + "\n" + ";ServicePort=" + port + "\n"
				+ extra;
		Files.write(new File(work, "JCICSecurityV2.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
		return work;
	}

	static JCICSecurityService2 start(File work) {
		JCICSecurityService2 service = new JCICSecurityService2(new String[] { "-Dservice.iniPath=" + work });
		service.start();
		return service;
	}

	/** Logs the card in through the control port. */
	String login(int port, String card) throws Exception {
		System.setProperty("card.file", new File(dir, card + ".p12").getPath());
		return control(port, "LOGIN 12345678 00000000");
	}

	/** Sends the lines on one connection to the control port; the replies, one a line. */
	static String control(int port, String... lines) throws Exception {
		try (Socket socket = connect(port)) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder replies = new StringBuilder();
			for (String line : lines) {
				out.write(line + "\n");
				out.flush();
				replies.append(replies.length() > 0 ? "\n" : "").append(in.readLine());
			}
			return replies.toString();
		}
	}

	/** The control port opens once the service has started: tries for 10 seconds. */
	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Puts the bytes into the folder whole, as a file another program finished writing. */
	void drop(byte[] bytes, File folder, String name) throws Exception {
		File temp = File.createTempFile("drop", null, dir);
		Files.write(temp.toPath(), bytes);
		folder.mkdirs();
		Files.move(temp.toPath(), new File(folder, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	static String log(File work) throws Exception {
		File log = new File(work, "LOG/JCICSecurity.Service.LOG");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits up to 30 seconds for the text in the log. */
	static boolean waitFor(File work, String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (log(work).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
