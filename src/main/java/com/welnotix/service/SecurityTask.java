/*
 * Base for the send and receive workers. The constructor claims the input file by moving it into
 * the backup folder. A subclass's run() reads that backup, writes its result to the output folder
 * and may start an external command on it. finished becomes true when run() ends, whether it
 * succeeds or fails.
 */
package com.welnotix.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

// TaskSend 與 TaskRecv 共用: 建構時取得檔案, 檔案讀寫, 執行指令
public abstract class SecurityTask implements Runnable {

	JCICSecurityServiceIntf service = null;
	Logger logger = null;
	SecuritySet set = null;
	String fileName = null;
	File bakFile = null;
	int threadIndex = 0;
	boolean finished = false;

	public SecurityTask(JCICSecurityServiceIntf service, SecuritySet set, String fileName) throws IOException {
		this.service = service;
		this.logger = service.getLogger();
		this.set = set;
		this.fileName = fileName;
		this.bakFile = claimFile(set, fileName);
	}

	// 檔案由 InDir 移至 BakDir, 成為 <檔名>.<yyyyMMddHHmmss>, 之後的掃描不會重覆處理
	static File claimFile(SecuritySet set, String fileName) throws IOException {
		File bakFolder = new File(set.getBackupDir());
		bakFolder.mkdirs();
		File bakFile = new File(bakFolder, fileName + "." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		// If the move throws, for instance because a file with the same name and second already
		// sits in the backup folder, the constructor fails and no task exists for the file.
		Files.move(new File(set.getInputDir(), fileName).toPath(), bakFile.toPath());
		return bakFile;
	}

	void copy(InputStream in, OutputStream out) throws IOException {
		// A configured size of zero or less falls back to 8192 bytes.
		int bufferSize = service.getFileBufferSize() > 0 ? service.getFileBufferSize() : 8192;
		byte[] buffer = new byte[bufferSize];
		try {
			int count = 0;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	byte[] readFile(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(new FileInputStream(file), bytes);
		return bytes.toByteArray();
	}

	void writeFile(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		copy(new ByteArrayInputStream(bytes), new FileOutputStream(file));
	}

	// 執行指令, 最後一個參數為輸出檔路徑
	void execCommand(String func, String command, File outFile) {
		if (command == null || command.length() == 0) {
			return;
		}
		try {
			// Words are split on whitespace with no quoting, so a path containing spaces breaks
			// into several arguments.
			Vector args = new Vector(Arrays.asList(command.trim().split("\\s+")));
			args.add(outFile.getPath());
			// Waits for the command to end; the exit code is only logged and never fails the task.
			int exitCode = new ProcessBuilder(args).inheritIO().start().waitFor();
			logger.info(func + "執行指令 : " + command + " " + outFile.getPath() + ", 結束代碼 : " + exitCode);
		} catch (Exception e) {
			logger.error(func + "執行指令 : " + command + ", 出現 Exception", e);
		}
	}

	public void setThreadIndex(int threadIndex) {
		this.threadIndex = threadIndex;
	}

	public boolean isFinished() {
		return finished;
	}
}
