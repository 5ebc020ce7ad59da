/*
 * Keeps rule text in local files: saveRule and saveJava write an entity's text under
 * ruleCache/<path>/ as a .drl or .formula file, and clearRules deletes that directory. loadRule
 * and loadJava gather matching files through the recursive listFiles and read each one back into a
 * new entity. Read errors in the load methods are printed and that file is skipped rather than
 * thrown, so callers can get a partial result.
 */
package com.nokia.sai.stream.engine.util;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.MetaJavaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaRuleEntity;
import com.nokia.sai.stream.core.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RuleUtil {

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(RuleUtil.class);

	/**
	 * Removes the same ruleCache/<path>/ directory that saveRule and saveJava write into, together
	 * with everything in it.
	 */
	public static void clearRules(final String path) throws AppException {
		StringBuilder fullPath = Constants.getLocalStringBuilder();
		fullPath.append("ruleCache/").append("/")
				.append(path).append("/");

		FileUtil.deletePath(fullPath.toString());
	}

	/**
	 * Writes the DRL text, encoded with the platform default charset by getBytes(), to the
	 * directory plus ruleName plus .drl; for path a and rule r1 the file is ruleCache//a/r1.drl.
	 */
	public static void saveRule(final String path, final MetaRuleEntity rule)
			throws AppException {

		StringBuilder fullPath = Constants.getLocalStringBuilder();
		fullPath.append("ruleCache/").append("/")
				.append(path).append("/");

		String fullPathStr = fullPath.toString();

		StringBuilder fileName = Constants.getLocalStringBuilder(fullPathStr);
		fileName.append(rule.getRuleName());
		fileName.append(".drl");

		File file = new File(fileName.toString());
		// The directory is created before the write so the new file has a parent directory to go
		// into.
		FileUtil.createPathByCheck(fullPathStr);

		ByteBuffer buffer = ByteBuffer.wrap(rule.getRuleDrl().getBytes());
		try {
			FileUtil.saveFile(buffer, file);
		} catch (Exception e) {
			// Any write failure becomes an AppException that names the target file.
			throw new AppException("save file error:" + fileName, e);
		}

		logger.info("save rule file:" + fileName);

	}

	/**
	 * Same layout as saveRule, but the file is named after the source code with a .formula suffix
	 * and holds the calculate string; loadJava looks for exactly that name.
	 */
	public static void saveJava(final String path, final MetaJavaEntity javaEntity)
			throws AppException {

		StringBuilder fullPath = Constants.getLocalStringBuilder();
		fullPath.append("ruleCache/").append("/")
				.append(path).append("/");

		String fullPathStr = fullPath.toString();

		StringBuilder fileName = Constants.getLocalStringBuilder(fullPathStr);
		fileName.append(javaEntity.getSourceCode());
		fileName.append(".formula");

		File file = new File(fileName.toString());
		FileUtil.createPathByCheck(fullPathStr);

		ByteBuffer buffer = ByteBuffer.wrap(javaEntity.getCalculateString().getBytes());
		try {
			FileUtil.saveFile(buffer, file);
		} catch (Exception e) {
			throw new AppException("save file error:" + fileName, e);
		}

		logger.info("save rule file:" + fileName);

	}

	/**
	 * Reads every .drl file under path, subdirectories included, into a new MetaRuleEntity. The
	 * rule name keeps the suffix, so a rule saved as r1 loads back as r1.drl. An empty tree gives
	 * an empty list.
	 */
	public static List<MetaRuleEntity> loadRule(final String path)
			throws AppException {

		List<File> drlFileList = new ArrayList<File>();
		listFiles(new File(path), drlFileList, ".drl");

		List<MetaRuleEntity> ruleList = new ArrayList<MetaRuleEntity>();

		for (File file : drlFileList) {
			int tempchar;
			StringBuilder sb = Constants.getLocalStringBuilder();
			Reader reader = null;
			try {
				// InputStreamReader without a charset decodes with the platform default, the same
				// default getBytes() uses when the save methods write.
				reader = new InputStreamReader(new FileInputStream(file));

				while ((tempchar = reader.read()) != -1) {
					sb.append((char) tempchar);
				}
				
				MetaRuleEntity ruleEntity = new MetaRuleEntity();
				ruleEntity.setRuleName(file.getName());
				ruleEntity.setRuleDrl(sb.toString());
				ruleList.add(ruleEntity);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The close in finally runs whether or not reading failed; an error while closing
				// is only printed.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return ruleList;

	}
	
	/**
	 * Reads the file named sourceCode plus .formula found anywhere under path. With no match or a
	 * failed read, the returned entity is still not null but its source code and calculate string
	 * are never set. If several subdirectories hold that name, the last one read wins.
	 */
	public static MetaJavaEntity loadJava(final String path, final String sourceCode)
			throws AppException {

		List<File> formulaFileList = new ArrayList<File>();
		listFiles(new File(path), formulaFileList, ".formula");
		
		String fileName = sourceCode + ".formula";
		
		MetaJavaEntity result = new MetaJavaEntity();

		for (File file : formulaFileList) {
			
			if(!file.getName().equals(fileName))
				continue;
			
			
			int tempchar;
			StringBuilder sb = Constants.getLocalStringBuilder();
			Reader reader = null;
			try {
				reader = new InputStreamReader(new FileInputStream(file));

				while ((tempchar = reader.read()) != -1) {
					sb.append((char) tempchar);
				}
				
				
				result.setSourceCode(sourceCode);
				result.setCalculateString(sb.toString());

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;

	}

	/**
	 * Depth-first walk: the filter keeps directories and files ending in suffix, directories are
	 * recursed into, and files are appended to result in the order listFiles returns them.
	 */
	private static void listFiles(File dir, List<File> result,
			final String suffix) {
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix) || file.isDirectory()) {
					return true;
				}
				return false;
			}

		});

		for (File file : files) {
			if (file.isDirectory()) {
				listFiles(file, result, suffix);
			} else {
				result.add(file);
			}
		}

	}

	/**
	 * Prints the name and text of each rule found under ruleCache/ to standard output.
	 */
	public static void main(String[] args) throws AppException {
		List<MetaRuleEntity> ruleList = RuleUtil.loadRule("ruleCache/");

		for (MetaRuleEntity rule : ruleList) {
			System.out.println(rule.getRuleName());
			System.out.println(rule.getRuleDrl());
		}
	}

}
