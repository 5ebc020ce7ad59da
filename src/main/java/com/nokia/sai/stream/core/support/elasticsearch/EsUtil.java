package com.nokia.sai.stream.core.support.elasticsearch;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * Es操作API客户端
 *
 */
public class EsUtil {

	/**
	 * 日志
	 */
	private static final AppLogger logger = AppLoggerFactory.getLogger(EsUtil.class);

	/**
	 * 客户端
	 */
	private TransportClient client = null;

	/**
	 * Es集群名称
	 */
	private String clusterName = null;

	/**
	 * Es集群网络地址
	 */
	private List<String> ips = null;

	/**
	 * Es集群网络端口
	 */
	private int port = 9300;

	/**
	 * clusterName and ips stay null here; set them before openClient, which iterates ips.
	 */
	public EsUtil() {
	}

	/**
	 * Port 9300 is only the field default; this constructor always replaces it with the given
	 * value.
	 */
	public EsUtil(String clusterName, List<String> ips, int port) {
		this.clusterName = clusterName;
		this.ips = ips;
		this.port = port;
	}

	/**
	 * 创建客户端链接
	 * 
	 * @throws IOException
	 */
	public void openClient() throws IOException {

		// 设置集群名称
		Settings settings = Settings.builder().put("cluster.name", clusterName).build();

		// 初始化客户端
		TransportClient newClient = new PreBuiltTransportClient(settings);

		// 添加集群地址
		try {
			for (String ip : ips) {
				// Every address shares one port. Each ip is resolved by InetAddress.getByName, so an
				// unresolvable host throws UnknownHostException (an IOException). The new client is
				// then closed and the field is left unset, so a later call opens it again.
				newClient.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(ip), port));
			}
		} catch (IOException | RuntimeException e) {
			newClient.close();
			throw e;
		}
		client = newClient;

		// Logged only after every address has been added.
		logger.info("EsUtil openClient success...");
	}

	/**
	 * 关闭客户端链接
	 */
	public void closeClient() {
		// Does nothing if no client was opened. The field keeps the closed instance, so the lazy
		// open in other methods will not run again.
		if (client != null) {
			client.close();
		}
	}

	/**
	 * 添加单个doc (索引|别名 类型 主键 数据JSON字符串)
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param json
	 * @throws IOException
	 */
	public IndexResponse add(String index, String type, String id, String json) throws IOException {

		// 打开客户端
		if (client == null) {
			// Every operation opens the client on first use, taking the clusterName, ips and port
			// current at that moment.
			this.openClient();
		}

		IndexRequestBuilder request = client.prepareIndex(index, type).setSource(json, XContentType.JSON);

		// A null or empty id leaves the id unset, so the server generates one and a new doc is
		// created.
		if (!isNull(id)) {
			request.setId(id);
		}

		// 创建Doc
		IndexResponse response = request.get();

		return response;
	}

	/**
	 * 添加单个doc (索引|别名 类型 主键 数据Map)
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param data
	 * @throws IOException
	 */
	public IndexResponse add(String index, String type, String id, Map data) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// The map is the whole source. Only the id argument sets the doc id; no key inside the map
		// is read for it.
		IndexRequestBuilder request = client.prepareIndex(index, type).setSource(data);

		if (!isNull(id)) {
			request.setId(id);
		}

		// 创建Doc
		IndexResponse response = request.get();

		return response;
	}

	/**
	 * 构造IndexRequestBuilder (索引|别名 类型 主键 数据JSON字符串)
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param json
	 * @return
	 * @throws IOException
	 */
	public IndexRequestBuilder getIndexRequestBuilder(String index, String type, String id, String json)
			throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// Builds the request but does not send it; pass the results to addAll(List) to send them
		// in one bulk call.
		IndexRequestBuilder request = client.prepareIndex(index, type).setSource(json, XContentType.JSON);

		if (!isNull(id)) {
			request.setId(id);
		}

		return request;
	}

	/**
	 * 批量新增 (IndexRequestBuilders)
	 * 
	 * @param requests
	 * @return
	 * @throws IOException
	 */
	public BulkResponse addAll(List<IndexRequestBuilder> requests) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		BulkRequestBuilder bulkRequest = client.prepareBulk();

		for (IndexRequestBuilder request : requests) {
			bulkRequest.add(request);
		}

		// get() blocks until the whole bulk returns. Per-item failures are reported through
		// hasFailures(), not thrown.
		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 批量新增 (esDataEntity)
	 * 
	 * @param esDataEntity
	 * @return
	 * @throws IOException
	 */
	public BulkResponse addAll(String index, String type, EsDataEntity esDataEntity) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		BulkRequestBuilder bulkRequest = client.prepareBulk();

		List<String> ids = esDataEntity.getIds();
		List<String> datas = esDataEntity.getDatas();

		// ids and datas are paired by index. The loop runs ids.size() times, so datas needs at
		// least that many entries, and any extra entries are not sent.
		for (int i = 0; i < ids.size(); i++) {

			IndexRequestBuilder request = client.prepareIndex(index, type).setSource(datas.get(i), XContentType.JSON);

			if (!isNull(ids.get(i))) {
				request.setId(ids.get(i));
			}

			bulkRequest.add(request);
		}

		return bulkRequest.get();
	}

	/**
	 * 批量新增 (all)
	 * 
	 * @param index
	 *            索引
	 * @param type
	 *            类型
	 * @param idKey
	 *            主键名称
	 * @param datas
	 *            数据集
	 * @param clazz
	 *            数据类型
	 * @return
	 * @throws IOException
	 */
	public BulkResponse add(String index, String type, String idKey, List datas, DataTypeEnum clazz) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 构造新增请求
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		// 组装新增请求
		for (Object data : datas) {

			IndexRequestBuilder request = null;

			// Any clazz other than JSON, including null, takes the Map branch. The JSON branch
			// never sets an id, so idKey only affects maps. In the Map branch, the value under
			// idKey must be a String and goes to setId without the null-or-empty check.
			if (DataTypeEnum.JSON.equals(clazz)) {

				// 数据类型为json
				request = client.prepareIndex(index, type).setSource(data.toString(), XContentType.JSON);

			} else {

				// 数据类型为map
				request = client.prepareIndex(index, type).setSource((Map) data);

				// 设置主键
				request.setId((String) ((Map) data).get(idKey));
			}

			bulkRequest.add(request);
		}

		// 获取新增结果
		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 批量新增 (all)
	 * 
	 * @param index
	 *            索引
	 * @param type
	 *            类型
	 * @param ids
	 *            主键列表
	 * @param datas
	 *            数据集
	 * @param clazz
	 *            数据类型
	 * @return
	 * @throws IOException
	 */
	public BulkResponse add(String index, String type, List<String> ids, List datas, DataTypeEnum clazz)
			throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 构造新增请求
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		// 组装新增请求
		int cnt = datas.size();
		// ids apply only when the list is non-null and exactly as long as datas. For example, 3
		// ids for 4 datas gives all 4 docs generated ids. Null or empty entries also get generated
		// ids.
		for (int i = 0; i < cnt; i++) {

			IndexRequestBuilder request = null;

			if (DataTypeEnum.JSON.equals(clazz)) {

				// 数据类型为json
				request = client.prepareIndex(index, type).setSource(datas.get(i).toString(), XContentType.JSON);

			} else {

				// 数据类型为map
				request = client.prepareIndex(index, type).setSource((Map) datas.get(i));
			}

			// 组装主键信息
			if (ids != null && ids.size() == cnt) {
				String id = ids.get(i);
				if (!isNull(id)) {
					request.setId(id);
				}
			}

			// 添加请求
			bulkRequest.add(request);
		}

		// 获取新增结果
		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 删除单个doc (索引|别名 类型 主键)
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @throws IOException
	 */
	public DeleteResponse delete(String index, String type, String id) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 删除单个doc
		DeleteResponse response = client.prepareDelete(index, type, id).get();

		return response;
	}

	/**
	 * 批量删除 (索引|别名 类型 主键列表)
	 * 
	 * @param index
	 * @param type
	 * @param ids
	 * @throws IOException
	 */
	public BulkResponse delete(String index, String type, List<String> ids) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 构造删除请求
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		for (String id : ids) {
			DeleteRequestBuilder request = client.prepareDelete(index, type, id);
			bulkRequest.add(request);
		}

		// 获取删除结果
		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 根据主键获取doc数据
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @return
	 * @throws IOException
	 */
	public GetResponse get(String index, String type, String id) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// A missing doc comes back as a response whose isExists() is false, not as an exception.
		GetResponse response = client.prepareGet(index, type, id).get();

		return response;
	}

	/**
	 * 更新单条数据 (索引|别名 类型 主键 更新的内容)
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public UpdateResponse update(String index, String type, String id, Map data) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 更新doc
		UpdateResponse response = client.prepareUpdate(index, type, id).setDoc(data).get();

		return response;
	}

	/**
	 * 批量修改 (索引|别名 类型 主键 要修改的数据)
	 * 
	 * @param index
	 * @param type
	 * @param idKey
	 * @param datas
	 * @return
	 * @throws IOException
	 */
	public BulkResponse update(String index, String type, String idKey, List<Map> datas) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		BulkRequestBuilder bulkRequest = client.prepareBulk();

		int cnt = datas.size();
		for (int i = 0; i < cnt; i++) {
			Map data = datas.get(i);
			// The id is read from the map under idKey and must be a String. The whole map,
			// including the id field, is sent as the partial doc.
			String id = (String) data.get(idKey);
			// setDoc merges fields into an existing doc. An id with no doc shows up as a failed
			// item in the bulk response.
			UpdateRequestBuilder request = client.prepareUpdate(index, type, id).setDoc(data);
			bulkRequest.add(request);
		}

		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 批量修改 (索引|别名 类型 主键 要修改的数据)
	 * 
	 * @param index
	 * @param type
	 * @param ids
	 * @param datas
	 * @return
	 * @throws IOException
	 */
	public BulkResponse update(String index, String type, List<String> ids, List<Map> datas) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		BulkRequestBuilder bulkRequest = client.prepareBulk();

		// The loop length is ids.size(). datas is read at the same index, so it must be at least
		// as long as ids.
		int cnt = ids.size();
		for (int i = 0; i < cnt; i++) {
			UpdateRequestBuilder request = client.prepareUpdate(index, type, ids.get(i)).setDoc(datas.get(i));
			bulkRequest.add(request);
		}

		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 更新插入单条数据 (索引|别名 类型 主键 插入或更新的数据)
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param data
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws IOException
	 */
	public UpdateResponse upsert(String index, String type, String id, Map data)
			throws InterruptedException, ExecutionException, IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 构建新增请求体
		IndexRequest indexRequest = new IndexRequest(index, type, id).source(data);

		// 构建更新请求体
		UpdateRequest updateRequest = new UpdateRequest(index, type, id).doc(data).upsert(indexRequest);

		// 执行更新
		UpdateResponse response = client.update(updateRequest).get();

		return response;
	}

	/**
	 * 批量更新插入 (索引|别名 类型 主键 插入或更新的数据)
	 * 
	 * @param index
	 * @param type
	 * @param idKey
	 * @param datas
	 * @return
	 * @throws IOException
	 */
	public BulkResponse upsert(String index, String type, String idKey, List<Map> datas) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 更新Doc合集请求体
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		int cnt = datas.size();
		for (int i = 0; i < cnt; i++) {
			Map data = datas.get(i);
			String id = (String) data.get(idKey);

			// 构建新增请求体
			IndexRequest indexRequest = new IndexRequest(index, type, id).source(data);

			// 构建更新请求体
			UpdateRequest updateRequest = new UpdateRequest(index, type, id).doc(data).upsert(indexRequest);

			// The same map is both the partial doc and the upsert source. An existing doc is
			// merged with it; a missing one is created from it.
			bulkRequest.add(updateRequest);
		}

		// 执行批量更新
		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 批量更新插入 (索引|别名 类型 主键 插入或更新的数据)
	 * 
	 * @param index
	 * @param type
	 * @param ids
	 * @param datas
	 * @return
	 * @throws IOException
	 */
	public BulkResponse upsert(String index, String type, List<String> ids, List<Map> datas) throws IOException {

		// 打开客户端
		if (client == null) {
			this.openClient();
		}

		// 更新Doc合集请求体
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		// Pairs ids and datas by index over ids.size(), as in update(List, List).
		int cnt = ids.size();
		for (int i = 0; i < cnt; i++) {

			Map data = datas.get(i);
			String id = ids.get(i);

			// 构建新增请求体
			IndexRequest indexRequest = new IndexRequest(index, type, id).source(data);

			// 构建更新请求体
			UpdateRequest updateRequest = new UpdateRequest(index, type, id).doc(data).upsert(indexRequest);

			bulkRequest.add(updateRequest);
		}

		// 执行批量更新
		BulkResponse bulkResponse = bulkRequest.get();

		return bulkResponse;
	}

	/**
	 * 判断是否为NULL
	 * 
	 * @param obj
	 * @return
	 */
	private boolean isNull(Object obj) {
		// null and "" count as missing; a whitespace-only string counts as present.
		return (obj == null || "".equals(obj));
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public List<String> getIps() {
		return ips;
	}

	public void setIps(List<String> ips) {
		this.ips = ips;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns null until openClient has run, either directly or through the first operation.
	 */
	public TransportClient getClient() {
		return client;
	}
	
	public static void main(String[] args) throws Exception {
	}

}
