/*
 * Enriches an XDR record with dimension keys. handleDimension stores the record in the xdr field,
 * then resolves its tracking area, cell and terminal through the supplied DimensionModelService,
 * in that order. Each step writes the resolved oid attributes back onto the same record, which is
 * then returned. The helpers share the record only through the xdr field, so that field has to be
 * assigned before they run. The test methods build City, Ecell, HssIpaddr, MmeIpaddr, Hss or
 * EnodebIpaddr lookups from random codes with the write-table flag off, and log the code when the
 * resulting oid is -1.
 */
package com.nokia.sai.stream.demo.terrace.dimension;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.AppLogger;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;
import com.nokia.sai.dimension.commons.logger.AppLoggerFactory;
import com.nokia.sai.dimension.model.City;
import com.nokia.sai.dimension.model.Ecell;
import com.nokia.sai.dimension.model.EnodebIpaddr;
import com.nokia.sai.dimension.model.Hss;
import com.nokia.sai.dimension.model.HssIpaddr;
import com.nokia.sai.dimension.model.MmeIpaddr;
import com.nokia.sai.dimension.model.Ta;
import com.nokia.sai.dimension.model.Terminal;
import com.nokia.sai.stream.core.entity.XdrEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

public class TestDimensionServiceImpl implements DimensionService {
	private static final AppLogger logger = AppLoggerFactory.getLogger(TestDimensionServiceImpl.class);
	/**
	 * Record being enriched; it is replaced on every handleDimension call and read by the
	 * set...Oid helpers.
	 */
	private XdrEntity xdr;

	@Override
	public <T> T handleDimension(T data, DimensionModelService handler) throws AppException

	{
		// Anything that is not an XdrEntity fails here with ClassCastException, before any lookup
		// runs.
		this.xdr = (XdrEntity) data;
		// An AppException from the TA or cell lookup ends the call here and the later steps are
		// skipped; the terminal lookup catches its own.
		setTaOid(handler);
		setEcellOid(handler);
		setTerminalOid(handler);
		return data;

	}

