/*
 * Wraps one Apache Commons Net FTPClient for the server described by an FtpEntity. connect must
 * succeed before cd, deepLoop or deepLoopAll, since the client field is null until then, and close
 * ends the session. deepLoop and deepLoopAll walk a directory tree recursively and keep files that
 * match the suffix and do not end in .tmp. They sort each directory's files by time and append
 * them to the caller's list. deepLoop also drops files older than their cached time and passes
 * listing errors up, while deepLoopAll logs them and skips that directory.
 */
package com.nokia.sai.stream.access.tools.ftp.util;

import com.nokia.sai.dimension.commons.interfaces.AppLogger;
import com.nokia.sai.dimension.commons.logger.AppLoggerFactory;
import com.nokia.sai.stream.access.tools.ftp.entity.FtpEntity;
import com.nokia.sai.stream.access.tools.ftp.entity.FtpFileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClientUtil {

	private static final AppLogger logger = AppLoggerFactory.getLogger(FtpClientUtil.class);

	private FTPClient ftpClient = null;
	private FtpEntity ftpEntity;

	/**
	 * Constructor with ftp bean.
	 * 
	 * @param ftpEntity
	 *            {@link FtpEntity}
	 */
	public FtpClientUtil(FtpEntity ftpEntity) {
		this.ftpEntity = ftpEntity;
	}

	/**
	 * Connect ftp.
	 * 
	 * @return true if connect success and false for others.
	 */
	public boolean connect() {
		// A connected client is reused; a disconnected one is closed before a new client is made.
		if (ftpClient != null) {
			if (ftpClient.isConnected()) {
				return true;
			} else {
				close();
			}
		}

		try {
			ftpClient = new FTPClient();
			ftpClient.connect(ftpEntity.getHost(), ftpEntity.getPort());
			ftpClient.login(ftpEntity.getUsername(), ftpEntity.getPasswd());
			// login's boolean result is not used; the code checked is the reply to the last
			// command sent, and only a 2xx reply counts as success.
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				close();
				logger.error("FtpClientUtil ftp connect fail... [host={},port={}]", ftpEntity.getHost(), ftpEntity.getPort());
				return false;
			}
			logger.info("FtpClientUtil ftp connect success... [host={},port={}]", ftpEntity.getHost(), ftpEntity.getPort());

			return true;
		} catch (Exception ex) {
			logger.error("FtpClientUtil ftp connect error... [host={},port={}]; error={}", ftpEntity.getHost(), ftpEntity.getPort(), ex.getStackTrace());
			close();
			return false;
		}
	}

	public boolean cd(String path) {
		try {
			// Returns false instead of throwing, also when no client exists yet and the call fails
			// with a NullPointerException.
			return ftpClient.changeWorkingDirectory(path);
		} catch (Exception e) {
			logger.error("FtpClientUtil change directory error ... host={}, port={}, path={}; ", ftpEntity.getHost(), ftpEntity.getPort(), path, e);
			return false;
		}
	}

	/**
	 * Deep loop the path, get the file list.
	 * 
	 * @param path
	 *            ftp path
	 * @param fileExtName
	 *            accepted file suffix, or null for all
	 * @param FTP_DIRS_TIMESTAMP_MAP 
	 * @param list
	 *            acquired file list
	 */
	public void deepLoop(final String path, final String fileExtName, final Map<FtpEntity, Map<FtpFileEntity, Long>> FTP_DIRS_TIMESTAMP_MAP, List<FtpFileEntity> list)
			throws Exception {
		FTPFile[] files = ftpClient.listFiles(path, new FTPFileFilter() {
			@Override
			public boolean accept(FTPFile file) {
				// Directories always pass so the recursion can descend; the suffix test is
				// case-sensitive, while the .tmp test ignores case.
				if (file.isDirectory()) {
					return true;
				} else {
					if ((fileExtName != null && !file.getName().endsWith(fileExtName))) {
						return false;
					}
					if (file.getName().toLowerCase().endsWith(".tmp")) {
						return false;
					}
					// A server or key with no cached time accepts the file. Otherwise the file
					// passes when its time is at or after the cached one, so files at exactly that
					// time come back and scan filters them by name.
					Map<FtpFileEntity, Long> dirsTimeStamp = FTP_DIRS_TIMESTAMP_MAP.get(ftpEntity);
					if(dirsTimeStamp == null) {
						return true;
					}
					Long timeStamp = dirsTimeStamp.get(new FtpFileEntity(path, file));
					if(timeStamp == null) {
						return true;
					}
					return file.getTimestamp().getTimeInMillis() >= timeStamp;
				}
			}
		});
		List<FtpFileEntity> tmpList = new ArrayList<FtpFileEntity>();
		for (FTPFile file : files) {
			if (file.isDirectory()) {
				// Skipping names that start with a dot excludes the . and .. entries, if the
				// server lists them, as well as hidden directories.
				if (!file.getName().startsWith(".")) {
					deepLoop(path + "/" + file.getName(), fileExtName, FTP_DIRS_TIMESTAMP_MAP, list);
				}
			} else if (file.isFile()) {
				tmpList.add(new FtpFileEntity(path, file));
			}
		}
		sortList(tmpList);
		// This directory's files are added after those of its subdirectories, sorted ascending, so
		// the last file of each directory is its newest.
		list.addAll(tmpList);
	}
	
	public void deepLoopAll(final String path, final String fileExtName, List<FtpFileEntity> list) {
		FTPFile[] files = null;
		try {
			files = ftpClient.listFiles(path, new FTPFileFilter() {
				@Override
				public boolean accept(FTPFile file) {
					if (file.isDirectory()) {
						return true;
					} else {
						if (fileExtName != null && !file.getName().endsWith(fileExtName)) {
							return false;
						}
						if (file.getName().toLowerCase().endsWith(".tmp")) {
							return false;
						}
						return true;
					}
				}
			});
		}catch (Exception e) {
			logger.error("FtpClientUtil deepLoopAll listFiles error... [host={},port={},path={}]", ftpEntity.getHost(), ftpEntity.getPort(), path, e);
		}
		// After a listing error or an empty directory, nothing is added to the list.
		if(files == null || files.length <= 0) {
			return;
		}
		List<FtpFileEntity> tmpList = new ArrayList<FtpFileEntity>();
		for (FTPFile file : files) {
			if (file.isDirectory()) {
				if (!file.getName().startsWith(".")) {
					deepLoopAll(path + "/" + file.getName(), fileExtName, list);
				}
			} else if (file.isFile()) {
				tmpList.add(new FtpFileEntity(path, file));
			}
		}
		sortList(tmpList);
		list.addAll(tmpList);
	}

	/**
	 * Sorts ascending by timestamp; Collections.sort is stable, so files with equal times keep
	 * their listing order.
	 */
	private void sortList(List list) {
		Collections.sort(list, new Comparator<FtpFileEntity>() {
			@Override
			public int compare(FtpFileEntity o1, FtpFileEntity o2) {
				return Long.compare(o1.getFile().getTimestamp().getTimeInMillis(), o2.getFile().getTimestamp().getTimeInMillis());
			}
		});
	}

	/**
	 * Close ftp connection.
	 */
	public void close() {
		// The client field is not reset, so a later connect finds it disconnected and replaces it;
		// the success message is logged even when there was nothing to disconnect.
		try {
			if (ftpClient != null && ftpClient.isConnected()) {
				ftpClient.disconnect();
			}
			logger.info("FtpClientUtil ftp disconnect success... [host={},port={}]", ftpEntity.getHost(), ftpEntity.getPort());
		} catch (Exception e) {
			logger.error("FtpClientUtil ftp connect close error, ", e);
		}
	}
}
