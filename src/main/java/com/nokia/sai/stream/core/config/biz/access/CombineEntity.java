/*
 * Holds one combine rule whose comma-separated settings are kept as strings and turned into arrays
 * when first requested. getSrcLine, getDestLine, getDestIndexE and getDestDataE each split their
 * string on commas, keep the result in a separate field, and return that same array on later
 * calls. Each string must be set before its getter is first called.
 */
package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Uses default Java serialization, so once built, the cached arrays are written along with the
 * strings.
 */
public class CombineEntity implements Serializable {

	private static final long serialVersionUID = -54503945370462643L;
	private String destCode;
	private String srcLine;
	private String destLine;
	private int destSize;
	private String destIndex;
	private int[] destIndexE;
	private String destData;
	private String[] destDataE;
	private int[] dest;
	private int[] src;
	
	
	public String getDestCode() {
		return destCode;
	}
	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}
	/**
	 * Parses only on the first call. For example, destIndex "2,0,4" gives [2, 0, 4]. An entry that
	 * Integer.parseInt rejects, such as " 4" or the empty entry produced by ",4", throws
	 * NumberFormatException.
	 */
	public int[] getDestIndexE() {
		if(destIndexE==null){
			String _destIndexTmp[] = destIndex.split(",");
			destIndexE = new int[_destIndexTmp.length];
			for(int i=0;i<_destIndexTmp.length;i++){
				destIndexE[i] = Integer.parseInt(_destIndexTmp[i]);
			}
		}
		return destIndexE;
	}
	public String[] getDestDataE() {
		if(destDataE==null){
			destDataE = destData.split(",");
		}
		return destDataE;
	}

	/**
	 * Parses srcLine the same way and caches the result in src. The getter returns int[] even
	 * though the setter takes a String.
	 */
	public int[] getSrcLine() {
		if(src==null){
			String[] _tmp = srcLine.split(",");
			src = new int[_tmp.length];
			for(int i=0;i<_tmp.length;i++){
				src[i]=Integer.parseInt(_tmp[i]);
			}
		}
		return src;
	}
	public void setSrcLine(String srcLine) {
		this.srcLine = srcLine;
	}
	public int[] getDestLine() {
		if(dest==null){
			String[] _tmp = destLine.split(",");
			dest = new int[_tmp.length];
			for(int i=0;i<_tmp.length;i++){
				dest[i]=Integer.parseInt(_tmp[i]);
			}
		}
		return dest;
	}
	public void setDestLine(String destLine) {
		this.destLine = destLine;
	}
	public int getDestSize() {
		return destSize;
	}
	public void setDestSize(int destSize) {
		this.destSize = destSize;
	}
	/**
	 * A cached array prints as null until its getter has run once, because Arrays.toString returns
	 * "null" for a null array.
	 */
	@Override
	public String toString() {
		return "CombineEntity [destCode=" + destCode + ", srcLine=" + srcLine + ", destLine=" + destLine
				+ ", destSize=" + destSize + ", destIndex=" + destIndex + ", destIndexE=" + Arrays.toString(destIndexE)
				+ ", destData=" + destData + ", destDataE=" + Arrays.toString(destDataE) + ", dest="
				+ Arrays.toString(dest) + ", src=" + Arrays.toString(src) + "]";
	}
	
	

}
