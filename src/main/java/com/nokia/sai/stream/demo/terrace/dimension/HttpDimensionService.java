/*
 * Enriches an XDR record with dimension-table ids. It first adds an hour-level "report_Time"
 * derived from "procedureEndtime". It then looks up cell, eNodeB IP, SGW IP, VIP user, subscriber
 * code and terminal rows through the model service and stores each oid it finds as an attribute,
 * with -1L marking a missing key or no match. Objects that are not XdrEntity pass through
 * untouched, and any failure is rethrown as AppException.
 */
package com.nokia.sai.stream.demo.terrace.dimension;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.AppLogger;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;
import com.nokia.sai.dimension.commons.logger.AppLoggerFactory;
import com.nokia.sai.dimension.model.Ecell;
import com.nokia.sai.dimension.model.EnodebIpaddr;
import com.nokia.sai.dimension.model.SgwIpaddr;
import com.nokia.sai.dimension.model.Subcode;
import com.nokia.sai.dimension.model.Subscriber;
import com.nokia.sai.dimension.model.Terminal;
import com.nokia.sai.dimension.model.VipUser;
import com.nokia.sai.stream.core.entity.XdrEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 维表操作，通过DimensionModelService 实体可以方便的操作 所有的维表
 *
 */
public class HttpDimensionService implements DimensionService {

	private static final AppLogger logger = AppLoggerFactory.getLogger(HttpDimensionService.class);

	@Override
	public <T> T handleDimension(T t, DimensionModelService dimensionService) throws AppException {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// formats to hour precision in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		if (t instanceof XdrEntity) {
			XdrEntity lteReport = (XdrEntity) t;
			try {
				if (lteReport.getAttr2Long("procedureEndtime") != null) {
					// The Date constructor reads the attribute as epoch milliseconds.
					lteReport.addAttr("report_Time", sdf.format(new Date(lteReport.getAttr2Long("procedureEndtime"))));
				}

				this.setEcellOid(lteReport, dimensionService);
				this.setENodeIpAddOid(lteReport, dimensionService);
				this.setSgwIpAddOid(lteReport, dimensionService);
				this.setVipUserOid(lteReport, dimensionService);
				this.setSubCodeOid(lteReport, dimensionService);
				this.setTerminalOid(lteReport, dimensionService);

			} catch (Exception e) {
				// Helpers after the failing one do not run, but attributes already added stay on
				// the record.
				throw new AppException(e.getMessage(), e);
			}
		}

