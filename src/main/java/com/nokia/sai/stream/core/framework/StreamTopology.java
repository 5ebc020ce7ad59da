/*
 * Builds a Storm topology from XML configuration and submits it. root sets up the driver's Log4j
 * and turns the storm properties into a Storm Config. It then fills static name-keyed maps through
 * the three init methods, which must run before buildStreamInitContext and buildResources read
 * those maps. Each configured entry becomes a StreamFrameworkSpout when it lists inputers, or
 * otherwise a StreamFrameworkBolt wired to its sources by the topology entries. Each gets a
 * StreamInitContext carrying its resolved configs, the JMS settings and the driver's Log4j text,
 * and the topology then runs in a LocalCluster or is submitted, depending on storm.cluster.mode.
 */
package com.nokia.sai.stream.core.framework;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.topology.BoltDeclarer;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.storm.IsolationHostsConfigParser;
import com.nokia.sai.stream.core.config.storm.StormPropertiesConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.bolt.StreamFrameworkBolt;
import com.nokia.sai.stream.core.framework.bolt.StreamFrameworkSpout;
import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.config.ComponentConfigParser;
import com.nokia.sai.stream.core.framework.config.InputerConfig;
import com.nokia.sai.stream.core.framework.config.InputerConfigParser;
import com.nokia.sai.stream.core.framework.config.InputerDefConfig;
import com.nokia.sai.stream.core.framework.config.InputerDefConfigParser;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.config.ResourceConfig;
import com.nokia.sai.stream.core.framework.config.ResourceConfigParser;
import com.nokia.sai.stream.core.framework.config.ResourceDefConfig;
import com.nokia.sai.stream.core.framework.config.ResourceDefConfigParser;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.config.StormConfig;
import com.nokia.sai.stream.core.framework.config.StormConfigParser;
import com.nokia.sai.stream.core.framework.config.TopologyConfig;
import com.nokia.sai.stream.core.framework.config.UnitConfig;
import com.nokia.sai.stream.core.framework.config.UnitDefConfig;
import com.nokia.sai.stream.core.framework.config.UnitDefConfigParser;
import com.nokia.sai.stream.core.framework.context.StreamInitContext;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.xml.DOMConfigurator;

public class StreamTopology {
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(StreamTopology.class);
	
	/**
	 * Name-keyed lookup tables shared by the static methods. Each init method replaces its maps
	 * wholesale, and when two entries share a name the last one parsed wins.
	 */
	private static Map<String, ResourceDefConfig> resourceDefConfigMap;
	private static Map<String, ResourceConfig> resourceConfigMap;
	private static Map<String, InputerConfig> inputerConfigMap;
	private static Map<String, InputerDefConfig> inputerDefConfigMap;
	private static Map<String, UnitDefConfig> unitDefConfigMap;
	private static Map<String, ComponentConfig> componentConfigMap;

