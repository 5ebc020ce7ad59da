package com.nokia.sai.stream.access.inputer.entity;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A file found on an FTP directory, with the directory's id and city. Entities of the same
 * directory path are equal, whatever the file, so they can key per-directory maps. updateTime is
 * the time the entity was made.
 */
public class FtpFileEntity {

	private String id;
	private String path;
	private String city;
	private FTPFile file;
	private long updateTime;

	public FtpFileEntity(String id, String path, String city, FTPFile file) {
		this.id = id;
		this.path = path;
		this.city = city;
		this.file = file;
		this.updateTime = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getCity() {
		return city;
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
