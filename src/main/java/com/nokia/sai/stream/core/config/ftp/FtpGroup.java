package com.nokia.sai.stream.core.config.ftp;

import com.nokia.sai.stream.core.entity.GroupEntity;
import com.nokia.sai.stream.core.util.CryptUtils;

public class FtpGroup extends GroupEntity {

	private static final long serialVersionUID = 1343168317005094282L;

	private int timeOut;
	private String charset;
	private String model;
	private int dataShares;
	private boolean isFtp;
	private int maxConnectSize = -1;

	public boolean isFtp() {
		return isFtp;
	}

	public void setFtp(boolean isFtp) {
		this.isFtp = isFtp;
	}

	/**
	 * @return the timeOut
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * @param timeOut
	 *            the timeOut to set
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset
	 *            the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return the dataShares
	 */
	public int getDataShares() {
		return dataShares;
	}

	/**
	 * @param dataShares
	 *            the dataShares to set
	 */
	public void setDataShares(int dataShares) {
		this.dataShares = dataShares;
	}

	public int getMaxConnectSize() {
		return maxConnectSize;
	}

	public void setMaxConnectSize(int maxConnectSize) {
		this.maxConnectSize = maxConnectSize;
	}

	@Override
	public String toString() {
		return "FtpGroup [timeOut=" + timeOut + ", charset=" + charset + ", model=" + model + ", dataShares="
				+ dataShares + ", isFtp=" + isFtp + "," + super.toString() + "]";
	}

	/**
	 * Copies the set values of this group onto the given group, decrypting
	 * the password first when isCrypt is true.
	 * 
	 * @param group
	 * @param isCrypt
	 * @throws Exception
	 */
	public void copySettingsTo(FtpGroup group, boolean isCrypt) throws Exception {
		if (super.getPort() >= 0) {
			group.setPort(super.getPort());
		}
		if (super.getPassword() != null && super.getPassword().length() > 0) {
			if (isCrypt) {
				String passwd = CryptUtils.getInstance("DES").decrypt(super.getPassword(), "changeme");
				group.setPassword(passwd);
			} else {
				group.setPassword(super.getPassword());
			}
		}
		if (super.getUser() != null && super.getUser().trim().length() > 0) {
			group.setUser(super.getUser());
		}
		if (this.charset != null && this.charset.trim().length() > 0) {
			group.setCharset(charset);
		}

		if (this.model != null && this.model.trim().length() > 0) {
			group.setModel(model);
		}

		if (this.timeOut > 0) {
			group.setTimeOut(timeOut);
		}
		if (dataShares > 0) {
			group.setDataShares(dataShares);
		} else if (group.getDataShares() > 0) {
			group.setDataShares(group.getDataShares());
		} else {
			group.setDataShares(1);
		}
		group.setFtp(isFtp);
	}

}
