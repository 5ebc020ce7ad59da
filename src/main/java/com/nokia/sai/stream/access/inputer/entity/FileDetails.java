/*
 * An immutable value for one remote file, fixed by its constructor with no setters. Size and
 * modify time take no part in equals or hashCode, so two entries for the same file that differ
 * only in those values count as equal and collapse into one key of a hash set or map.
 */
package com.nokia.sai.stream.access.inputer.entity;

/**
 * A file recorded in Redis for an FTP host and directory: its name, size and modify time.
 */
public class FileDetails {

	private String host;
	private int port;
	private String path;
	private String fileName;
	private long fileSize;
	private long modifyTime;

	public FileDetails(String host, int port, String path, String fileName, long fileSize, long modifyTime) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.modifyTime = modifyTime;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	/**
	 * Host, port, directory and file name identify the file.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null string field adds 0, which matches eq treating two nulls as equal, so equal
		// objects get equal hashes.
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + port;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass is used rather than instanceof, so a subclass instance never equals a
		// FileDetails and equals stays symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		FileDetails other = (FileDetails) obj;
		return port == other.port && eq(host, other.host) && eq(path, other.path) && eq(fileName, other.fileName);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
