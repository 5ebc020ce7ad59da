package com.nokia.sai.stream.core.support.ftp;

import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * 描述： sftp 服务 <br/>
 * The SFTP counterpart of FtpService, over one jsch session and sftp channel. Paths given to
 * renameFile and delFile are relative to the directory set by changeDir.
 */
public class SftpService extends TpService {
    private static final long serialVersionUID = 1L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(SftpService.class);

    /**
     * At most one session and channel; null means none. No method synchronizes, so an instance
     * serves one thread at a time.
     */
    private transient Session session = null;
    private transient ChannelSftp channel = null;

    /**
     * 构造函数
     *
     * @param ftpGroup
     */
    public SftpService(FtpGroup ftpGroup) {
        super(ftpGroup);
    }

    /*
     * 描述：连接Sftp. The group's timeout is in seconds, as for FtpService; its charset, when set,
     * is used for file names.
     */
    @Override
    public boolean connect() {
        try {
            if (getFtpGroup().getTimeOut() > 0) {
                setTimeOut(getFtpGroup().getTimeOut() * 1000);
            }
            if (getFtpGroup().getCharset() != null && !"".equals(getFtpGroup().getCharset().trim())) {
                setCharset(getFtpGroup().getCharset());
            }
            JSch jsch = new JSch();
            // A server's host key must stand in config/commons/known_hosts (e.g. from ssh-keyscan
            // -p <port> <host>); an unknown or changed key refuses the connection.
            jsch.setKnownHosts(Constants.CONFIG_PATH + "commons/known_hosts");
            session = jsch.getSession(getFtpGroup().getUser(), getFtpGroup().getHost(), getFtpGroup().getPort());
            session.setPassword(getFtpGroup().getPassword());
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            session.setTimeout(getTimeOut());
            session.connect(getTimeOut());
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(getTimeOut());
            channel.setFilenameEncoding(getCharset());
            logger.info("sftp {} connect success....", getFtpGroup().getHost() + ":" + getFtpGroup().getPort());
            return true;
        } catch (Exception e) {
            logger.error("sftp connet error,sftp:{},error:{}", getFtpGroup().getHost() + ":"
                    + getFtpGroup().getPort(), e.getMessage());
            disconnect();
            return false;
        }
    }