	/**
	 * path is appended directly to Constants.TOPOLOGY_PATH to find the topology file. Log4j is
	 * configured from the app's config directory first so the parsing below can log. The raw log4j
	 * text is then kept and passed to every spout and bolt through its StreamInitContext.
	 */
	public static void root(String path) throws Exception {
		/* 加载Log4j配置 */
		Constants.initAppPath(GlobalConfig.getConfigs().get("conf.rootPath"));
		DOMConfigurator.configure(Constants.APP_PATH + "/config/log4j.xml");

		String log4jConfig = Log4jInitializer.getDriverConfig();

		Config config = new Config();
		// Read on its own because it decides, at the very end, between local and remote
		// submission.
		String clusterMode = StormPropertiesConfig
				.getConfigByKey("storm.cluster.mode");
		Map<String, String> stormPropertiesConfig = StormPropertiesConfig
				.getConfigMap();
		for (String key : stormPropertiesConfig.keySet()) {
			// Values are typed by parse, so e.g. "2" becomes Integer 2 and "TRUE" becomes Boolean
			// true.
			config.put(key, parse(stormPropertiesConfig.get(key)));
		}
		StormConfig stormConfig = StormConfigParser.getConfig(new File(
				Constants.TOPOLOGY_PATH + path));

		config.setNumWorkers(stormConfig.getWorkers());
		// With zero ackers Storm tracks no tuple trees, so emitted tuples count as complete at
		// once and are never replayed.
		config.setNumAckers(0);

		List<String> hosts = IsolationHostsConfigParser.getConfig(new File(
				Constants.CONFIG_PATH + "isolationHosts.xml"));
		// The isolation key is set only when the file yields at least one host; the comma-joined
		// string is used for the log line alone.
		if (hosts != null && hosts.size() > 0) {
			StringBuilder sb = Constants.getLocalStringBuilder();
			for (String s : hosts) {
				sb.append(s).append(",");
			}
			logger.info(
					"Attention !!! topology '{}' solation hosts = [{}]",
					stormConfig.getTopologyName(), sb.toString());
			config.put("isolation.scheduler.machines", hosts);
		}
		
		// Must come before the loop: buildStreamInitContext and buildResources read the maps these
		// calls fill, and initComponentConfig also adds the generated selector units.
		initResourceConfig();
		initInputerConfig();
		initComponentConfig();
		TopologyBuilder builder = new TopologyBuilder();
		List<TopologyConfig> stormTopologyConfigs = stormConfig.getTopologys();
		// Parsed once; the same JmsConfig object goes into every spout and bolt context.
		JmsConfig jmsConfig = new JmsConfigParser().getConfig(
				Constants.CONFIG_PATH + "commons/jmsConfig.xml");
		
		for (StormBoltConfig stormBoltConfig : stormConfig.getBolts()) {
			// A non-null inputer list, even an empty one, makes the entry a spout, and spouts get
			// no grouping because nothing feeds them.
			if(stormBoltConfig.getInputers() != null){
				logger.info("Spout " + stormBoltConfig.getName());
				logger.info("ExecuterNum " + stormBoltConfig.getExecuterNum());
				StreamInitContext streamInitContext = buildStreamInitContext(stormBoltConfig);
				// buildResources runs once per entry, so each context gets its own list. The
				// ResourceConfig elements are still the shared map objects, re-initialised on
				// every call.
				streamInitContext.setResourceConfigs(buildResources(stormConfig));
				streamInitContext.setJmsConfig(jmsConfig);
				streamInitContext.setLog4jConfig(log4jConfig);
				streamInitContext.setBoltName(stormBoltConfig.getName());
				StreamFrameworkSpout streamFrameworkSpout = new StreamFrameworkSpout(
						streamInitContext);
				// The parallelism hint and the task count are both ExecuterNum, giving one task
				// per executor.
				builder.setSpout(stormBoltConfig.getName(),
						streamFrameworkSpout, stormBoltConfig.getExecuterNum())
						.setNumTasks(stormBoltConfig.getExecuterNum());
			}else{
				logger.info("Bolt " + stormBoltConfig.getName());
				logger.info("ExecuterNum " + stormBoltConfig.getExecuterNum());
				StreamInitContext streamInitContext = buildStreamInitContext(stormBoltConfig);
				streamInitContext.setResourceConfigs(buildResources(stormConfig));
				streamInitContext.setJmsConfig(jmsConfig);
				streamInitContext.setLog4jConfig(log4jConfig);
				streamInitContext.setBoltName(stormBoltConfig.getName());
				StreamFrameworkBolt streamFrameworkBolt = new StreamFrameworkBolt(
						streamInitContext);
				BoltDeclarer boltDeclarer = builder
						.setBolt(stormBoltConfig.getName(), streamFrameworkBolt,
								stormBoltConfig.getExecuterNum())
						.setNumTasks(stormBoltConfig.getExecuterNum());
				

				// Each topology entry whose target matches this bolt name, ignoring case, adds one
				// subscription, so a bolt with two sources needs two entries. srcBolt is passed
				// unchanged, so it must match the declared component id exactly.
				for (TopologyConfig topologyConfig : stormTopologyConfigs) {

					if (topologyConfig.getTargetBolt().equalsIgnoreCase(
							stormBoltConfig.getName())) {
						if (topologyConfig.getGrouping().equalsIgnoreCase(
								"LOCAL_OR_SHUFFLE_GROUPING")) {
							boltDeclarer.localOrShuffleGrouping(topologyConfig
									.getSrcBolt());
							logger.info("localOrShuffleGrouping "
									+ topologyConfig.getSrcBolt());
						} else if (topologyConfig.getGrouping()
								.equalsIgnoreCase("FIELDS_GROUPING")) {
							// Fields grouping always keys on the single output field named data.
							boltDeclarer.fieldsGrouping(
									topologyConfig.getSrcBolt(), new Fields(
											"data"));
							logger.info("fieldsGrouping "
									+ topologyConfig.getSrcBolt());
						} else if (topologyConfig.getGrouping()
								.equalsIgnoreCase("DIRECT_GROUPING")) {
							boltDeclarer
									.directGrouping(topologyConfig.getSrcBolt());
							logger.info("directGrouping "
									+ topologyConfig.getSrcBolt());
						} else if (topologyConfig.getGrouping()
								.equalsIgnoreCase("SHUFFLE_GROUPING")) {
							boltDeclarer
									.shuffleGrouping(topologyConfig.getSrcBolt());
							logger.info("shuffleGrouping "
									+ topologyConfig.getSrcBolt());
						} else if (topologyConfig.getGrouping()
								.equalsIgnoreCase("NONE_GROUPING")) {
							boltDeclarer
									.noneGrouping(topologyConfig.getSrcBolt());
							logger.info("noneGrouping "
									+ topologyConfig.getSrcBolt());
						} else if (topologyConfig.getGrouping()
								.equalsIgnoreCase("GLOBAL_GROUPING")) {
							boltDeclarer
									.globalGrouping(topologyConfig.getSrcBolt());
							logger.info("globalGrouping "
									+ topologyConfig.getSrcBolt());
						} else if (topologyConfig.getGrouping()
								.equalsIgnoreCase("ALL_GROUPING")) {
							boltDeclarer
									.allGrouping(topologyConfig.getSrcBolt());
							logger.info("allGrouping "
									+ topologyConfig.getSrcBolt());
						} else {
							// An unrecognised grouping name falls back to local-or-shuffle instead
							// of failing.
							boltDeclarer.localOrShuffleGrouping(topologyConfig
									.getSrcBolt());
							logger.info("grouping configure error, default used localOrShuffleGrouping "
									+ topologyConfig.getSrcBolt());
						}
					}
				}
			}
		}

		// Any other mode, including a missing one, submits to the remote cluster.
		if ("local".equalsIgnoreCase(clusterMode)) {
			LocalCluster cluster = new LocalCluster();
			cluster.submitTopology(stormConfig.getTopologyName(), config,
					builder.createTopology());
		} else {
			StormSubmitter.submitTopology(stormConfig.getTopologyName(),
					config, builder.createTopology());
		}

	}


