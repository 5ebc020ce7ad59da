/*
 * Wraps one commons-net FTPClient session, built from the FtpGroup settings held by the parent
 * TpService, and offers directory, listing, upload, download, rename and delete operations on it.
 * The ftpClient field is the shared state: null means no session, connect always builds a fresh
 * client, and disconnect and several error paths set it back to null. Most server operations first
 * call checkFtp, which reconnects when the field is null or the socket is unusable, and many call
 * it again after an exception so the next call finds a session. Many operations change the
 * server's working directory as a side effect, so later relative names resolve against wherever
 * the last call left it. The stream-returning calls, getInputStreamByName and both upload methods,
 * leave a transfer open that release or completePendingCommand must finish before other commands.
 */
package com.nokia.sai.stream.core.support.ftp;

import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 描述： ftp 服务 <br/>
 */
public class FtpService extends TpService {
    private static final long serialVersionUID = 1L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(FtpService.class);
    /**
     * The one session every method works on; null means there is none. connect replaces it with a
     * new client, disconnect and some error paths clear it, and no method here synchronizes on it.
     */
    private FTPClient ftpClient = null;
    private static String localCharset = "UTF-8";
    private static String serverCharset = "ISO-8859-1"; // 设置服务器编码格式

    /**
     * 描述：
     * 
     * @return the ftpClient
     */
    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /**
     * 描述：
     * 
     * @param ftpClient
     *            the ftpClient to set
     */
    public void setFtpClient(FTPClient ftpClient) {
        // Replaces the shared session as given; checkFtp later rebuilds it if it is not connected.
        this.ftpClient = ftpClient;
    }

    /**
     * 构造函数
     * 
     * @param ftpGroup
     */
    public FtpService(FtpGroup ftpGroup) {
        super(ftpGroup);
    }