		return t;
	}

	/**
	 * Performs a two-step lookup: the msisdn finds a subscriber oid, which then keys the VIP user
	 * table. vipuserOid is written as -1L for a blank msisdn, but is not written at all when no
	 * subscriber oid comes back.
	 */
	private void setVipUserOid(XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		String msisdn = lteReport.getAttr2String("msisdn");
		Subscriber subscriber = null;

		if (msisdn != null && !"".equals(msisdn)) {
			subscriber = (Subscriber) Subscriber.getInstance(Subscriber.class);
			subscriber.setMsisdn(msisdn, true);

			subscriber = (Subscriber) dimensionService.handleDimension(subscriber);
			Long subscriberOid = subscriber.getOid();

			if (subscriberOid != null) {
				VipUser user = (VipUser) VipUser.getInstance(VipUser.class);
				user.setSubscriberOid(subscriberOid, true);
				user = (VipUser) dimensionService.handleDimension(user);

				lteReport.addAttr("vipuserOid", user.getOid() == null ? -1L : user.getOid());

				if (user.getOid() != null && user.getOid() != -1) {
				}
			}
		} else {
			lteReport.addAttr("vipuserOid", -1L);
		}
	}

	/**
	 * Tries msisdn prefixes of 5, 6 and 7 characters and then the whole msisdn, stopping at the
	 * first match. For "1234567890", "12345" is queried first; on a miss it tries "123456", then
	 * "1234567", then "1234567890". Each attempt rewrites subcodeOid, so it ends as the matching
	 * oid or -1L. An msisdn shorter than 5 characters is never queried and adds no subcodeOid.
	 */
	private void setSubCodeOid(XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		String msisdn = lteReport.getAttr2String("msisdn");

		if (msisdn != null) {
			Subcode subCode = (Subcode) Subcode.getInstance(Subcode.class);
			boolean goQuery = false;
			if (msisdn.length() >= 5) {
				String subcodeCodeAtfive = msisdn.substring(0, 5);
				goQuery = getSubcodeOid(subCode, subcodeCodeAtfive, lteReport, dimensionService);
			}

			if (goQuery && msisdn.length() >= 6) {
				String subcodeCodeAtsix = msisdn.substring(0, 6);
				goQuery = getSubcodeOid(subCode, subcodeCodeAtsix, lteReport, dimensionService);
			}

			if (goQuery && msisdn.length() >= 7) {
				String subcodeCodeAtseven = msisdn.substring(0, 7);
				goQuery = getSubcodeOid(subCode, subcodeCodeAtseven, lteReport, dimensionService);
			}

			if (goQuery) {
				getSubcodeOid(subCode, msisdn, lteReport, dimensionService);
			}
		}
	}

	/**
	 * Builds a fresh Subcode query in place of the passed instance, keyed by the given prefix. It
	 * returns true when the lookup found nothing (a null or -1 oid), which tells the caller to try
	 * the next longer prefix.
	 */
	private boolean getSubcodeOid(Subcode sbc, String msisdn, XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		sbc = (Subcode) Subcode.getInstance(Subcode.class);
		sbc.setSubcodeCode(msisdn, true);
		sbc = (Subcode) dimensionService.handleDimension(sbc);

		lteReport.addAttr("subcodeOid", sbc.getOid() == null ? -1L : sbc.getOid());
		boolean goQuery = (sbc.getOid() == null || sbc.getOid() == -1);

		return goQuery;
	}

	private void setTerminalOid(XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		String imei = lteReport.getAttr2String("imei");
		// Only the first 8 characters of the imei key the terminal table. Shorter or missing
		// values get -1L and an empty name.
		if (imei != null && imei.length() >= 8) {

			Terminal terminal = (Terminal) Terminal.getInstance(Terminal.class);
			terminal.setTerminalCode(imei.substring(0, 8), true);
			terminal.setWriteTable(false);
			terminal = (Terminal) dimensionService.handleDimension(terminal);

			lteReport.addAttr("terminalOid", terminal.getOid() == null ? -1L : terminal.getOid());
			lteReport.addAttr("terminalName", terminal.getTerminalName());

		} else {
			lteReport.addAttr("terminalOid", -1L);
			lteReport.addAttr("terminalName", "");
		}
	}

	/**
	 * 根据小区CGI查询基站维表，写入ecellOid和cityOid
	 *
	 * @param lteReport
	 * @param dimensionService
	 * @throws Exception
	 */
	private void setEcellOid(XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		String cellId = lteReport.getAttr2String("cellId");

		// cityOid falls back to -1L on its own, so a matched cell with no city gives a real
		// ecellOid and a cityOid of -1L.
		if (cellId != null && !"".equals(cellId)) {
			Ecell ecell = (Ecell) Ecell.getInstance(Ecell.class);
			ecell.setEcellCgi(cellId, true);
			ecell.setWriteTable(false);
			ecell = (Ecell) dimensionService.handleDimension(ecell);
			lteReport.addAttr("ecellOid", ecell.getOid() == null ? -1L : ecell.getOid());
			lteReport.addAttr("cityOid", ecell.getCityOid() == null ? -1L : ecell.getCityOid());
		} else {
			lteReport.addAttr("ecellOid", -1L);
			lteReport.addAttr("cityOid", -1L);
		}

	}

	private void setENodeIpAddOid(XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		String enbSgsnIpAddr = lteReport.getAttr2String("enbSgsnIpAdd");

		if (enbSgsnIpAddr != null && !"".equals(enbSgsnIpAddr)) {
			EnodebIpaddr ipaddr = (EnodebIpaddr) EnodebIpaddr.getInstance(EnodebIpaddr.class);
			// 去掉前导的f后按十六进制解析
			String num = enbSgsnIpAddr.toLowerCase().replaceAll("^f*", "");

			// Example: "FFFF0A000001" becomes "0a000001", which parses as 2684354561. Only leading
			// f characters are removed. A value made only of f characters leaves "" and gets -1L.
			// A non-hex character makes parseLong throw, and handleDimension rethrows that as
			// AppException.
			if (!"".equals(num)) {
				ipaddr.setEnodebIpCode(Long.parseLong(num, 16), true);
				ipaddr.setWriteTable(false);
				ipaddr = (EnodebIpaddr) dimensionService.handleDimension(ipaddr);
				lteReport.addAttr("enodebIpaddrOid", ipaddr.getOid() == null ? -1L : ipaddr.getOid());
			} else {
				lteReport.addAttr("enodebIpaddrOid", -1L);
			}
		} else {
			lteReport.addAttr("enodebIpaddrOid", -1L);
		}
	}

	private void setSgwIpAddOid(XdrEntity lteReport, DimensionModelService dimensionService) throws Exception {
		String sgwGgsnIpAdd = lteReport.getAttr2String("sgwGgsnIpAdd");

		if (sgwGgsnIpAdd != null && !"".equals(sgwGgsnIpAdd)) {
			SgwIpaddr ipaddr = (SgwIpaddr) SgwIpaddr.getInstance(SgwIpaddr.class);
			// 去掉前导的f后按十六进制解析
			String num = sgwGgsnIpAdd.toLowerCase().replaceAll("^f*", "");

			// This uses the same stripping and hex parsing as the eNodeB address, with the same
			// -1L and exception cases.
			if (!"".equals(num)) {
				ipaddr.setSgwIpCode(Long.parseLong(num, 16), true);
				ipaddr.setWriteTable(false);
				ipaddr = (SgwIpaddr) dimensionService.handleDimension(ipaddr);

				lteReport.addAttr("sgwIpaddrOid", ipaddr.getOid() == null ? -1L : ipaddr.getOid());
			} else {
				lteReport.addAttr("sgwIpaddrOid", -1L);
			}
		} else {
			lteReport.addAttr("sgwIpaddrOid", -1L);
		}
	}

}
