/*
 * Holds one named ftp configuration as read from XML: a default block whose ip list stands for
 * many hosts, plus explicit groups. convert expands the default block into one FtpGroup per ip and
 * merges the explicit groups into that set by host and port. It then replaces groups with the
 * merged set, so groups and groupMap end up holding the same FtpGroup objects.
 */
package com.nokia.sai.stream.core.config.ftp;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.CryptUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FtpConfig implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private boolean isCrypt;
	
	private FtpDefault defaultConf;
	
	private List<FtpGroup> groups;
	
	/**
	 * Keyed by host + "|" + port; for example, host h1 on port 21 gives "h1|21". Null until
	 * convert runs.
	 */
	private HashMap<String,FtpGroup> groupMap;

	public HashMap<String, FtpGroup> getGroupMap() {
		return groupMap;
	}

	public void setGroupMap(HashMap<String, FtpGroup> groupMap) {
		this.groupMap = groupMap;
	}

	public boolean isCrypt() {
		return isCrypt;
	}

	public void setCrypt(boolean isCrypt) {
		this.isCrypt = isCrypt;
	}

	public FtpDefault getDefaultConf() {
		return defaultConf;
	}

	public void setDefaultConf(FtpDefault defaultConf) {
		this.defaultConf = defaultConf;
	}

	public List<FtpGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<FtpGroup> groups) {
		this.groups = groups;
	}

	@Override
	public String toString() {
		return "FtpConfig [isCrypt=" + isCrypt + ", defaultConf=" + defaultConf
				+ ", groups=" + groups + "]";
	}

	/**
	 * Any failure, checked or unchecked, is wrapped in one AppException, so one bad group stops
	 * the whole conversion.
	 */
	public void convert() throws AppException {
		try {
			initGroupMap();
		} catch (Exception e) {
			throw new AppException("FtpConfig convert error,please check  groups!",e);
		}
	}
	
	private void initGroupMap() throws AppException{
        groupMap = new HashMap<String,FtpGroup>();
        
        if(this.defaultConf != null){
            this.defaultConf.convert();
            // FtpDefault.convert fills this list only when ipList is non-blank; if the list is
            // null or empty, no groups come from the default block.
            List<String> ips = this.defaultConf.getList();
            if(ips != null && ips.size() > 0)
            for(String ip:ips){
                FtpGroup group = new FtpGroup();
                group.setHost(ip);
                group.setPort(this.defaultConf.getPort());
                group.setUser(this.defaultConf.getUser());
				// With isCrypt on, a null or blank default password is left unset rather than
				// decrypted, and a decrypt IOException aborts with AppException.
				if(isCrypt){
					if(this.defaultConf!=null&&this.defaultConf.getPassword()!=null&&this.defaultConf.getPassword().trim().length()>0){
						String password = null;
						try {
							password = CryptUtils.getInstance("DES").decrypt(this.defaultConf.getPassword(),"CHANGE_ME_DES_KEY");
						} catch (IOException e) {
							throw new AppException("FtpConfig initGroupMap decrypt passwd error,",e);
						}
						group.setPassword(password);
					}
				}else{
					group.setPassword(this.defaultConf.getPassword());
				}

                group.setTimeOut(this.defaultConf.getTimeOut());
                group.setCharset(this.defaultConf.getCharset());
                group.setModel(this.defaultConf.getModel());
                group.setMaxConnectSize(this.defaultConf.getMaxConnectSize());
                group.setDataShares(this.defaultConf.getDataShares());
                group.setFtp(defaultConf.isFtp());
                // An ip listed twice yields the same key, so the later group replaces the earlier
                // one.
                groupMap.put(ip+"|"+group.getPort(), group);
            }
        }
        
        if(this.groups != null && this.groups.size() > 0){
        	for(FtpGroup group:this.groups){
        		String ip = group.getHost();
        		Integer port = group.getPort();
        		// Explicit groups with no host, or with a null or zero port, are skipped without
        		// any error.
        		if(ip == null || ip.trim().length() == 0)continue;
        		if(port == null || port.intValue() == 0)continue;
        		String key = ip+"|"+port;
        		// On a key clash the group built from defaultConf stays in the map, and the explicit
        		// group's set values are copied onto it.
        		if(groupMap.containsKey(key)){
        			FtpGroup ftpGroup = groupMap.get(key);
        			try {
						group.copySettingsTo(ftpGroup,isCrypt);
					} catch (Exception e) {
						throw new AppException("ftpconfig group init error,ip:"+ip,e);
					}
        			continue;
        		}else{
                    groupMap.put(key, group);
        		}
        	}
        }
        
        // groups is rebuilt from the map values, so its order follows HashMap iteration rather
        // than the XML. An explicit group that merged into a default one no longer appears in it.
        groups = new ArrayList<FtpGroup>();
        for(FtpGroup fg:groupMap.values()){
        	groups.add(fg);
        }
	}

}
