/*
 * Text console on a TCP port that serves one client at a time. onCommand answers each line the
 * client sends with one line, and when the client disconnects the loop goes back to accept. EXIT
 * is answered first, and the service exit is then started on a separate thread.
 * stopAndWaitForService unblocks this thread by closing both sockets.
 */
package com.welnotix.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketService extends Thread {

	static final String className = SocketService.class.getSimpleName();
	JCICSecurityServiceIntf service = null;
	Logger logger = null;
	int port = 12345;
	ServerSocket serverSocket = null;
	Socket clientSocket = null;
	boolean onService = true;

	public SocketService(JCICSecurityServiceIntf service, int port) {
		this.service = service;
		this.logger = service.getLogger();
		this.port = port;
	}

	@Override
	public void run() {
		String func = className + " - run() ";
		try {
			serverSocket = new ServerSocket(port);
			logger.info(func + "控制台連線埠 : " + port + ", 開始監聽");
		} catch (Exception e) {
			// Without the listening socket the thread ends here and no console is available.
			logger.error(func + "控制台連線埠 : " + port + ", 無法監聽, 控制台無法連線", e);
			return;
		}
		while (onService) {
			try {
				clientSocket = serverSocket.accept();
				logger.info(func + "控制台已連線 : " + clientSocket.getRemoteSocketAddress());
				BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
				Writer writer = new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8");
				String line = null;
				while (onService && (line = reader.readLine()) != null) {
					// The reply is flushed before EXIT is acted on, so the client receives "OK"
					// first.
					writer.write(onCommand(line) + "\n");
					writer.flush();
					if (line.trim().equals("EXIT")) {
						new Thread() {
							@Override
							public void run() {
								JCICSecurityService2.exit();
							}
						}.start();
					}
				}
			} catch (Exception e) {
				if (onService) {
					logger.warn(func + "控制台連線中斷 : " + e.getMessage());
				}
			} finally {
				try {
					// clientSocket may be null, or still the previous connection, when accept
					// failed; the exception from closing it is ignored.
					clientSocket.close();
				} catch (Exception e) {
				}
			}
		}
		logger.info(func + "控制台連線埠 : " + port + ", 停止監聽");
	}

	protected String onCommand(String line) {
		String func = className + " - onCommand() ";
		// A blank line splits into one empty word, so words[0] exists and the line falls through
		// to ERROR.
		String[] words = line.trim().split("\\s+");
		logger.debug(func + "控制台指令 : " + words[0]);
		// Commands are case-sensitive and need the exact word count: "STATUS now" is answered with
		// "ERROR STATUS now".
		if (words.length == 3 && words[0].equals("LOGIN")) {
			int ret = service.onLoadIcCard(words[1], words[2]);
			return ret == 1 ? "1" : ret + " " + service.getIcCardErrorMsg();
		} else if (words.length == 1 && words[0].equals("STATUS")) {
			// Example reply: PROPERTY=true CARD=false LOG= followed by the log path.
			return "PROPERTY=" + service.onQueryPropertyLoaded() + " CARD=" + service.onQueryIcCardReady() + " LOG="
					+ service.getLogFilePath();
		} else if (words.length == 1 && words[0].equals("RELOAD")) {
			return String.valueOf(service.onReloadProperty());
		} else if (words.length == 1 && words[0].equals("PAUSE")) {
			JCICSecurityService2.pause();
			return "OK";
		} else if (words.length == 1 && words[0].equals("CONTINUE")) {
			JCICSecurityService2.cont();
			return "OK";
		} else if (words.length == 1 && words[0].equals("EXIT")) {
			// 回覆後, 由 run() 另起執行緒停止服務
			return "OK";
		}
		return "ERROR " + line;
	}

	public void stopAndWaitForService() {
		String func = className + " - stopAndWaitForService() ";
		onService = false;
		try {
			// Closing the server socket makes a blocked accept throw, and closing the client makes
			// a blocked readLine throw; onService is cleared first so those exceptions are not
			// logged as warnings.
			serverSocket.close();
		} catch (Exception e) {
		}
		try {
			clientSocket.close();
		} catch (Exception e) {
		}
		try {
			join(10000);
		} catch (Exception e) {
			logger.error(func + "發生Exception", e);
		}
	}
}
