/*
 * Accepts directory entries whose names end with a configured suffix and fully match a name regex.
 * A suffixed name that fails the regex is rejected, and when regDelete is "yes" that file and its
 * companion data file are deleted during the listing.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class FileFilter implements FilenameFilter{
	
	private static final AppLogger logger=AppLoggerFactory.getLogger(FileFilter.class);
	
	private String suffix;
	
	private String fileNameRegex;
	
	private String dataFileExtName;

	private String regDelete;
	
	/**
	 * The array needs at least three elements: suffix, file-name regex, then the data-file
	 * extension.
	 */
	public FileFilter(String[] suffix,String regDelete){
		this.suffix = suffix[0];
		this.fileNameRegex =suffix[1];
		this.dataFileExtName = suffix[2];
		this.regDelete = regDelete;
	}

	public boolean accept(File file, String name) {
		if(!name.endsWith(suffix)){
			return false;
		}
		// Pattern.matches compiles the regex on each call and requires the whole name to match.
		if(!Pattern.matches(fileNameRegex, name)){
			try {
				if("yes".equals(regDelete)){
					new File(file.getAbsolutePath()+File.separator+name).delete();
					// The name is cut at the suffix that ends it, for example "x.ok" with
					// ".ok" and ".dat" gives "x.dat".
					String dateFileName = (file.getAbsolutePath()+File.separator+name).substring(0, (file.getAbsolutePath()+File.separator+name).lastIndexOf(suffix)) + dataFileExtName;
					new File(dateFileName).delete();
				}
			} catch (Exception e) {
				logger.info("FileFilter accept error,file="+file.getAbsolutePath()+File.separator+name,e);
			}
			return false;
		}
		return true;
	}

}