    /*
     * 描述：断开连接
     */
    @Override
    public void disconnect() {
        try {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
                logger.info("disconnect sftp success,sftp:{}", getFtpGroup().getHost() + ":"
                        + getFtpGroup().getPort());
            }
        } catch (Exception e) {
            logger.error("disconnect sftp error,sftp:{},error:{}", getFtpGroup().getHost() + ":"
                    + getFtpGroup().getPort(), e.getMessage());
        } finally {
            channel = null;
            session = null;
        }
    }

    /**
     * An sftp read is over once its stream is closed; unlike FTP no command has to be completed,
     * so there is nothing to release.
     */
    @Override
    public void release() {
    }

    private boolean isConnected() {
        return session != null && session.isConnected() && channel != null && channel.isConnected();
    }

    /*
     * 在调用sftp远程访问时，检查是否已经连接到SFTP，若没有则连接sftp服务器
     */
    public boolean checkSftp() {
        if (isConnected()) {
            return true;
        }
        disconnect();
        return connect();
    }

    /*
     * 检查连接, 最多连接retryNum次. As in FtpService, a live session is dropped and reopened, and
     * each failed try waits 5 seconds.
     */
    public boolean checkFtp4retryNum(int retryNum) {
        for (int i = 1; i <= retryNum; i++) {
            try {
                if (!isConnected()) {
                    this.connect();
                    if (isConnected()) {
                        return true;
                    }
                } else {
                    this.disconnect();
                    if (this.connect()) {
                        return true;
                    }
                }
            } catch (Exception e1) {
                logger.error("sftp connect error.", e1);
            }
            logger.info("sftp:{} 重连,第 {} 次,最大重连次数{}", getFtpGroup().getHost(), i, retryNum);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * 检查连接, 断开时最多重连5次, waiting 30, 60, 90, 120 and 150 seconds after the failed tries,
     * as FtpService does.
     */
    public boolean checkFtp4persistent() {
        for (int i = 1; i <= 5; i++) {
            try {
                if (!isConnected()) {
                    logger.info("Start reconnect sftp:{}", getFtpGroup().getHost() + ":" + getFtpGroup().getPort());
                    long nowTime = System.currentTimeMillis();
                    this.disconnect();
                    this.connect();
                    if (isConnected()) {
                        logger.info("End reconnect sftp:{},costTime:{}", getFtpGroup().getHost() + ":"
                                + getFtpGroup().getPort(), System.currentTimeMillis() - nowTime);
                        return true;
                    }
                } else {
                    return true;
                }
            } catch (Exception e1) {
                logger.error("sftp connect error.sftpIp:{},error:{}", getFtpGroup().getHost() + ":"
                        + getFtpGroup().getPort(), e1.getMessage());
            }
            logger.error("sftp:{} 连接,第 {} 次,最大重连次数{}", getFtpGroup().getHost() + ":"
                    + getFtpGroup().getPort(), i, 5);
            try {
                Thread.sleep(i * 30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 描述：切换目录
     *
     * @param path sftp上指定路径
     * @return 切换路径是否成功
     */
    public boolean changeDir(String path) {
        if (!checkSftp()) {
            return false;
        }
        try {
            channel.cd(path);
            return true;
        } catch (SftpException e) {
            logger.error("sftp changeDir error,path:{},error:{}", path, e.getMessage());
            return false;
        }
    }

    /**
     * 描述：创建目录, with every missing parent, e.g. "/a/b" makes "/a" and then "/a/b". The
     * session ends up in the created directory.
     *
     * @param path sftp上目录
     * @return 创建是否成功
     */
    public boolean makeDir(String path) {
        if (!checkSftp()) {
            return false;
        }
        try {
            if (path.startsWith("/")) {
                channel.cd("/");
            }
            for (String dir : StringUtil.split(path, "/")) {
                if (dir.length() == 0) {
                    continue;
                }
                try {
                    channel.cd(dir);
                } catch (SftpException e) {
                    channel.mkdir(dir);
                    channel.cd(dir);
                }
            }
            return true;
        } catch (SftpException e) {
            logger.error("sftp makeDir error,path:" + path, e);
            return false;
        }
    }

    /**
     * 描述：判断SFTP上是否存在该目录
     */
    public boolean isDirExist(String path) {
        if (!checkSftp()) {
            return false;
        }
        try {
            SftpATTRS attrs = channel.stat(path);
            return attrs.isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * 描述：是否存在文件. The name must match exactly, and a directory of that name does not
     * count.
     */
    public boolean existFile(String path, String fileName) {
        if (!checkSftp()) {
            return false;
        }
        try {
            for (LsEntry entry : list(path)) {
                if (!entry.getAttrs().isDir() && fileName.equals(entry.getFilename())) {
                    return true;
                }
            }
        } catch (SftpException e) {
            logger.error("sftp existFile error,path:" + path + ",fileName:" + fileName, e);
        }
        return false;
    }

    /**
     * 描述：列出目录下的文件和目录, including the "." and ".." entries the server sends.
     */
    @SuppressWarnings("unchecked")
    public Vector<LsEntry> list(String path) throws SftpException {
        return channel.ls(path);
    }

    /**
     * 描述：获取sftp服务器上指定位置的文件流. Null when the connection or the file cannot be
     * opened. The caller closes the stream.
     */
    public InputStream getInputStreamByName(String sftpPath, String fileName) {
        if (!checkSftp()) {
            logger.error("check Sftp connect error.");
            return null;
        }
        try {
            channel.cd(sftpPath);
            return channel.get(fileName);
        } catch (SftpException e) {
            logger.error("sftp get file error,path:" + sftpPath + ",fileName:" + fileName, e);
            return null;
        }
    }

    /**
     * 描述：重命名文件 (also moves it when to names another directory).
     */
    public boolean renameFile(String from, String to) {
        if (!checkSftp()) {
            return false;
        }
        try {
            channel.rename(from, to);
            return true;
        } catch (SftpException e) {
            logger.error("sftp rename error,from:" + from + ",to:" + to, e);
            return false;
        }
    }

    /**
     * 描述：删除文件
     */
    public boolean delFile(String fileName) {
        if (!checkSftp()) {
            return false;
        }
        try {
            channel.rm(fileName);
            return true;
        } catch (SftpException e) {
            logger.error("sftp delete file error,file:" + fileName, e);
            return false;
        }
    }

    /**
     * 描述：上传本地文件到SFTP指定目录下，以remoteFileName为文件名保存. Note the order: remote
     * directory first, local file second, the reverse of FtpService.uploadFile.
     */
    public boolean uploadFile(String remotePath, String localPath, String remoteFileName) {
        if (!checkSftp()) {
            logger.error("check sftp conn error!");
            return false;
        }
        try {
            channel.put(localPath, remotePath + "/" + remoteFileName);
            return true;
        } catch (SftpException e) {
            logger.error("sftp upload error! localPath:" + localPath + ",remotePath:" + remotePath + "/"
                    + remoteFileName, e);
            return false;
        }
    }

    /**
     * 描述：下载文件. The data is written to localFileName plus ".tmp" and renamed to
     * localFileName after a complete download. An SftpException from the server, such as "No such
     * file", is thrown after the temp file is removed; local I/O errors give false.
     */
    public boolean downloadAndRename(String remotePath, String localPath, String localFileName) throws SftpException {
        if (!checkSftp()) {
            return false;
        }
        File tempLocalFileObj = new File(localPath, localFileName + ".tmp");
        FileOutputStream fos = null;
        try {
            if (!tempLocalFileObj.exists()) {
                tempLocalFileObj.getParentFile().mkdirs();
                tempLocalFileObj.createNewFile();
            }
            fos = new FileOutputStream(tempLocalFileObj);
            channel.get(remotePath, fos);
        } catch (SftpException e) {
            closeQuietly(fos);
            fos = null;
            tempLocalFileObj.delete();
            throw e;
        } catch (IOException e) {
            logger.error("SFTP download error! remotePath:" + remotePath + ",localPath:" + localPath
                    + ",error:" + e.getMessage(), e);
            closeQuietly(fos);
            fos = null;
            tempLocalFileObj.delete();
            return false;
        } finally {
            closeQuietly(fos);
        }
        return tempLocalFileObj.renameTo(new File(localPath, localFileName));
    }

    private void closeQuietly(FileOutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                logger.error("close local file error", e);
            }
        }
    }
}