	/**
	 * Gives each thread its own SimpleDateFormat, since a SimpleDateFormat instance keeps mutable
	 * state and is not meant to be shared between threads.
	 */
	protected ThreadLocal<DateFormat> sdf = new ThreadLocal<DateFormat>() {
		protected synchronized DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	private void setTerminalOid(DimensionModelService handler) throws AppException
	{
		Terminal c = (Terminal) Terminal.getInstance(Terminal.class);
		// the terminal is identified by the first 8 digits of the IMEI
		String knownImei = xdr.getAttr2String("imei");
		// For example, "123456789012345" becomes "12345678", while a value shorter than 8
		// characters is used whole.
		if(knownImei.length() >= 8)
		{
			knownImei = knownImei.substring(0, 8);
		}
		c.setTerminalCode(knownImei, true);
		try
		{
			// If the lookup throws, the trace is printed and the oid of the terminal built above
			// is still written to the record.
			c = (Terminal) handler.handleDimension(c);
		} catch (AppException e)
		{

			e.printStackTrace();
		}

		xdr.addAttr("terminalOid",c.getOid());
	}

	private void setEcellOid(DimensionModelService handler) throws AppException
	{
		Ecell c = (Ecell) Ecell.getInstance(Ecell.class);
		// The cell lookup passes true for the write-table flag, whereas the TA lookup and the test
		// lookups pass false.
		c.setWriteTable(true);
		try
		{
			c.setEcellEciCode(xdr.getAttr2String("cellId"), true);
		} catch (Exception e)
		{
			e.printStackTrace();
			// When the cell code cannot be set, none of ecellOid, cityOid or townOid is added, and
			// handleDimension goes on to the terminal step.
			return;
		}
		c = (Ecell) handler.handleDimension(c);
		
		// One cell lookup supplies three attributes: the cell's own oid plus the city and town
		// oids held on the returned Ecell.
		xdr.addAttr("ecellOid",c.getOid());
		xdr.addAttr("cityOid",c.getCityOid());
		xdr.addAttr("townOid",c.getTownOid());
	}

	private void setTaOid(DimensionModelService handler) throws AppException
	{
		Ta c = (Ta) Ta.getInstance(Ta.class);
		c.setWriteTable(false);
		try
		{
			c.setTaCode(xdr.getAttr2String("tac"), true);
		} catch (Exception e)
		{
			e.printStackTrace();
			// On this path the record gets no taOid, but the cell and terminal steps still run.
			return;
		}
		c = (Ta) handler.handleDimension(c);
		xdr.addAttr("taOid",c.getOid());
	}

	private void testCity10(DimensionModelService handler) throws AppException
	{
		City city = (City) City.getInstance(City.class);
		city.setWriteTable(false);
		// Draws a code from 0 to 9, so lookups repeat a small set of city codes; testCity below
		// draws from 0 to 999999.
		int ran = new Random().nextInt(10);
		city.setCityCode(ran + "", true);
		city = (City) handler.handleDimension(city);
		if (city.getOid() == -1)
		{
		}
	}

	private void testCity(DimensionModelService handler) throws AppException
	{
		City city = (City) City.getInstance(City.class);
		city.setWriteTable(false);
		int ran = new Random().nextInt(1000000);
		city.setCityCode(ran + "", true);
		handler.handleDimension(city);
		// -1 is the oid these test lookups treat as not found, and only then is the code logged.
		if (city.getOid() == -1)
		{
			logger.info("city not found---------" + city.getCityCode());
		}

	}

	private void testEcell(DimensionModelService handler) throws AppException
	{
		Ecell c = (Ecell) Ecell.getInstance(Ecell.class);
		c.setWriteTable(false);
		int ran = new Random().nextInt(1000000);
		try
		{
			c.setEcellEciCode(ran + "", true);
		} catch (Exception e)
		{

			e.printStackTrace();
		}
		handler.handleDimension(c);
		if (c.getOid() == -1)
		{
			logger.info("ecell not found---------" + c.getEcellEciCode());
		}

	}

	private void testHssIpaddr(DimensionModelService handler) throws AppException
	{
		HssIpaddr c = (HssIpaddr) HssIpaddr.getInstance(HssIpaddr.class);

		try
		{
			// The random value lies in 0..999999 and is widened to long for the setter.
			c.setHssIpCode((long)new Random().nextInt(1000000), true);
		} catch (Exception e)
		{

			e.printStackTrace();
		}
		c.setWriteTable(false);
		c = (HssIpaddr) handler.handleDimension(c);
		if (c.getOid() == -1)
		{
			logger.info("hssIpaddr not found---------" + c.getHssIpCode());
		}

	}
	
	private void testMmeIpaddr(DimensionModelService handler) throws AppException
	{
		MmeIpaddr c = (MmeIpaddr) MmeIpaddr.getInstance(MmeIpaddr.class);
		
		try
		{
			// The range here is 0..9999999, ten times the HSS address range.
			c.setMmeIpCode((long)new Random().nextInt(10000000), true);
		} catch (Exception e)
		{

			e.printStackTrace();
		}
		c.setWriteTable(false);
		c = (MmeIpaddr) handler.handleDimension(c);
		if (c.getOid() == -1)
		{
			logger.info("mmeIpaddr not found---------" + c.getMmeIpCode());
		}

	}

	private void testHss(DimensionModelService handler) throws AppException
	{
		Hss c = (Hss) Hss.getInstance(Hss.class);

		try
		{
			// The HSS name is the decimal text of a random number from 0 to 99999.
			c.setHssNameCh(new Random().nextInt(100000)+"", true);
		} catch (Exception e)
		{

			e.printStackTrace();
		}
		c.setWriteTable(false);
		c = (Hss) handler.handleDimension(c);
		if (c.getOid() == -1)
		{
			logger.info("hss not found---------" + c.getHssNameCh());
		}

	}

	private void testEnodebIpaddr(DimensionModelService handler) throws AppException
	{
		EnodebIpaddr c = (EnodebIpaddr) EnodebIpaddr.getInstance(EnodebIpaddr.class);

		
		try
		{
			// Addresses are drawn from 0..99999 and widened to long.
			c.setEnodebIpCode((long)new Random().nextInt(100000), true);
		} catch (Exception e)
		{

			e.printStackTrace();
		}
		c.setWriteTable(false);
		c = (EnodebIpaddr) handler.handleDimension(c);
		if (c.getOid() == -1)
		{
			logger.info("enodebIpaddr not found---------" + c.getEnodebIpCode());
		}

	}
}
