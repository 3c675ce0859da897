/*
 * Immutable settings for one transfer route: the folder scanned for input, the folders for results
 * and backups, and the partner certificate CN that tasks match against.
 */
package com.welnotix.service;

public class SecuritySet {

	String inputDir = "";
	String outputDir = "";
	String backupDir = "";
	String certCN = "";
	String node = "";

	public SecuritySet(String inputDir, String outputDir, String backupDir, String certCN, String node) {
		this.inputDir = inputDir;
		this.outputDir = outputDir;
		this.backupDir = backupDir;
		this.certCN = certCN;
		this.node = node;
	}

	public String getInputDir() {
		return inputDir;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public String getCertCN() {
		return certCN;
	}
}