	/**
	 * 解析参数类型
	 */
	private static Object parse(String value) {
		// Only unsigned digit strings become Integer: "8" gives 8, while "-1" or "1.5" stay
		// String. A digit string above Integer.MAX_VALUE, such as 3000000000, makes parseInt throw
		// NumberFormatException.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		} else if (Pattern.matches("[0-9]+", value)) {
			return Integer.parseInt(value);
		} else {
			return value;
		}
	}
	
	/**
	 * buildResources later looks up a ResourceConfig by name here, and then its ResourceDefConfig
	 * through getRef.
	 */
	public static void initResourceConfig() throws AppException{
		List<ResourceDefConfig> resourceDefConfigs = ResourceDefConfigParser.getConfigs();
		resourceDefConfigMap = new HashMap<String, ResourceDefConfig>();
		for (ResourceDefConfig resourceDefConfig : resourceDefConfigs) {
			logger.info(resourceDefConfig.toString());
			resourceDefConfigMap.put(resourceDefConfig.getName(), resourceDefConfig);
		}
		List<ResourceConfig> resourceConfigs = ResourceConfigParser.getConfigs();
		resourceConfigMap = new HashMap<String, ResourceConfig>();
		for (ResourceConfig resourceConfig : resourceConfigs) {
			logger.info(resourceConfig.toString());
			resourceConfigMap.put(resourceConfig.getName(), resourceConfig);
		}
		
		
	}
	
	/**
	 * buildStreamInitContext resolves inputer names through these maps in the same two steps:
	 * instance by name, then definition by getRef.
	 */
	public static void initInputerConfig() throws AppException{
		List<InputerDefConfig> inputerDefConfigs = InputerDefConfigParser.getConfigs();
		inputerDefConfigMap = new HashMap<String, InputerDefConfig>();
		for (InputerDefConfig inputerDefConfig : inputerDefConfigs) {
			logger.info(inputerDefConfig.toString());
			inputerDefConfigMap.put(inputerDefConfig.getName(), inputerDefConfig);
		}
		List<InputerConfig> inputerConfigs = InputerConfigParser.getConfigs();
		inputerConfigMap = new HashMap<String, InputerConfig>();
		for (InputerConfig inputerConfig : inputerConfigs) {
			logger.info(inputerConfig.toString());
			inputerConfigMap.put(inputerConfig.getName(), inputerConfig);
		}
	}
	
	/**
	 * Throws AppException when no component configs are parsed or a component has no units. These
	 * checks run before the selector expansion below iterates getUnits.
	 */
	public static void initComponentConfig() throws AppException {
		List<ComponentConfig> componentConfigs = ComponentConfigParser.getConfigs();
		
		if(componentConfigs == null)
			throw new AppException("Component config file not found. " + Constants.CONFIG_PATH + "/topology/component/");
		componentConfigMap = new HashMap<String, ComponentConfig>();
		for (ComponentConfig componentConfig : componentConfigs) {
			logger.info(componentConfig.toString());
			if(componentConfig.getUnits() == null)
				throw new AppException(componentConfig.getComponentName() + " <units> not config");
			for (UnitConfig unitConfig : componentConfig.getUnits()) {
				logger.info(unitConfig.toString());
			}
			componentConfigMap.put(componentConfig.getComponentName(), componentConfig);
		}
		
		List<UnitDefConfig> unitDefConfigs = UnitDefConfigParser.getConfigs();
		// A built-in definition named _SelectedFilter is added before the map is built, so the
		// generated selector units, which reference it, resolve later in buildStreamInitContext.
		UnitDefConfig _SelectedFilterDefConfig = new UnitDefConfig();
		_SelectedFilterDefConfig.setName("_SelectedFilter");
		_SelectedFilterDefConfig.setUnitClass("com.nokia.sai.stream.core.framework.selector.SelectedFilter");
		unitDefConfigs.add(_SelectedFilterDefConfig);
		unitDefConfigMap = new HashMap<String, UnitDefConfig>();
		for (UnitDefConfig unitDefConfig : unitDefConfigs) {
			logger.info(unitDefConfig.toString());
			unitDefConfigMap.put(unitDefConfig.getName(), unitDefConfig);
		}
		
		for (ComponentConfig componentConfig : componentConfigs) {
			// Generated units are collected here and appended after the inner loop, because adding
			// to the list being iterated would disturb the iteration.
			List<UnitConfig> selectorAddServiceList = new ArrayList<UnitConfig>();
			for (UnitConfig unitConfig : componentConfig.getUnits()) {
				if(unitConfig.getSelector() == null){
					continue;
				}
				logger.info(unitConfig.getName() + " is selector");
				List<String> targets = new ArrayList<String>();
				// One filter unit per selector param. For example, unit route with two params
				// valued a and b yields _route_selector_0 targeting a and _route_selector_1
				// targeting b. Each filter unit carries its one param.
				for(int i = 0; i < unitConfig.getSelector().size(); i++){
					String filterName = "_" + unitConfig.getName() + "_selector_"  + i;
					UnitConfig selectorFilterService = new UnitConfig();
					selectorAddServiceList.add(selectorFilterService);
					selectorFilterService.setName(filterName);
					selectorFilterService.setRef("_SelectedFilter");
					List<String> selectorFilterServiceTargets = new ArrayList<String>();
					selectorFilterServiceTargets.add(unitConfig.getSelector().get(i).getParamValue());
					selectorFilterService.setTargets(selectorFilterServiceTargets);
					List<ParamDefConfig> params = new ArrayList<ParamDefConfig>();
					params.add(unitConfig.getSelector().get(i));
					selectorFilterService.setParams(params);
					targets.add(filterName);
					logger.info(selectorFilterService.toString());
				}
				// This replaces any targets the unit already had, so a selector unit forwards only
				// to its generated filter units.
				unitConfig.setTargets(targets);
			}
			componentConfig.getUnits().addAll(selectorAddServiceList);
		}
	}
	
	/**
	 * Resolves the entry's inputer and component names against the maps. Inputers are optional,
	 * but components are iterated without a null check. The resolved objects are shared map values
	 * changed in place (class set, initInitializer called), so a component used by several entries
	 * is re-initialised for each. A missing name at either level raises AppException naming it.
	 */
	public static StreamInitContext buildStreamInitContext(StormBoltConfig stormBoltConfig) throws AppException{
		List<String> inputers = stormBoltConfig.getInputers();
		List<InputerConfig> currentInputerConfigs = new ArrayList<InputerConfig>();
		if(inputers != null){
			for (String inputerName: inputers) {
				InputerConfig inputerConfig = inputerConfigMap.get(inputerName);
				if(inputerConfig == null)
					throw new AppException("InputerConfig " + inputerName + " not found!");
				
				// Two-step lookup: the instance config names its definition through getRef, and
				// the definition supplies the class name.
				InputerDefConfig inputerDefConfig = inputerDefConfigMap.get(inputerConfig.getRef());
				if(inputerDefConfig == null)
					throw new AppException("InputerDefConfig " + inputerConfig.getRef() + " not found!");
				inputerConfig.setInputerClass(inputerDefConfig.getInputerClass());
				inputerConfig.initInitializer();
				currentInputerConfigs.add(inputerConfig);
			}
		}
		List<String> components = stormBoltConfig.getComponents();
		List<ComponentConfig> currentComponentConfigs = new ArrayList<ComponentConfig>();
		for (String componentName :components) {
			ComponentConfig componentConfig = componentConfigMap.get(componentName);
			if(componentConfig == null)
				throw new AppException("ComponentConfig " + componentName + " not found!");
			
			currentComponentConfigs.add(componentConfig);
			
			// Units added by the selector expansion reference _SelectedFilter and resolve like any
			// other unit.
			for(UnitConfig unitConfig : componentConfig.getUnits()){
				UnitDefConfig unitDefConfig = unitDefConfigMap.get(unitConfig.getRef());
				if(unitDefConfig == null)
					throw new AppException("UnitDefConfig " + unitConfig.getRef() + " not found!");
				
				unitConfig.setUnitClass(unitDefConfig.getUnitClass());
				unitConfig.initInitializer();
			}
			
			
		}
		StreamInitContext streamInitContext = new StreamInitContext();
		streamInitContext.setInputerConfigs(currentInputerConfigs);
		streamInitContext.setComponentConfigs(currentComponentConfigs);
		
		return streamInitContext;
	}
	
	/**
	 * Resolves the topology-wide resource names the same way. A null name list yields an empty
	 * result, and an unknown resource or definition name raises AppException.
	 */
	public static List<ResourceConfig> buildResources(StormConfig stormConfig) throws AppException{
		List<String> resources = stormConfig.getResources();
		List<ResourceConfig> topologyResourceConfigs = new ArrayList<ResourceConfig>();
		if(resources != null){
			for (String resourceName: resources) {
				ResourceConfig resourceConfig = resourceConfigMap.get(resourceName);
				if(resourceConfig == null)
					throw new AppException("ResourceConfig " + resourceName + " not found!");
				
				//初始化Resource启动类
				ResourceDefConfig resourceDefConfig = resourceDefConfigMap.get(resourceConfig.getRef());
				if(resourceDefConfig == null)
					throw new AppException("ResourceDefConfig " + resourceConfig.getRef() + " not found!");
				resourceConfig.setResourceClass(resourceDefConfig.getResourceClass());
				resourceConfig.initInitializer();
				topologyResourceConfigs.add(resourceConfig);
			}
		}
		return topologyResourceConfigs;
	}
}
