/*
 * Wraps one Hadoop FileSystem handle, built from an HdfsConfig, and exposes helpers for streaming,
 * copying, renaming, listing and deleting files and for creating ORC and Parquet writers and
 * Parquet readers. The constructor fills a shared Configuration from the config's URL, HA settings
 * and extra properties, optionally logs in with Kerberos, then opens the FileSystem with rootDir
 * as its working directory. Most String-based helpers prefix their argument with rootDir, while
 * the Path-based ones and the Parquet readers take the path as given. The ORC and Parquet
 * factories reuse the same Configuration, so writers see every property the constructor set.
 * Static demo methods at the end exercise the API against fixed clusters.
 */
package com.nokia.sai.stream.core.support.hdfs;

import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hive.ql.io.parquet.write.DataWritableWriteSupport;
import org.apache.hadoop.hive.ql.io.parquet.serde.ArrayWritableObjectInspector;
import org.apache.hadoop.hive.serde2.io.ParquetHiveRecord;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;

public class HdfsOperator {
	private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsOperator.class);
	/**
	 * Opened once in the constructor with FileSystem.newInstance and shared by every instance
	 * method until close() releases it.
	 */
	private FileSystem hdfs;
	/**
	 * Shared by the FileSystem, the Kerberos login and every ORC or Parquet writer and reader
	 * created here, so properties set in the constructor reach all of them.
	 */
	private Configuration config = new Configuration();
	/**
	 * Copied from HdfsConfig; when true the constructor logs in from the keytab before opening the
	 * FileSystem.
	 */
	private boolean isKerberos;
	private String principal;
	private String keytabFile;

	/**
	 * Only a default; the constructor overwrites it with the configured URL, so it matters only if
	 * that URL is null.
	 */
	private String rootDir = "/apps/hbone/";

	public String getRootDir() {
		return rootDir;
	}

	/**
	 * Changes the prefix used by later String-based calls only; the FileSystem working directory
	 * set in the constructor stays as it was.
	 */
	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public HdfsOperator(HdfsConfig conf) throws AppException {
		// Naming the local and HDFS implementation classes explicitly keeps scheme lookup working
		// even when service-loader entries for them are absent from the classpath.
		config.set("fs.file.impl","org.apache.hadoop.fs.LocalFileSystem");
		config.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
		// With caching disabled each HdfsOperator gets its own FileSystem, so close() on one does
		// not close a handle another instance still uses.
		config.set("fs.hdfs.impl.disable.cache","true");
		
		rootDir = conf.getUrl();
		// A trailing slash is enforced so the URL works as a directory base, for example a URL
		// ending in "apps/sbone" becomes "apps/sbone/".
		if (rootDir != null && !rootDir.endsWith("/"))
			rootDir += "/";
		// The key comes from the config (the demos use fs.defaultFS), so the normalised URL
		// becomes the default filesystem that unqualified paths resolve against.
		config.set(conf.getFs(), rootDir);
		// For HA the URL authority is a nameservice name rather than a host, so the nameservice
		// and its namenode properties must be in the Configuration before the FileSystem is
		// created.
		if (conf.isHdfsHA()) {
			String haName = conf.getHdfsHAName();
			config.set("dfs.nameservices", haName);
			List<ParamDefConfig> haProperties = conf.getHAProperties();
			if (haProperties != null) {
				for (ParamDefConfig parm : haProperties) {
					config.set(parm.getParamName(), parm.getParamValue());
				}
			}
			// A comma-separated list registers several nameservices; each one gets its own
			// failover proxy provider key, e.g. "ns1,ns2" sets two provider entries.
			String[] nameArr = haName.split(",");
			for (String tmpName : nameArr) {
				config.set("dfs.client.failover.proxy.provider." + tmpName,
						"org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
			}
		}
		
		// Extra properties are applied last, so they override any same-named value set above,
		// including the HA ones.
		if (conf.getProperties() != null) {
			for (ParamDefConfig paramDefConfig : conf.getProperties()) {
				config.set(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		
		this.isKerberos = conf.isKerberos();
        // Login must run after all properties are set, because
        // UserGroupInformation.setConfiguration reads the security settings from this
        // Configuration, and before the FileSystem is opened so the connection uses the logged-in
        // user.
        if(this.isKerberos) {
            loginKerberos(conf);
        }
		try {
			hdfs = FileSystem.newInstance(config);
		} catch (IOException e) {
			throw new AppException("hdfs init Exception.",e);
		}
		// Relative Path objects passed to the Path-based helpers resolve against rootDir from here
		// on.
		hdfs.setWorkingDirectory(new Path(rootDir));//设置工作目录
	}

    /**
     * Validates principal and keytab before calling Hadoop: null or empty values, or a keytab path
     * that does not exist locally, end the constructor with an AppException.
     */
    private void loginKerberos(HdfsConfig conf) throws AppException {
        this.principal = conf.getPrincipalName();
        this.keytabFile = conf.getKeytabFile();
        if(null == this.principal || null == this.keytabFile || this.principal.isEmpty() || this.keytabFile.isEmpty()) {
            throw new AppException("HdfsOperator kerberos param null,please check hdfsConfig,principalName or keytabFile is null!");
        }
        File file = new File(this.keytabFile);
        if(!file.exists()) {
            throw new AppException("HdfsOperator kerberos param null,please check hdfsConfig,keytabFile is not exist!");
        }
        try {
            UserGroupInformation.setConfiguration(this.config);
            UserGroupInformation.loginUserFromKeytab(this.principal,this.keytabFile);
        }catch (Exception e) {
            throw new AppException("HdfsOperator kerberos login error,", e);
        }
    }

    /**
     * Creates the file under rootDir and returns the raw HDFS stream; the caller owns it and must
     * close it for the data to be committed.
     */
    public OutputStream getOutputStream(String file) throws AppException {
		try {
			// rootDir already ends in a slash, so the joined string contains a doubled slash,
			// which Hadoop's Path collapses when it normalises the path.
			Path path = new Path(rootDir + "/" + file);
			FSDataOutputStream dos = hdfs.create(path);
			return dos;
		} catch (IOException e) {
			throw new AppException("hdfs getOutputStream Exception.",e);
		}
	}

	/**
	 * Builds an ORC writer at rootDir + file using the shared Configuration, with buffer, stripe
	 * and block sizes passed straight through and the file format fixed at version 0.12.
	 */
	public Writer getOrcWriter(String file,TypeDescription schema,int bufferSize,long stripeSize,long blockSize,String compressionCodecName) throws AppException{
		Writer writer;
		try {
			// Codec names are trimmed and matched ignoring case: "zlib", "snappy" and "lzo" select
			// their kind, and any other name falls back to NONE, e.g. " Snappy " gives SNAPPY and
			// "gzip" gives NONE. A null name throws inside the try and becomes an AppException.
			CompressionKind compressionKind = CompressionKind.NONE;
			if(compressionCodecName.trim()
					.equalsIgnoreCase("zlib")){
				compressionKind = CompressionKind.ZLIB;
			}else if(compressionCodecName.trim()
					.equalsIgnoreCase(CompressionCodecName.SNAPPY.name())){
				compressionKind = CompressionKind.SNAPPY;
			}else if(compressionCodecName.trim()
					.equalsIgnoreCase(CompressionCodecName.LZO.name())){
				compressionKind = CompressionKind.LZO;
			}
			writer = OrcFile.createWriter(new Path(rootDir + "/" + file),
					OrcFile.writerOptions(config)
							.setSchema(schema).bufferSize(bufferSize)
							.stripeSize(stripeSize).blockSize(blockSize).compress(compressionKind)
							.version(OrcFile.Version.V_0_12));
			return writer;
		} catch (Exception e) {
			throw new AppException("hdfs getOrcWriter Exception.",e);
		}
	}

	/**
	 * Creates a Parquet writer for ArrayWritable rows; pageSize is used for both the data page
	 * size and the dictionary page size.
	 */
	public ParquetWriter getParquetWriter(String file,String schemastr,
			String compressionCodecName,int blockSize,int pageSize,boolean enableDictionary,boolean validating) throws AppException{
		ParquetWriter writer = null;
		try {
			Path outDirPath = new Path(rootDir + "/" + file);
			// Accepted codec names, trimmed and case-insensitive, are snappy, gzip, lzo and none;
			// any other name matches no branch, so writer stays null and null is returned without
			// an exception.
			if(compressionCodecName.trim()
					.equalsIgnoreCase(CompressionCodecName.SNAPPY.name())){
				
				writer = new ParquetWriter(outDirPath,arrayWritableSupport(schemastr),CompressionCodecName.SNAPPY, blockSize, pageSize, pageSize,
						enableDictionary,validating,ParquetWriter.DEFAULT_WRITER_VERSION,config);
			}else if(compressionCodecName.trim()
					.equalsIgnoreCase(CompressionCodecName.GZIP.name())){
				writer = new ParquetWriter(outDirPath,arrayWritableSupport(schemastr),CompressionCodecName.GZIP, blockSize, pageSize, pageSize,
						enableDictionary,validating,ParquetWriter.DEFAULT_WRITER_VERSION,config);
			}else if(compressionCodecName.trim()
					.equalsIgnoreCase(CompressionCodecName.LZO.name())){
				writer = new ParquetWriter(outDirPath,arrayWritableSupport(schemastr),CompressionCodecName.LZO, blockSize, pageSize, pageSize,
						enableDictionary,validating,ParquetWriter.DEFAULT_WRITER_VERSION,config);
			}else if(compressionCodecName.trim()
					.equalsIgnoreCase("none")){
				writer = new ParquetWriter(outDirPath,arrayWritableSupport(schemastr),CompressionCodecName.UNCOMPRESSED, blockSize, pageSize, pageSize,
						enableDictionary,validating,ParquetWriter.DEFAULT_WRITER_VERSION,config);
			}
			return writer;
		} catch (Exception e) {
			throw new AppException("hdfs getParquetWriter Exception.",e);
		}
	}
	
	/**
	 * Parses the Parquet message schema and records it in the shared Configuration before
	 * returning a write support that will read it back in init.
	 */
	public DataWritableWriteSupport getDataWritableWriteSupport(String schemastr){
		final MessageType schema = MessageTypeParser.parseMessageType(schemastr);
		// Writers built in getParquetWriter pass this same Configuration, and ParquetWriter calls
		// init while it is being constructed, so init reads the schema set by this call.
		DataWritableWriteSupport.setSchema(schema, config);
		DataWritableWriteSupport dataWritableWriteSupport = new DataWritableWriteSupport(){
			@Override
			public WriteSupport.WriteContext init(Configuration configuration) {
				// The schema is filled in only when the Configuration handed to init lacks it, so
				// a Configuration that already carries a schema keeps its own value.
				if(configuration.get(DataWritableWriteSupport.PARQUET_HIVE_SCHEMA) == null){
					configuration.set(DataWritableWriteSupport.PARQUET_HIVE_SCHEMA, schema.toString());
				}
                return super.init(configuration);
			}
		};
		return dataWritableWriteSupport;
	}
	
	

	/**
	 * The writers are handed ArrayWritable rows; Hive 2.x's DataWritableWriteSupport writes a
	 * ParquetHiveRecord, so each row is joined to an inspector of the schema's columns.
	 */
	private WriteSupport<ArrayWritable> arrayWritableSupport(String schemastr) {
		// The delegate supplies init and prepareForWrite, so the schema setup in
		// getDataWritableWriteSupport still happens for these writers.
		final DataWritableWriteSupport support = getDataWritableWriteSupport(schemastr);
		List<String> names = new ArrayList<String>();
		List<TypeInfo> types = new ArrayList<TypeInfo>();
		// The schema is parsed a second time to read its top-level field names and types in order;
		// each one must be primitive, because asPrimitiveType throws on a group field and the
		// caller turns that into an AppException.
		for (Type field : MessageTypeParser.parseMessageType(schemastr).getFields()) {
			names.add(field.getName());
			PrimitiveTypeName type = field.asPrimitiveType().getPrimitiveTypeName();
			// INT64 maps to a long column, DOUBLE to a double column, and every other primitive to
			// a string, e.g. fields (int64 a, binary b) give the struct <a:bigint, b:string>.
			types.add(type == PrimitiveTypeName.INT64 ? TypeInfoFactory.longTypeInfo
					: type == PrimitiveTypeName.DOUBLE ? TypeInfoFactory.doubleTypeInfo : TypeInfoFactory.stringTypeInfo);
		}
		final ArrayWritableObjectInspector inspector = new ArrayWritableObjectInspector(
				(StructTypeInfo) TypeInfoFactory.getStructTypeInfo(names, types));
		return new WriteSupport<ArrayWritable>() {
			public WriteSupport.WriteContext init(Configuration configuration) {
				return support.init(configuration);
			}

			public void prepareForWrite(RecordConsumer recordConsumer) {
				support.prepareForWrite(recordConsumer);
			}

			public void write(ArrayWritable row) {
				// Each ArrayWritable is paired with the struct inspector, so its values must be in
				// the same order and count as the schema's fields.
				support.write(new ParquetHiveRecord(row, inspector));
			}
		};
	}

	/**
	 * Opens rootDir + file for reading; the caller must close the returned stream.
	 */
	public InputStream getInputStream(String file) throws AppException {
		try {
			Path path = new Path(rootDir + "/" + file);
			FSDataInputStream dis = hdfs.open(path);
			return dis;
		} catch (IOException e) {
			throw new AppException("HdfsOperator getInputStream Exception.",e);
		}
	}
	/**
	 * Uses the Path as given; a relative one resolves against the working directory set in the
	 * constructor.
	 */
	public InputStream getInputStreamByPath(Path path) throws AppException {
		try {
			FSDataInputStream dis = hdfs.open(path);
			return dis;
		} catch (IOException e) {
			throw new AppException("HdfsOperator getInputStream Exception.",e);
		}
	}

	public void download(String remote, String local) throws AppException {
		try {
			Path remotePath = new Path(rootDir + "/" + remote);
			Path localPath = new Path(local);
			// The source is kept, and the raw local filesystem is used, so no .crc checksum file
			// is written next to the local copy.
			hdfs.copyToLocalFile(false, remotePath, localPath, true);
		} catch (Exception e) {
			throw new AppException("hdfs download Exception.",e);
		}
	}

	/**
	 * The file is first copied to localFileName + ".tmp" and then renamed, so the final name only
	 * appears once the copy is complete. It returns true on success and throws on any failure, so
	 * false is never returned.
	 */
	public boolean downloadAndRename(String remotePath, String localPath, String localFileName) throws AppException {
	    String tmpName = localFileName + ".tmp";
        File tempLocalFileObj = null;
        try{
            Path src = new Path(rootDir + "/" + remotePath);
            Path dst = new Path(localPath,tmpName);
            hdfs.copyToLocalFile(false, src, dst, true);

            tempLocalFileObj = new File(localPath,tmpName);
        } catch (Exception e) {
            throw new AppException("hdfs download Exception.",e);
        }

        // File.renameTo can fail without an exception, for example when the target already exists
        // on some platforms, so its result is checked and a failure becomes an AppException naming
        // the temporary file.
        if (!tempLocalFileObj.renameTo(new File(localPath, localFileName))) {
            throw new AppException("hdfs download rename failed,file=" + tmpName);
        }

        return true;
    }

	public void uploadAndDeleteLocal(String local, String remote) throws AppException {
		try {
			Path dst = new Path(rootDir + "/" + remote);
			Path src = new Path(local);
			// The first flag deletes the local source after copying and the second overwrites an
			// existing remote file, so a repeated upload replaces the earlier one.
			hdfs.copyFromLocalFile(true,true, src, dst);
		} catch (Exception e) {
			throw new AppException("hdfs upload Exception.",e);
		}
	}

	/**
	 * Both names are resolved under rootDir; the boolean from FileSystem.rename is returned as is,
	 * so a rename that HDFS refuses gives false rather than an exception.
	 */
	public boolean rename(String src, String dst) throws AppException {
		try {
			return hdfs.rename(new Path(rootDir + "/" + src), new Path(rootDir + "/" + dst));
		} catch (Exception e) {
			throw new AppException("hdfs rename Exception.",e);
		}
	}

	public boolean renameByPath(Path src, Path dst) throws AppException {
		try {
			return hdfs.rename(src, dst);
		} catch (Exception e) {
			throw new AppException("hdfs rename Exception.",e);
		}
	}

	public boolean delete(Path path) throws AppException {
		try {
			// Recursive delete, so a directory path removes its whole subtree; false is returned
			// when nothing was deleted.
			return hdfs.delete(path, true);
		} catch (Exception e) {
			throw new AppException("hdfs delete hdfsFile Exception,file=" + path.getName(),e);
		}
	}

	/**
	 * Reads the length from the file status; a missing path makes getFileStatus throw, which
	 * becomes an AppException.
	 */
	public long getHdfsFileSize(Path path) throws AppException {
		try {
			return hdfs.getFileStatus(path).getLen();
		} catch (IOException e) {
			throw new AppException("hdfs getHdfsFileSize Exception，file=" + path.getName(),e);
		}
	}

	/**
	 * 读取hdfs中的文件并打印文件名
	 *
	 * @param path 文件路径
	 * 
	 */
	public void print(String path) {
		FileStatus[] fList;
		Path dst;
		// A null or empty argument lists rootDir itself; any other string is used as given and is
		// not prefixed with rootDir.
		if (null == path || "".equals(path)) {
			dst = new Path(rootDir);
		} else {
			dst = new Path(path);
		}
		try {
			String relativePath = "";
		
			fList = hdfs.listStatus(dst);
			for (FileStatus f : fList) {
				if (null != f) {
					// 构造相对路径
					relativePath = new StringBuffer().append(f.getPath().getParent()).append("/")
							.append(f.getPath().getName()).toString();
					if (f.isDir()) { // 如果是文件夹，递归下去
						print(relativePath);
					} else { // 如果是文件，打印出大小和名称
						if (f.getLen() != 0) { // 如果是非空文件，则打印文件
							System.out.println(convertSize(f.getLen()) + "\t\t" + relativePath);
						}
						
					}

				}

			}
		} catch (Exception e) {
			// Listing errors are printed to stderr and swallowed, so a failure in one subdirectory
			// stops only that branch of the recursion.
			System.err.println("list files of " + path + " failed :" + ExceptionUtils.getFullStackTrace(e));
		}

	}

	/**
	 * Integer division truncates, and anything under 1 MB is shown in KB, e.g. 500 gives "0 KB",
	 * 5,000,000 gives "4 MB" and 3,221,225,472 gives "3 GB".
	 */
	public String convertSize(long size) {
		String result = String.valueOf(size);
		if (size < 1024 * 1024) {
			result = String.valueOf(size / 1024) + " KB";
		} else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
			result = String.valueOf(size / 1024 / 1024) + " MB";
		} else if (size >= 1024 * 1024 * 1024) {
			result = String.valueOf(size / 1024 / 1024 / 1024) + " GB";
		} else {
			result += " B";
		}
		return result;
	}

	/**
	 * Uses FileSystem.exists, so it returns true for a plain file as well as a directory, and
	 * false when the FileSystem was never opened.
	 */
	public boolean existsDir(Path path) throws AppException {
		try {
			if (hdfs != null && hdfs.exists(path)) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			throw new AppException("HdfsOperator existsDir error!",e);
		}
	}

	/**
	 * Creates the directory and any missing parents under rootDir; success or failure is only
	 * printed, never thrown, so callers cannot tell the two apart.
	 */
	public synchronized void mkdirs(String dirName) {
		String dir = rootDir + "/" + dirName;
		Path path = new Path(dir);

		try {
			boolean succ = hdfs.mkdirs(path);
			if (succ) {
				System.out.println("create directory " + dir + " successed. ");
			} else {
				System.out.println("create directory " + dir + " failed. ");
			}

		} catch (Exception e) {
			System.err.println("create directory " + dir + " failed :"+ExceptionUtils.getFullStackTrace(e));
		} 
	}

	public synchronized void chmodPath(String permissionStr, String dirName) {
		String dir = rootDir + "/" + dirName;
		Path path = new Path(dir);

		try {
			// The permission string is parsed by FsPermission, which accepts octal or symbolic
			// forms such as "755"; errors are printed rather than thrown.
			hdfs.setPermission(path, new FsPermission(permissionStr));
			System.out.println("chmod directory " + dir + " " + permissionStr + " successed. ");
		} catch (Exception e) {
			System.err.println("chmod directory " + dir + " failed :"+ExceptionUtils.getFullStackTrace(e));
		} 
	}
	
	/**
	 * Reads only the footer metadata, with no row-group filter, and returns the file's schema; the
	 * path is not prefixed with rootDir.
	 */
	public MessageType getParquetFileSchema(String file) throws AppException{
		try {
			Path filePath = new Path(file);
			ParquetMetadata readFooter = ParquetFileReader.readFooter(config, filePath, ParquetMetadataConverter.NO_FILTER);
			MessageType schema = readFooter.getFileMetaData().getSchema();
			return schema;
		} catch (Exception e) {
			throw new AppException("",e);
		}
	}
	
	public MessageType parseMessageType(String schema){
		MessageType messageType = MessageTypeParser.parseMessageType(schema);
		return messageType;
	}
	
	
	public ParquetReader<Group> getParquetReader(String file) throws AppException{
		try {
			Path filePath = new Path(file);
			ParquetReader<Group> reader =  ParquetReader.builder(new GroupReadSupport(),filePath).withConf(config).build();
			return reader;
		} catch (Exception e) {
			throw new AppException("",e);
		}
	}
	
	/**
	 * A separate Configuration is used so the projection schema set here does not leak into the
	 * shared one used by the writers.
	 */
	public ParquetReader<Group> getParquetReader(String file,String schema) throws AppException{
		Configuration config = new Configuration();
		config.addResource(this.config);
        // parquet.read.schema limits the columns read to those in the given schema string.
        config.set("parquet.read.schema", schema);
		try {
			Path filePath = new Path(file);
			ParquetReader<Group> reader =  ParquetReader.builder(new GroupReadSupport(),filePath).withConf(config).build();
			return reader;
		} catch (Exception e) {
			throw new AppException("",e);
		}
	}
	/**
	 * Reads a file with a fixed projection of two UTF-8 columns and prints every row; the reader
	 * is closed in finally, so it is released even when a read fails.
	 */
	public void parquetReader(String inPath) throws Exception {
		Configuration config = new Configuration(getConfig());
		GroupReadSupport readSupport = new GroupReadSupport();
		String readSchema = "message Pair {\n" + " required binary left (UTF8);\n" + " required binary right (UTF8);\n}";
		MessageType schema = MessageTypeParser.parseMessageType(readSchema);
		config.set("parquet.read.schema", readSchema);
		readSupport.init(config, null, schema);
		ParquetReader<Group> reader = ParquetReader.builder(readSupport, new Path(inPath)).withConf(config).build();
		Group line = null;
		try {
			while((line=reader.read())!= null){
				System.out.println(line.toString());
			}
		} finally {
			reader.close();
		}
		System.out.println("读取结束");
	}
	
	public List<String> listFile(String file) throws AppException{
		try {
			List<String> files = new ArrayList<String>();
			// With recursion on, listFiles walks all subdirectories and returns files only, so
			// directories never appear in the result; each entry is a fully qualified path string.
			RemoteIterator<LocatedFileStatus>   remoteIterator  = hdfs.listFiles(new Path(file), true);
			while(remoteIterator.hasNext()){
				files.add(remoteIterator.next().getPath().toString());
			}
			return files;
		} catch (IOException e) {
			throw new AppException("hdfs getOutputStream Exception.",e);
		}
	}

	public FileStatus[] listFileStatus(String file) throws AppException{
		try {
			// Lists the direct children only, directories included, unlike listFile, which
			// recurses and returns files alone.
			FileStatus[] fileStatusList = hdfs.listStatus(new Path(file));
			return fileStatusList;
		} catch (IOException e) {
			throw new AppException("hdfs getOutputStream Exception.",e);
		}
	}
	
	/**
	 * The recursive flag is passed straight to FileSystem.listFiles; either way only files are
	 * returned, as LocatedFileStatus entries.
	 */
	public List<FileStatus> listFiles(String file,boolean recursive) throws AppException{
		try {
			List<FileStatus> files = new ArrayList<FileStatus>();
			RemoteIterator<LocatedFileStatus>   remoteIterator  = hdfs.listFiles(new Path(file), recursive);
			while(remoteIterator.hasNext()){
				files.add(remoteIterator.next());
			}
			return files;
		} catch (IOException e) {
			throw new AppException("hdfs getOutputStream Exception.",e);
		}
	}
	
	/**
	 * Runs only the HA directory demo; the other static demos are not called from here.
	 */
	public static void main(String[] args) throws IOException, AppException {
		test();
	}
	
	private static void rename() throws IOException, AppException {
		HdfsConfig conf = new HdfsConfig();
		conf.setFs("fs.defaultFS");
		conf.setUrl("hdfs://10.1.240.175:8020/apps/hbone/");
		HdfsOperator hdfsOperator = new HdfsOperator(conf);
		System.out.println(hdfsOperator.rename("stream_local_test/output/I_LTE_SOCII_HTTP_CELL_15M/201602051000/test1filePrefix_201602051000_SC-201512141127_1454638046.csv.tmp",
		"stream_local_test/output/I_LTE_SOCII_HTTP_CELL_15M/201602051000/test1filePrefix_201602051000_SC-201512141127_1454638046.csv"));
	}
	private static void write() throws IOException, AppException {
		HdfsConfig conf = new HdfsConfig();
		conf.setFs("fs.defaultFS");
		conf.setUrl("hdfs://10.1.240.175:8020/apps/hbone/");
		HdfsOperator hdfsOperator = new HdfsOperator(conf);
		OutputStream os = hdfsOperator.getOutputStream("stream/test_out/001.txt");
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os,"utf-8"));
		String data = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789,;";
		long s = System.currentTimeMillis();
		// Writes 10,000 copies of the line through a buffered UTF-8 writer and prints the elapsed
		// whole seconds; closing the writer also closes the HDFS stream and commits the file.
		for(int i = 0 ; i< 10000 ; i++){
			bw.write(data);
		}
		bw.close();
		System.out.println((System.currentTimeMillis()-s)/1000);
	}
	
	private static void mkInputData() throws IOException, AppException{
		HdfsConfig conf = new HdfsConfig();
		conf.setFs("fs.defaultFS");
		conf.setUrl("hdfs://10.1.240.175:8020/apps/pool/inputer/");
		HdfsOperator hdfsOperator = new HdfsOperator(conf);
		OutputStream os = hdfsOperator.getOutputStream("MLTE_S1U_HTTP/001.txt");
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os,"utf-8"));
		long currentTime = System.currentTimeMillis();
		String msg1 = ",673,10301,11,000000000000000023d40a475638605d,6,460028759592150,358353063199526,15500000000,1,ffffffffffffffffffffffff6441f8a3,ffffffffffffffffffffffff6440264a,2152,2152,106630149,2445316957,9500,";
		String msg2 = ",cmnet.mnc002.mcc460.gprs,103,1446588261683,1446588261683,1,1005,1953,,0,171603560,,61025,0,3084919160,,80,562,3305,6,4,0,0,0,0,0,0,0,0,0,0,131840,0,0,0,1,1,2,36,100,0,0,0,0,0,,1309,1953,1309,0,,19249,61,0,0,0,3,6,200,36,36,90,img.momocdn.com,/album/BB/CC/BBCC4C0A-9C3A-A59B-1B91-72A1A3107D3B_S.webp,,MomoChat/6.4.7 CFNetwork/711.1.16 Darwin/14.0.0,image/webp,,,2184,1,,,,,1,0,0,0,,,,,,,0,,,0,0,0,0,0,0,1,3253,0,0,0,0,0,0,0";
		// Builds 100 CRLF-terminated lines, each made of the current time in seconds, the first
		// fixed fragment, a random number from 1 to 1,000,000 and the second fixed fragment.
		for (int i = 0; i < 100; i++) {
			String line = Constants.getLocalStringBuilder(String.valueOf(currentTime/1000))
					.append(msg1)
					.append((long)(1000000*Math.random()+1))
					.append(msg2)
					.append("\r\n")
					.toString();
			bw.write(line);
		}
		bw.close();
	}
	
	/**
	 * Connects through an HA nameservice, which the constructor turns into dfs.nameservices plus a
	 * failover provider entry, then creates a nested directory under the root.
	 */
	public static void test() throws IOException, AppException{
		HdfsConfig conf = new HdfsConfig();
		conf.setFs("fs.defaultFS");
		conf.setUrl("hdfs://mycluster/apps/sbone");
		conf.setHdfsHA(true);
		conf.setHdfsHAName("mycluster");
		HdfsOperator hdfsOperator = new HdfsOperator(conf);
		hdfsOperator.mkdirs("/dataMigrationTest/sliceTime=20180622/");
	}
	
	private static void write2() throws IOException, AppException {
		HdfsConfig conf = new HdfsConfig();
		conf.setFs("fs.defaultFS");
		// A file: URL makes the same code write to the local filesystem, through the
		// LocalFileSystem mapping set in the constructor.
		conf.setUrl("file:///D:/data/test/access/");
		HdfsOperator hdfsOperator = new HdfsOperator(conf);
		OutputStream os = hdfsOperator.getOutputStream("stream/test_out/001.txt");
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os,"utf-8"));
		String data = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789,;";
		long s = System.currentTimeMillis();
		for(int i = 0 ; i< 100 ; i++){
			bw.write(data);
		}
		bw.close();
		os.close();
		System.out.println((System.currentTimeMillis()-s)/1000);
	}

	/**
	 * @return the config
	 */
	public Configuration getConfig() {
		// Returns the shared instance, not a copy, so any change made by a caller affects every
		// later writer and reader built here.
		return config;
	}

	/**
	 * Close errors are logged rather than thrown; a FileSystem that was never opened is skipped.
	 */
	public void close() {
		try {
			if (null != hdfs) {
				hdfs.close();
				logger.info("hadoop close sucess.");
			}

		} catch (Exception e) {
			logger.error("hadoop close fail.", e);
		}

	}
}
