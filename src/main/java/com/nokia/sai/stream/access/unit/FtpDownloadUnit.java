/*
 * Downloads the remote files named by a batch of entities into the local directory each entity
 * names, and can then delete them on the server. init loads the per-input FTP settings and a map
 * from server name to its list of connection groups. execute resolves each entity's input to a
 * server name and downloads once for every group in that server's list. With check files
 * configured, both the check file and its derived data file are fetched, and remote deletion
 * happens only when both succeed.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.FtpService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FtpDownloadUnit extends BatchUnit {

	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(FtpDownloadUnit.class);
	Map<String, FtpInputer> ftpInput;
	Map<String, List<FtpGroup>> ftpListMap;
	
    @Override
    public void init() throws AppException {
		logger.info("FtpDownloadUnit init!");

		// A config load failure is only logged and leaves the maps null. execute then fails on
		// each entity, and the per-entity catch logs it.
		try {
			ftpInput = FtpInputerParser.getConfig();
			ftpListMap = FtpConfigParser.convert(FtpConfigParser.getConfig());
		} catch (Exception e) {
			logger.error("FtpDownloadUnit init error,", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("FtpDownloadUnit prepare!");
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// This flag is shared across all entities and groups. It holds only the last download
		// result and is not returned.
		boolean dataFlag = false;
		try {
			if (datas != null) {
				for (Object obj : datas) {
					try {
					AccessFtpFileEntity ftpEntity = (AccessFtpFileEntity) obj;
					String ftpInputName = ftpEntity.getFtpServiceName();
					String fileName = ftpEntity.getFtpFileName();
					String ftpServer = ftpInput.get(ftpInputName).getFtpService();
					String dataRemotePath = ftpEntity.getFtpDir() + '/' +fileName;
					String localPath = ftpEntity.getLocalDir();
					// An entity whose server name is not in the map is skipped without a log line.
					if (ftpListMap.containsKey(ftpServer)) {
						List<FtpGroup> list = ftpListMap.get(ftpServer);
						for (int i = 0; i < list.size(); i++) {
							// A new FtpService is built for each group of each entity.
							FtpService service = new FtpService(list.get(i));
							if (ftpInput.get(ftpInputName).isUseCheckFile()) {
								// use checkfile
								String checkRemotePath = ftpEntity.getFtpDir() + '/' + ftpEntity.getFtpFileName();
								// The data file name is the check file name with its last
								// extension replaced by the configured suffix. For example,
								// "a.chk" with ".dat" gives "a.dat". A name without a dot throws
								// and skips this entity.
								String tmpDataString = fileName.substring(0, fileName.lastIndexOf("."))
										+ ftpInput.get(ftpInputName).getDataFileSuffix();
								// The check file is the entity's own file name, so its remote path
								// equals dataRemotePath.
								boolean checkFlag = service.download(checkRemotePath, localPath, fileName);
								// The data download is attempted even when the check download
								// failed.
								dataFlag = service.download(ftpEntity.getFtpDir() + '/' + tmpDataString, localPath, tmpDataString);
								if (dataFlag && checkFlag) {									
									logger.info("download success dataFile:"+ tmpDataString +" ,checkFile:" + fileName);
									// Remote deletion happens only when the input allows it, check
									// file first and then data file.
									if (ftpInput.get(ftpInputName).isAllowDelete()) {
										service.deleteRemoteFile(ftpEntity.getFtpDir(), fileName);
										service.deleteRemoteFile(ftpEntity.getFtpDir(), tmpDataString);
									}
								} else {
									logger.error("download error dataFile:"+ tmpDataString +" ,checkFile:" + fileName);
								}
							} else {
								// not use checkfile
								dataFlag = service.download(dataRemotePath, localPath, fileName);
								// Without check files there is a single download, and the remote
								// file is deleted on success if allowed.
								if (dataFlag) {
									logger.info("download success file:"+ fileName);
									if (ftpInput.get(ftpInputName).isAllowDelete()) {
										service.deleteRemoteFile(ftpEntity.getFtpDir(), fileName);
									}
								} else {
									logger.error("download error file:"+ fileName);
								}
							}
						}
					}
					} catch (Exception e) {
						// A failure for one entity, such as a bad cast or missing input config, is
						// logged, and the loop goes on with the next entity.
						logger.error("Ftp download error,", e);
					}
				}
			}
		} catch (Exception e) {
			// Errors outside a single entity are logged here.
			logger.error("Ftp download error,", e);
		}

		// Always returns null; the results exist only as local files and log lines.
		return null;
	}

}
