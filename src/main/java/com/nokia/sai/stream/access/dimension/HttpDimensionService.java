/*
 * Performs the same ecell-OID lookup as HttpDimension, but as a DimensionServiceAbs driven through
 * handleDimension. handleDimension casts its argument to QueueEntity, stores it in queueE and
 * reads the CELL_ID column index from the inherited getMap(). ecellOid then resolves an Ecell and
 * writes its OID into the ECELL_OID column of that same record. The remaining private methods each
 * build one dimension model, have the service handle it and log when its OID is -1;
 * handleDimension calls none of them.
 */
package com.nokia.sai.stream.access.dimension;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.model.City;
import com.nokia.sai.dimension.model.Ecell;
import com.nokia.sai.dimension.model.EnodebIpaddr;
import com.nokia.sai.dimension.model.Hss;
import com.nokia.sai.dimension.model.HssIpaddr;
import com.nokia.sai.dimension.model.MmeIpaddr;
import com.nokia.sai.stream.access.abs.DimensionServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Random;

public class HttpDimensionService extends DimensionServiceAbs {

	private static final long serialVersionUID = 4252973149121298593L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(HttpDimensionService.class);
	/**
	 * Holds the record being handled. handleDimension sets it and ecellOid reads it back, so the
	 * two calls share state on this instance.
	 */
	QueueEntity queueE;
	public HttpDimensionService() {
	}

	@Override
	public <T> T handleDimension(T t, DimensionModelService dimensionModelService) throws AppException {
		try {
			// An argument that is not a QueueEntity fails this cast, and the ClassCastException is
			// wrapped below.
			queueE = (QueueEntity)t;
			String[] datasplite = queueE.getDataSplit();
			// A missing CELL_ID mapping yields a null Integer whose unboxing throws
			// NullPointerException.
			int index = super.getMap().get("CELL_ID");
			ecellOid(datasplite[index],dimensionModelService);
			return t;
		} catch (Exception e) {
			// Uses the dimension-commons AppException imported here, with an empty message and the
			// cause attached.
			throw new AppException("",e);
		}
	}
	/**
	 * Precondition: queueE must already hold the record whose cellId is passed in, since the OID
	 * is written into queueE's data.
	 */
	private void ecellOid(String cellId,DimensionModelService dimensionModelService) throws Exception{
		Ecell ecell =(Ecell) com.nokia.sai.dimension.model.Ecell.getInstance(Ecell.class);
		ecell.setWriteTable(true);
		ecell.setEcellEciCode(cellId, true);
		dimensionModelService.handleDimension(ecell);
		String[] datasplite = queueE.getDataSplit();
		int index = super.getMap().get("ECELL_OID");
		// The OID is stored as decimal text, whatever value the dimension service left on the
		// ecell.
		datasplite[index] = String.valueOf(ecell.getOid());
	}
	/**
	 * Looks up a caller-supplied city code and logs one of two messages: "not found" for OID -1,
	 * otherwise the code together with its OID.
	 */
	private void testCity(String cityCode,DimensionModelService dimensionModelService) throws Exception {
		City city = (City) com.nokia.sai.dimension.model.City.getInstance(City.class);
		city.setWriteTable(true);
		city.setCityCode(cityCode, true);
		dimensionModelService.handleDimension(city);
		if(city.getOid()== -1){
			logger.info("city not found---------" + city.getCityCode());
		}
		if(city.getOid() != -1){
			logger.info("city found---------" + city.getCityCode() + "......" + city.getOid());
		}
	}
	private void testEcell(DimensionModelService dimensionModelService) throws Exception{
		Ecell ecell =(Ecell) Ecell.getInstance(Ecell.class);
		ecell.setWriteTable(false);
		try {
			// nextInt(1000000) gives a value from 0 to 999999, converted to a string code. If
			// setting it throws, the trace is printed and the lookup still runs with whatever code
			// the ecell holds.
			ecell.setEcellEciCode(new Random().nextInt(1000000)+"", true); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dimensionModelService.handleDimension(ecell);
		if(ecell.getOid() == -1){
			logger.info("ecell not found---------" + ecell.getEcellEciCode());
		}
		if(ecell.getOid() != -1){
		}
	}
	private void testHssIpaddr(DimensionModelService dimensionModelService) throws Exception, AppException {
		
		HssIpaddr hssIpaddr = (HssIpaddr) com.nokia.sai.dimension.model.HssIpaddr.getInstance(HssIpaddr.class);
		try {
			// The random code runs from 0 to 999999, widened to long, and setWriteTable(false) is
			// applied after the code is set.
			hssIpaddr.setHssIpCode((long) new Random().nextInt(1000000), true); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		hssIpaddr.setWriteTable(false);
		// Unlike the Ecell lookups, the object returned by handleDimension replaces the local
		// reference before its OID is checked.
		hssIpaddr = (HssIpaddr) dimensionModelService.handleDimension(hssIpaddr);
		if(hssIpaddr.getOid() == -1){
			logger.info("hssIpaddr not found---------" + hssIpaddr.getHssIpCode());
		}
	}
	private void testMmeIpaddr(DimensionModelService dimensionModelService) throws Exception, AppException {
		MmeIpaddr mmeIpaddr = (MmeIpaddr) com.nokia.sai.dimension.model.MmeIpaddr.getInstance(MmeIpaddr.class);
		try {
			// This range is ten times wider, from 0 to 9999999.
			mmeIpaddr.setMmeIpCode((long) new Random().nextInt(10000000), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mmeIpaddr.setWriteTable(false);
		mmeIpaddr = (MmeIpaddr) dimensionModelService.handleDimension(mmeIpaddr);
		if(mmeIpaddr.getOid() == -1){
			logger.info("mmeIpaddr not found---------" + mmeIpaddr.getMmeIpCode());
		}
	}
	private void testHss(DimensionModelService dimensionModelService) throws Exception, AppException {
		Hss hss = (Hss) com.nokia.sai.dimension.model.Hss.getInstance(Hss.class);
		try {
			// The name is the decimal text of a value from 0 to 99999.
			hss.setHssNameCh("" + new Random().nextInt(100000), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		hss.setWriteTable(false);
		hss =  (Hss) dimensionModelService.handleDimension(hss);
		if(hss.getOid() == -1){
			logger.info("hss not found---------" + hss.getHssNameCh());
		}
	}
	private void testEnodebIpaddr(DimensionModelService dimensionModelService) throws Exception, AppException {
		EnodebIpaddr enodebIpaddr= (EnodebIpaddr) com.nokia.sai.dimension.model.EnodebIpaddr.getInstance(EnodebIpaddr.class);
		try {
			// The code runs from 0 to 99999, and the result of handleDimension is checked for OID
			// -1 as in the other lookups.
			enodebIpaddr.setEnodebIpCode((long) new Random().nextInt(100000), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		enodebIpaddr.setWriteTable(false);
		enodebIpaddr =  (EnodebIpaddr) dimensionModelService.handleDimension(enodebIpaddr);
		if(enodebIpaddr.getOid() == -1){
			logger.info("enodebIpaddr not found---------" + enodebIpaddr.getEnodebIpCode());
		}
	}

}
