/*
 * Closes a file by age or by accumulated character count instead of by lines, reusing
 * FileOutputService's writing and age logic.
 */
package com.nokia.sai.stream.inout.service;

import java.io.Writer;

public class FileOutputServiceCloseBySize extends FileOutputService{
	
	private long maxSize;

	public FileOutputServiceCloseBySize(String bizCode, long sliceTime, String fileName, Writer writer, long maxSize, long timeout) {
		// Passing maxLines 0 switches off the parent's line cap.
		super(bizCode, sliceTime, fileName, writer,0, timeout);
		this.maxSize=maxSize;
	}

	public FileOutputServiceCloseBySize(String bizCode, long sliceTime, String fileName, Writer writer, long maxSize, long timeout,int model) {
		super(bizCode, sliceTime, fileName, writer,0, timeout,model);
		this.maxSize=maxSize;
	}
	
	@Override
	public boolean isCloseTime(long currentTime){
		return isTimeout(currentTime)||isSizeOut();
	}
	
	private boolean isSizeOut(){
		// Zero disables the size cap; the size is the character total counted by the parent's
		// write methods.
		return maxSize!=0&&getCurrentSize()>=maxSize;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

}