    /*
     * 描述：连接Ftp
     * 
     * @return
     */
    @Override
    public boolean connect() {
        try {
            // Each call starts from a new client and drops the reference to any earlier one, so an
            // old session has to be closed first, as checkFtp does through disconnect before
            // reconnecting.
            ftpClient = new FTPClient();
            // The group timeout is in seconds and becomes milliseconds here, e.g. 30 gives 30000;
            // zero or less keeps the inherited value from getTimeOut unchanged.
            if (getFtpGroup().getTimeOut() > 0) {
                setTimeOut(getFtpGroup().getTimeOut() * 1000);
            }
            ftpClient.setDefaultTimeout(getTimeOut());
            // A blank or missing group charset keeps the inherited one. The control encoding has
            // to be set before connect to apply to this session's commands and file names.
            if (getFtpGroup().getCharset() != null && !"".equals(getFtpGroup().getCharset().trim())) {
                setCharset(getFtpGroup().getCharset());
            }
            ftpClient.setControlEncoding(getCharset());
            // Directory listings from this session are parsed as UNIX-style output.
            FTPClientConfig conf = new FTPClientConfig("UNIX");
            ftpClient.configure(conf);
            ftpClient.connect(getFtpGroup().getHost(), getFtpGroup().getPort());
            boolean blogin = ftpClient.login(getFtpGroup().getUser(), getFtpGroup().getPassword());
            // A refused login closes the socket and clears the field, so the next checkFtp starts
            // over.
            if (!blogin) {
                logger.error("ftp login fail, ftp:{}", getFtpGroup().getHost() + ":" + getFtpGroup().getPort());
                ftpClient.disconnect();
                ftpClient = null;
                return false;
            }

            // A new client does not carry these settings over, so they are set after every
            // connect; binary type keeps file bytes unchanged in transfer.
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            // The reply code is that of the last command sent, the TYPE from setFileType, whose
            // own boolean result is ignored; a negative reply ends the attempt through disconnect.
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                logger.error("FTP connect server fail.ftpIp:{}", getFtpGroup().getHost() + ":"
                        + getFtpGroup().getPort());
                disconnect();
                return false;
            }
            // These run after login because setSoTimeout needs the open socket. With a group
            // timeout of 30 the value set above is 30000, so connect and socket timeouts are 30000
            // ms, the data timeout 60000 ms, and the keep-alive timeout, which is in seconds and
            // uses the group value directly, 60 seconds.
            ftpClient.setConnectTimeout(getTimeOut());
            ftpClient.setDataTimeout(2 * getTimeOut());
            ftpClient.setControlKeepAliveTimeout(2 * getFtpGroup().getTimeOut());
            ftpClient.setSoTimeout(getTimeOut());
            // Passive mode is a local setting that sends no command; the client opens each data
            // connection to the port the server names.
            ftpClient.enterLocalPassiveMode();
            logger.info("ftp {} connect success....",
                    getFtpGroup().getHost() + ":" + getFtpGroup().getPort());
            return true;
        } catch (Exception e) {
            logger.error("ftp connet error,ftp:{},error:{}", getFtpGroup().getHost() + ":"
                    + getFtpGroup().getPort(), e.getMessage());
            return false;
        }
    }

    /**
     * 描述：Ftp Change Dest Directory 扩展
     * 
     * @param path
     *            :ftp上指定路径
     * @return 切换路径是否成功
     * @throws Exception
     */
    public boolean changeDestDir(String path) throws Exception {
        try {
            // False means either no usable session or a directory the server refused; a refused
            // change leaves the working directory where it was.
            if (!checkFtp()) {
                return false;
            }
            return ftpClient.changeWorkingDirectory(path);
        } catch (Exception e) {
            // After an error the session is checked, and rebuilt if needed, before the
            // AppException goes up, so the next call finds a session.
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            throw new AppException("ftp changeDestDir error,path:" + path + ",error:"
                    + e.getMessage());
        }
    }

    /**
     * 描述：Ftp Change Parent to Directory 扩展
     * 
     * @return
     * @throws Exception
     */
    public boolean changeToParentDirectory() throws Exception {

        try {
            // Unlike changeDestDir, an error here does not re-check the session; it is only
            // wrapped in AppException with the cause kept.
            if (!checkFtp()) {
                return false;
            }
            return ftpClient.changeToParentDirectory();

        } catch (Exception e) {
            throw new AppException("ftp changeToParentDirectory error!", e);
        }

    }

    /**
     * 描述：获取ftp服务器上指定位置的文件流
     * 
     * @param ftpPath
     * @param fileName
     * @return
     */
    public InputStream getInputStreamByName(String ftpPath, String fileName) {
        // Returns null when there is no session, when the directory change fails twice, on an I/O
        // error, or when the server refuses the retrieval.
        InputStream input = null;
        if (checkFtp()) {
            if (ftpClient != null && ftpClient.isAvailable()) {
                try {
                    ftpClient.enterLocalPassiveMode();
                    // The change is tried a second time on the same session and path before the
                    // method gives up.
                    if (!ftpClient.changeWorkingDirectory(ftpPath)) {
                        logger.error(ftpPath + " change directory fail!");
                        if (!ftpClient.changeWorkingDirectory(ftpPath)) {
                            logger.error(ftpPath + " change directory fail!");
                            return null;
                        } else {
                            // The name goes as it is; the control encoding, the group's charset,
                            // turns it into the server's bytes.
                            input = ftpClient.retrieveFileStream(fileName);
                        }
                    } else {
                        // The name goes as in the retry branch above. After the caller has
                        // read and closed this stream, completePendingCommand (or release) must
                        // run before the session accepts another command.
                        input = ftpClient.retrieveFileStream(fileName);
                    }
                } catch (IOException e) {
                    logger.error("获取文件失败", e);
                }
            }
        } else {
            logger.error("check Ftp connect error.");
        }
        return input;
    }

    /**
     * 描述：Ftp rename 扩展
     * 
     * @param from
     * @param to
     * @param path
     */
    public boolean rename(String from, String to, String path) {
        // Up to three attempts, the second and third only after an exception, each on a fresh
        // session from disconnect and checkFtp. A second attempt answered false ends in false
        // without a third.
        try {
            if (!checkFtp()) {
                return false;
            }
            // The change's result is not checked, so from and to resolve against whatever working
            // directory it leaves.
            ftpClient.changeWorkingDirectory(path);
            return ftpClient.rename(from, to);
        } catch (Exception e) {
            try {
                disconnect();
                checkFtp();
                ftpClient.changeWorkingDirectory(path);
                boolean secondRenameFlag = ftpClient.rename(from, to);
                if (secondRenameFlag) {
                    logger.info("secondRename is success");
                    return true;
                }
            } catch (Exception e1) {
                try {
                    disconnect();
                    checkFtp();
                    ftpClient.changeWorkingDirectory(path);
                    boolean thirdRenameFlag = ftpClient.rename(from, to);
                    if (thirdRenameFlag) {
                        logger.info("thirdRename is success");
                        return true;
                    }
                } catch (Exception e2) {
                    logger.error("FtpService rename error,from:" + from + ",to:" + to, e);
                    return false;
                }
            }
        } finally {
            // Whatever the outcome, even the early false when no session exists, the session is
            // closed and the field cleared, so the next call connects anew through checkFtp.
            try {
                if (ftpClient != null) {
                    ftpClient.disconnect();
                }
                ftpClient = null;
            } catch (IOException e) {
                logger.error("FtpService rename error,from:" + from + ",to:" + to, e);
            }
        }
        return false;
    }

    /**
     * 描述：Ftp rename 扩展
     * 
     * @param from
     * @param to
     * @param path
     * @throws Exception
     */
    public boolean renamebByCmd(String from, String to, String path) throws Exception {
        try {
            if (!checkFtp()) {
                return false;
            }
            // The server must answer RNFR with a 3xx intermediate reply; because of the
            // short-circuit, RNTO is sent only after that. Unlike rename, the session stays open
            // afterwards.
            ftpClient.changeWorkingDirectory(path);
            // True only when the server accepts the RNFR and then the RNTO.
            return FTPReply.isPositiveIntermediate(ftpClient.sendCommand(FTPCmd.RNFR, from))
                    && FTPReply.isPositiveCompletion(ftpClient.sendCommand(FTPCmd.RNTO, to));
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService rename error,path:" + path + ",from:" + from + ",to:" + to, e);
            return false;
        }
    }

    /**
     * 描述：创建ftp服务器文件的路径 扩展
     * 
     * @param workDir
     * @param addPath
     * @throws Exception
     */
    public boolean creatPath(String workDir, String addPath) throws Exception {
        try {
            if (!checkFtp()) {
                return false;
            }
            // Each segment extends workDir, so directories are made parent first: with workDir
            // /data and segments a and b, MKD goes to /data/a and then /data/a/b. makeDirectory's
            // result is ignored, so an existing level does not stop the loop and true comes back
            // whether or not anything was made.
            String[] dirs = StringUtil.split(addPath, "/");
            for (String dir : dirs) {
                workDir += "/" + dir;
                ftpClient.makeDirectory(workDir);
            }
            return true;
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService create path:" + addPath + " error,", e);
            return false;
        }
    }

    /**
     * 描述：创建ftp服务器文件的路径 扩展
     * 
     * @param addPath
     * @throws Exception
     */
    public boolean creatPath(String addPath) throws Exception {
        try {
            if (!checkFtp()) {
                return false;
            }
            String[] dirs = StringUtil.split(addPath, "/");
            // Prefixes are relative to the current working directory and keep a trailing slash:
            // segments a and b give MKD a/ and then a/b/.
            String dir = "";
            for (String d : dirs) {
                dir += d + "/";
                ftpClient.makeDirectory(dir);
            }
            return true;
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService create path:" + addPath + " error,", e);
            return false;
        }
    }

    public boolean creatPathByCheck(String addPath) {
        try {
            if (!checkFtp()) {
                return false;
            }
            String[] dirs = StringUtil.split(addPath, "/");
            String dir = "";
            // The starting directory is saved so that each probe returns to it and every relative
            // prefix resolves from the same place.
            String workDir = ftpClient.printWorkingDirectory();
            for (String d : dirs) {
                dir += d + "/";

                // A prefix of just "/" comes only from an empty first segment and is neither
                // probed nor made; the later prefixes then begin with "/", such as /x/.
                if (!dir.equalsIgnoreCase("/")) {

                    // A directory is made only when the change into it fails. changeDestDir moves
                    // the working directory when it succeeds, so it goes back to where it was:
                    // the next relative path starts from there, and so does the caller's.
                    if (!changeDestDir(new String(dir))) {
                        ftpClient.makeDirectory(dir);
                    }
                    ftpClient.changeWorkingDirectory(workDir);
                }

            }
            // True even when a makeDirectory was refused; an AppException from changeDestDir lands
            // in the catch below and gives false.
            return true;
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService create path:" + addPath + " error,", e);
            return false;
        }
    }

    /**
     * 描述：上传文件到FTP 扩展
     * 
     * @param path
     * @param fileName
     * @return
     * @throws Exception
     */
    public OutputStream upload(String path, String fileName) throws Exception {
        OutputStream os = null;
        try {
            if (!checkFtp()) {
                return null;
            }
            ftpClient.changeWorkingDirectory(path);
            // APPE adds to the end of an existing file or creates it. The stream is null when
            // there is no session, on an error, or when the server refuses; the caller writes and
            // closes it, then calls completePendingCommand or release to read the transfer's final
            // reply.
            os = ftpClient.appendFileStream(fileName);
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService upload file error,path:" + path + ",file" + fileName, e);
        }
        return os;
    }

    /**
     * 描述：上传文件到FTP 扩展
     * 
     * @param fileName
     * @return
     * @throws Exception
     */
    public OutputStream upload(String fileName) throws Exception {
        OutputStream os = null;
        try {
            if (!checkFtp()) {
                return null;
            }
            // Same as the two-argument form, but the name resolves in the current working
            // directory.
            os = ftpClient.appendFileStream(fileName);
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService upload file error,file" + fileName, e);
        }
        return os;
    }

    /**
     * 描述：上传本地文件到FTP指定目录下，以tmpString为文件名保存
     * 
     * @param localPath
     * @param remotePath
     * @param tmpString
     * @return
     * @throws java.io.IOException
     */
    public boolean uploadFile(String localPath, String remotePath, String tmpString)
            throws IOException {
        boolean blSuccess = false;
        InputStream fis = null;
        try {
            if (!checkFtp()) {
                logger.error("check ftp conn error!");
                return false;
            }
            // The remote directory is ensured first; its result is not checked, so a failed
            // creation shows up as a refused store below.
            creatPathByCheck(remotePath);
            // STOR goes to the full path, e.g. remotePath /out and tmpString a.dat give
            // /out/a.dat.
            String tempRemotePath = remotePath + "/" + tmpString;
            // A missing local file raises FileNotFoundException, an IOException, which is rethrown
            // wrapped; finally closes the stream either way.
            fis = new FileInputStream(localPath);
            ftpClient.enterLocalPassiveMode();
            blSuccess = ftpClient.storeFile(tempRemotePath, fis);
            // A refused store returns false, with the server's last reply text logged.
            if (!blSuccess) {
                logger.error("ftp storeFile error! localPath:" + localPath + ",remotePath:"
                        + tempRemotePath + ", ftpClietn reply:" + ftpClient.getReplyString());
            }

        } catch (IOException e) {
            throw new IOException("FtpService uploadFile error,", e);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return blSuccess;
    }

    /**
     * 描述：上传文件到FTP 扩展
     * 
     * @param remote
     * @param local
     * @return
     */
    public boolean uploadFile(String remote, InputStream local) {
        // The caller's stream is closed in finally on every path, so it cannot be reused after
        // this call.
        try {
            if (!checkFtp()) {
                return false;
            }
            return ftpClient.storeFile(remote, local);
        } catch (Exception e) {
            try {
                disconnect();
                checkFtp();
                // The retry rewinds with reset, which needs a stream that supports it, such as
                // ByteArrayInputStream, or one marked at its start; without reset support it
                // throws IOException, which leads to the third attempt and then to false.
                local.reset();
                boolean secondUploadFlag = ftpClient.storeFile(remote, local);
                if (secondUploadFlag) {
                    logger.info("secondUploadFlag is success,file:" + remote);
                    return true;
                }
            } catch (Exception e1) {
                try {
                    disconnect();
                    checkFtp();
                    local.reset();
                    boolean thirdUploadFlag = ftpClient.storeFile(remote, local);
                    if (thirdUploadFlag) {
                        logger.info("thirdUploadFlag is success,file:" + remote);
                        return true;
                    }
                } catch (IOException e2) {
                    logger.error("FtpService upload file error,file:" + remote, e);
                    return false;
                }
            }
        } finally {
            if (local != null) {
                try {
                    local.close();
                } catch (IOException e) {
                    logger.error("uploadFile error,", e);
                }
            }
        }
        return false;
    }

    /**
     * 描述：上传文件并拼接(追加)到FTP 扩展
     * 
     * @param remote
     * @param local
     * @return
     */
    public boolean uploadAppend(String remote, InputStream local) {
        try {
            if (!checkFtp()) {
                return false;
            }
            // A refused first try returns false. Only an exception leads to a retry, which starts
            // the stream again from its beginning.
            return ftpClient.appendFile(remote, local);
        } catch (Exception e) {
            try {
                disconnect();
                checkFtp();
                // The reset has the same needs as in the two-argument uploadFile.
                local.reset();
                boolean secondAppendFlag = ftpClient.appendFile(remote, local);
                if (secondAppendFlag) {
                    logger.info("secondAppendFlag is success,file:" + remote);
                    return true;
                }
            } catch (Exception e1) {
                try {
                    disconnect();
                    checkFtp();
                    local.reset();
                    boolean thirdAppendFlag = ftpClient.appendFile(remote, local);
                    if (thirdAppendFlag) {
                        logger.info("thirdAppendFlag is success,file:" + remote);
                        return true;
                    }
                } catch (IOException e2) {
                    logger.error("FtpService uploadApend file error,file:" + remote, e);
                    return false;
                }
            }
        } finally {
            // The caller's stream is closed here on every path, as in uploadFile.
            if (local != null) {
                try {
                    local.close();
                } catch (IOException e) {
                    logger.error("uploadApend error,", e);
                }
            }
        }
        return false;
    }

    /**
     * 删除目标服务器上文件 扩展
     * 
     * @param path 目标机器上文件路径
     * @param fileName
     * @throws Exception
     */
    public boolean deleteRemoteFile(String path, String fileName) throws Exception {
        try {
            if (!checkFtp()) {
                return false;
            }
            // fileName resolves against the working directory this change leaves; false means no
            // session, a refused DELE, or an error.
            ftpClient.changeWorkingDirectory(path);
            return ftpClient.deleteFile(fileName);
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("FtpService delete file error,path:" + path + ",file" + fileName, e);
            return false;
        }
    }

    /*
     * 在调用ftp远程访问时，检查是否已经连接到FTP，若没有则连接ftp服务器
     */
    public boolean checkFtp() {
        // Reconnects when there is no client, when the socket is not connected, or when
        // isAvailable, which looks only at the local socket and sends no command, reports it
        // unusable.
        try {
            if (ftpClient == null) {
                this.connect();
            }

            // If connect left the field null, this dereference throws, and the catch turns that
            // into false.
            if (!this.ftpClient.isConnected()) {
                this.disconnect();
                this.connect();
            }
            if (!ftpClient.isAvailable()) {
                this.disconnect();
                this.connect();
            }
        } catch (Exception e1) {
            logger.error("ftp connect error。", e1);
            return false;
        } finally {
            try {
                if (ftpClient == null) {
                    this.connect();
                }
                if (!this.ftpClient.isConnected()) {
                    this.disconnect();
                    this.connect();
                }
            } catch (Exception e) {
                logger.error("FtpService checkFtp error。", e);
            }
        }
        // True only when these attempts left a usable session.
        return ftpClient != null && ftpClient.isAvailable();

    }

    /*
     * 在调用ftp远程访问时，检查是否已经连接到FTP，若没有则连接ftp服务器
     */
    public boolean checkFtp4retryNum(int retryNum) {
        // Tries up to retryNum times, pausing 5 s after each failed round; 0 or less returns false
        // at once. For example, three failures take three connects and about 15 s of sleep, since
        // the pause follows the last attempt too.
        for (int i = 1; i <= retryNum; i++) {
            try {
                if (ftpClient == null || !this.ftpClient.isConnected()) {
                    this.connect();
                    if (ftpClient != null && this.ftpClient.isConnected()) {
                        return true;
                    }
                } else {
                    // A live session is still dropped and reopened here.
                    this.disconnect();
                    if (this.connect()) {
                        return true;
                    }
                }
            } catch (Exception e1) {
                logger.error("ftp connect error.", e1);
            }
            logger.info("ftp:{} 重连,第 {} 次,最大重连次数{}", getFtpGroup().getHost(), i, retryNum);
            try {
                // An interrupt only cuts the current pause short; the loop goes on with the next
                // attempt.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        return false;

    }

    /*
     * 在调用ftp远程访问时，检查是否已经连接到FTP，若没有则连接ftp服务器
     */
    public boolean checkFtp4persistent() {
        // Five attempts with pauses of i × 30 s, that is 30, 60, 90, 120 and 150 s, so five
        // failures wait 450 s in all. A connected session that holds a reply is returned at once
        // without reconnecting.
        for (int i = 1; i <= 5; i++) {
            try {
                // An empty reply string is treated like a lost session and rebuilt as well.
                if (ftpClient == null || !ftpClient.isConnected()
                        || "".equals(ftpClient.getReplyString())) {
                    logger.info("Start reconnect ftp:{}",
                            getFtpGroup().getHost() + ":" + getFtpGroup().getPort());
                    // The timing covers disconnect plus connect and is logged only on success.
                    long nowTime = System.currentTimeMillis();
                    this.disconnect();
                    this.connect();
                    if (ftpClient != null && ftpClient.isConnected()
                            && !"".equals(ftpClient.getReplyString())) {
                        long costTime = System.currentTimeMillis() - nowTime;
                        logger.info("End reconnect ftp:{},costTime:{}", getFtpGroup().getHost()
                                + ":" + getFtpGroup().getPort(), costTime);
                        return true;
                    }
                } else {
                    return true;
                }
            } catch (Exception e1) {
                logger.error("ftp connect error.ftpIp:{},error:{}", getFtpGroup().getHost() + ":"
                        + getFtpGroup().getPort(), e1.getMessage());
            }
            logger.error("ftp:{} 连接,第 {} 次,最大重连次数{}", getFtpGroup().getHost() + ":"
                    + getFtpGroup().getPort(), i, 5);
            try {
                Thread.sleep(i * 30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    /*
     * 描述：断开连接
     */
    @Override
    public void disconnect() {
        try {
            // Only a connected client is closed and cleared; an unconnected one stays in the
            // field, and checkFtp treats it as needing a reconnect. Any error still clears the
            // field.
            if (ftpClient != null && ftpClient.isConnected()) {
                ftpClient.disconnect();
                ftpClient = null;
                logger.info("disconnect ftp success,ftp:{}", getFtpGroup().getHost() + ":"
                        + getFtpGroup().getPort());
            }
        } catch (Exception e) {
            ftpClient = null;
            logger.error("disconnect ftp error,ftp:{},error:{}", getFtpGroup().getHost() + ":"
                    + getFtpGroup().getPort(), e.getMessage());
        }
    }

    @Override
    public void release() {
        try {
            // Reads the final reply of a transfer opened by getInputStreamByName or upload after
            // the caller closed its stream; otherwise the next command would receive that pending
            // reply.
            if (ftpClient != null && ftpClient.isConnected()) {
                ftpClient.completePendingCommand();
            }
        } catch (Exception e) {
            ftpClient = null;
            logger.error("release ftp error", e);
        } finally {
            // A PWD is sent afterwards in every case unless an error cleared the field; its reply
            // code is discarded.
            sendCommand("pwd");
        }
    }

    /**
     * Sends a raw command line and discards the reply code. An I/O error drops the field, so
     * checkFtp builds a new client next time.
     */
    public void sendCommand(String command) {
        try {
            if (ftpClient != null && ftpClient.isConnected()) {
                ftpClient.sendCommand(command);
            }
        } catch (IOException e) {
            ftpClient = null;
            logger.error("send ftp command error", e);
        }
    }

    /**
     * 描述：判断FTP上是否存在该目录
     * 
     * @param path
     *            ftp上目录
     * @return 判断标志
     * @throws Exception
     */
    public boolean existDirectory(String path) throws Exception {
        boolean flag = false;
        try {
            if (!checkFtp()) {
                return false;
            }
            ftpClient.enterLocalPassiveMode();
            // The directory's own entry stands in its parent's listing, under its last name.
            String dir = path.replaceAll("/+$", "");
            // Example: /data/in/ loses its trailing slashes to /data/in, name becomes in, and the
            // listing of /data/ is searched for a directory named in, ignoring case. Errors also
            // give false.
            String name = dir.substring(dir.lastIndexOf('/') + 1);
            FTPFile[] ftpFileArr = ftpClient.listFiles(dir.substring(0, dir.length() - name.length()));
            for (FTPFile ftpFile : ftpFileArr) {
                if (ftpFile.isDirectory() && ftpFile.getName().equalsIgnoreCase(name)) {
                    flag = true;
                    break;
                }
            }
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("ftp existDirectory error,path:" + path, e);
        }
        return flag;
    }

    /**
     * 描述：判断FTP上是否存在该目录
     * 
     * @param path
     *            ftp上目录
     * @return 判断标志
     * @throws Exception
     */
    public boolean checkDirectory(String path) throws Exception {
        boolean flag = false;
        try {
            if (!checkFtp()) {
                return false;
            }

            // A successful check leaves the working directory inside path, and later relative
            // names resolve from there.
            if (ftpClient.changeWorkingDirectory(path)) {

                flag = true;
                // 如果能切换到某个Directory，证明存在

            } else {
                flag = false;

            }

        } catch (Exception e) {
            // After an error the session is rebuilt and the change tried once more; a second error
            // goes up as AppException.
            try {
                checkFtp();
                return ftpClient.changeWorkingDirectory(path);
            } catch (Exception e1) {
                logger.error("ftp existDirectory error,path:{},error:{}", path, e);
                throw new AppException("ftpClient changeWorkingDirectory error.", e1);
            }
        }
        return flag;
    }

    /**
     * 描述：是否存在文件
     * 
     * @param path
     * @param fileName
     * @return
     * @throws Exception
     */
    public boolean isExistsFile(String path, String fileName) throws Exception {
        try {
            if (!checkFtp()) {
                return false;
            }
            ftpClient.enterLocalPassiveMode();
            // Only regular files count and the name match is exact and case-sensitive, unlike
            // existDirectory; false covers no match, no session and errors.
            FTPFile[] files = ftpClient.listFiles(path);
            for (FTPFile ftpFile : files) {
                if (ftpFile.isFile() && fileName.equals(ftpFile.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("ftp isExistsFile error,fileName:" + fileName, e);
        }
        return false;
    }

    public boolean createDirectory(String path) {
        // True only when the server answers MKD with a positive completion reply.
        boolean flag = false;
        try {
            if (!checkFtp()) {
                return false;
            }

            ftpClient.changeWorkingDirectory(path);
            // Any exception yields false.
            flag = ftpClient.makeDirectory(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;

    }

    public List<String> getFileList() throws Exception {
        if (!checkFtp()) {
            return null;
        }
        ftpClient.enterLocalPassiveMode();
        // Lists the current working directory and keeps the names of regular files only; null
        // means no session, an empty list no files, and listing errors are thrown to the caller.
        FTPFile[] ftpFiles = ftpClient.listFiles();
        List<String> retList = new ArrayList<String>();
        if (ftpFiles == null || ftpFiles.length == 0) {
            return retList;
        }
        for (FTPFile ftpFile : ftpFiles) {
            if (ftpFile.isFile()) {
                retList.add(ftpFile.getName());
            }
        }
        return retList;
    }

    public FTPFile[] getFileList(String pathname, FTPFileFilter filter) throws Exception {
        if (!checkFtp()) {
            return null;
        }
        ftpClient.enterLocalPassiveMode();
        // The filter runs on the client over the full listing; null means no session, and errors
        // are thrown.
        return ftpClient.listFiles(pathname, filter);
    }

    public FTPFile[] getFileList(String pathname) throws Exception {
        if (!checkFtp()) {
            return null;
        }
        ftpClient.enterLocalPassiveMode();
        return ftpClient.listFiles(pathname);
    }

    public int getReplyCode() throws Exception {
        // Reconnects only when the field is null or unconnected, without an isAvailable check; the
        // code belongs to the last reply received, which right after a reconnect is the TYPE
        // reply.
        if (ftpClient == null || !ftpClient.isConnected()) {
            connect();
        }
        return ftpClient.getReplyCode();
    }

    public boolean completePendingCommand() throws Exception {
        // There is no checkFtp here because this must run on the session that started the
        // transfer; a new one would have nothing pending. After an I/O error the session is
        // rebuilt and false returned.
        try {
            return ftpClient.completePendingCommand();
        } catch (IOException e) {
            try {
                checkFtp();
            } catch (Exception e1) {
                checkFtp();
            }
            logger.error("ftp completePendingCommand error,", e);
        }
        return false;
    }

    public void createDirs(String remoteUpLoadPath) throws IOException {
        // 若文件目录不存在，就创建目录
        ftpClient.changeWorkingDirectory("/");
        // Walks from the root one segment at a time, making a missing level and entering it, so
        // the session ends inside the deepest directory: a/b gives CWD a, or MKD a then CWD a, and
        // the same for b. String.split drops trailing empty segments, and there is no checkFtp, so
        // a live session must already exist.
        String[] dirs = remoteUpLoadPath.split("/");
        for (String dir : dirs) {
            if (!ftpClient.changeWorkingDirectory(dir)) {
                ftpClient.mkd(dir);
                ftpClient.changeWorkingDirectory(dir);
                System.out.println("======" + dir);
            }
        }
    }

    public boolean download(String remotePath, String localPath, String tmpString) throws Exception {
        if (!checkFtp()) {
            return false;
        }
        // The local file is opened in append mode, so bytes from an earlier run stay ahead of the
        // new ones; a refused retrieval throws IOException and leaves the partial file in place.
        File tempLocalFileObj = new File(localPath, tmpString);
        FileOutputStream fos = null;
        try {
            if (!tempLocalFileObj.exists()) {
                tempLocalFileObj.getParentFile().mkdirs();
                tempLocalFileObj.createNewFile();
            }
            fos = new FileOutputStream(tempLocalFileObj, true);
            ftpClient.enterLocalPassiveMode();
            if (!ftpClient.retrieveFile(remotePath, fos)) {
                throw new IOException("FTP download error！remotePath:" + remotePath + "localPath:"
                        + localPath);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return true;
    }

    public boolean downloadAndRename(String remotePath, String localPath, String localFileName) {
        if (!checkFtp()) {
            return false;
        }
        // Data lands in a .tmp sibling first, e.g. report.csv is written as report.csv.tmp and
        // given its final name only after a successful retrieval.
        String tmpName = localFileName + ".tmp";
        File tempLocalFileObj = new File(localPath, tmpName);
        FileOutputStream fos = null;
        boolean downloadFlag = false;
        try {
            if (!tempLocalFileObj.exists()) {
                tempLocalFileObj.getParentFile().mkdirs();
                tempLocalFileObj.createNewFile();
            }
            // Opened without append, so a temp file left by an earlier run is truncated.
            fos = new FileOutputStream(tempLocalFileObj);
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            downloadFlag = ftpClient.retrieveFile(remotePath, fos);
        } catch (IOException e) {
            logger.error("FTP download error! remotePath:" + remotePath + ",localPath:" + localPath
                    + ",error:" + e.getMessage(), e);
            if (tempLocalFileObj.exists()) {
                tempLocalFileObj.delete();
            }
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (downloadFlag) {
            // File.renameTo is platform-dependent, for example when the target already exists; its
            // false becomes the result, and the temp file then stays.
            downloadFlag = tempLocalFileObj.renameTo(new File(localPath, localFileName));
        } else {
            // A refused retrieval deletes the temp file, as the I/O error path above does.
            if (tempLocalFileObj.exists()) {
                tempLocalFileObj.delete();
            }
        }
        return downloadFlag;
    }

}
