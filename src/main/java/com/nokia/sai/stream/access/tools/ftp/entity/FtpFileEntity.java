package com.nokia.sai.stream.access.tools.ftp.entity;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A file listed in an FTP directory. Entities of the same directory path are equal, whatever the
 * file, so they can key per-directory caches. updateTime is the time the entity was made.
 */
public class FtpFileEntity {

	private String path;
	private FTPFile file;
	private long updateTime;

	public FtpFileEntity(String path, FTPFile file) {
		this.path = path;
		this.file = file;
		this.updateTime = System.currentTimeMillis();
	}

	public String getPath() {
		return path;
	}

	public FTPFile getFile() {
		return file;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	@Override
	public int hashCode() {
		return (path == null) ? 0 : path.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FtpFileEntity other = (FtpFileEntity) obj;
		if (path == null) {
			return other.path == null;
		}
		return path.equals(other.path);
	}
}
