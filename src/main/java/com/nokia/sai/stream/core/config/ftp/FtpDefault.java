/*
 * Extends FtpGroup with a comma-separated ipList, so one block of group settings can stand for
 * several hosts. convert splits the text with StringUtil.split into list, one entry per host.
 */
package com.nokia.sai.stream.core.config.ftp;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FtpDefault extends FtpGroup{
	private static final long serialVersionUID = -4819412040655399730L;
	private String ipList;
	private List<String> list;
	public String getIpList() {
		return ipList;
	}
	public void setIpList(String ipList) {
		this.ipList = ipList;
	}
	public List<String> getList() {
		return list;
	}
	public void setList(List<String> list) {
		this.list = list;
	}
	/**
	 * If ipList is null or blank, list is left as it was; otherwise list is replaced, so repeated
	 * calls never pile up entries.
	 */
	public void convert() throws AppException{
		if(ipList!=null&&ipList.trim().length()>0){
			list = new ArrayList<String>();
			String[] ips  = StringUtil.split(ipList, ",");
			for(String ip:ips){
				list.add(ip);
			}
		}
	}
}
