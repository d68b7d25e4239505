/*
 * Drives a test form that calls a remote microservice or an SDK/SPI service class by name, looks
 * up a message-center record, and keeps a per-user history of calls. Click listeners handle the
 * message lookup and the history refresh. afterDoOperation handles the microservice call, the SDK
 * call and copying a call back from history. getParams turns the parameter grid into values and
 * their classes through the deal*TypeData and parse* helpers, and the invoke methods pass these
 * on. handleResultInfo shows the result and appends the call to a Base64-serialized list in the
 * app cache, keyed by the current user id.
 */
package kd.sit.sitbs.formplugin.web.sdkspi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkService;

/**
 * SDK SPI测试功能
 */
@SuppressWarnings("deprecation")
public final class SitSdkSpiTestFormPlugin extends HRDataBaseEdit {

	/** 日志对象 */
	private static final Log logger = LogFactory.getLog(SitSdkSpiTestFormPlugin.class);
	
	/** 查询消息按钮 */
	private static final String SEARCHMSGBTN = "searchmsg";
	
	/** 消息编码 */
	private static final String MSGNUMBER = "msgnumber";
	
	/** 消息信息分录 */
	private static final String MSGENTRY = "msgentry";
	
	/** 微服务调用按钮 */
	private static final String SERVICEBTN = "servicebtn";
	
	/** SDK调用按钮 */
	private static final String SDKBTN = "sdkbtn";
	
	/** 云服务编码 */
	private static final String CLOUDID = "cloudid";
	
	/** 应用标识 */
	private static final String APPID = "appid";
	
	/** 服务名称 */
	private static final String SERVICENAME = "servicename";
	
	/** 方法名称 */
	private static final String METHODNAME = "methodname";
	
	/** 调用参数实体 */
	private static final String ENTRYENTITY = "entryentity";
	
	/** 参数类型 */
	private static final String PARAMTYPE = "paramtype";
	
	/** 参数集合类型 */
	private static final String PARAMARRTYPE = "paramarrtype";
	
	/** 实体类型编码 */
	private static final String PARAMKEY = "paramkey";
	
	/** 参数值 */
	private static final String PARAMDATA = "paramdata";
	
	/** 参数赋值是否成功 */
	private static final String PARAMRESULT = "issuccess";
	
	/** 参数列表 */
	private static final String PARAMS = "params";
	/** SDK实现类参数类型数组 */
	private static final String PARAM_TYPES = "paramTypes";
	
	/** 调用服务响应结果 */
	private static final String SERVICERESPONSE = "serviceresponse";
	
	/** 缓存所用应用标识 */
	private static final String APPID_HJM = "hjm";
	
	/** 缓存key前缀 */
	private static final String CACHE_KEY_PRE = "TestToolsPlugin-CACHE-";
	
	/** 参数最大条目 */
	private static final int MAX_PARAM_SIZE = 10;
	
	/** 集合初始容量 */
	private static final int INIT_HASH_SIZE = 8;
	
	/** 保存历史数据最大条目 */
	private static final int MAX_LIST_SIZE = 500;
	
	/** 历史调用列表 */
	private static final String LISTENTRYENTITY = "listentryentity";
	
	/** 云服务编码 */
	private static final String LISTCLOUDID = "listcloudid";
	
	/** 应用标识 */
	private static final String LISTAPPID = "listappid";
	
	/** 服务名称 */
	private static final String LISTSERVICENAME = "listservicename";
	
	/** 方法名称 */
	private static final String LISTMETHODNAME = "listmethodname";
	
	/** 参数信息 */
	private static final String LISTPARAMS = "listparams";
	
	/** 调用时间 */
	private static final String SERVICEDATE = "servicedate";
	
	/** 查询历史服务按钮 */
	private static final String SEARCHSERVICEBTN = "searchservicebtn";
	
	/** 复制历史服务按钮 */
	private static final String COPYSERVICEBTN = "copyservicebtn";
	
	/** 需要显示的消息字段 */
	private static final List<String> MSG_SHOW_COLS = Arrays
			.asList("number", "msgtitle", "msgtag", "sendtime", "params");

	/**
	 * Only the message search, microservice, SDK and history search buttons get click listeners
	 * here. The microservice and SDK calls themselves run in afterDoOperation, which compares the
	 * operation key with the same button keys.
	 */
	@Override
	public void registerListener(EventObject evn) {
		super.registerListener(evn);
		Button buttonmsg = this.getView().getControl(SEARCHMSGBTN);
		buttonmsg.addClickListener(this);
		Button servicebtn = this.getView().getControl(SERVICEBTN);
		servicebtn.addClickListener(this);
		
		Button spibtn = this.getView().getControl(SDKBTN);
		spibtn.addClickListener(this);
		
		Button searchservicebtn = this.getView().getControl(SEARCHSERVICEBTN);
		searchservicebtn.addClickListener(this);
	}

	/**
	 * Handles two button keys: the message lookup by number, and reloading the call history from
	 * the cache. Any other source falls through with no effect here.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		DynamicObject data = this.getModel().getDataEntity();
		if (HRStringUtils.equals(SEARCHMSGBTN, source.getKey())) {
			// The old message rows are cleared first, so a failed or empty lookup never leaves the
			// previous record's rows on screen.
			getModel().deleteEntryData(MSGENTRY);
			String msgNumber = data.getString(MSGNUMBER);
			if (HRStringUtils.isEmpty(msgNumber)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请填写消息编码进行查询", "SitSdkSpiTestPlugin_0",
								"sit-sitbs-formplugin", new Object[0]));
				return;
			}
			// Loads a single record of the hrcs_msgcenter entity whose number field equals the
			// typed code. An empty result stops with a notification instead of filling the grid.
			HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_msgcenter");
			DynamicObject msg = service.loadDynamicObject(new QFilter("number", "=", msgNumber));
			if (ObjectUtils.isEmpty(msg)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("没有查询到数据", "SitSdkSpiTestPlugin_16",
								"sit-sitbs-formplugin", new Object[0]));
				return;
			}
			setMsgInfo(msg);
		}else if (HRStringUtils.equals(SEARCHSERVICEBTN, source.getKey())) {
			// Rebuilds the history grid from the current user's cached call list, without invoking
			// anything.
			getDataFromCache();
		}
	}

	/**
	 * Only delegates to the base class; no data is prepared before binding.
	 */
	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
	}

	/**
	 * Runs after a form operation. Based on the operation key, it invokes a microservice, invokes
	 * an SDK/SPI method, or copies one history row back into the input fields. The trimmed field
	 * values are used for the call, while checkServiceParams receives the raw values.
	 */
	@SuppressWarnings("unused")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		DynamicObject data = this.getModel().getDataEntity(true);
		String cloudId = data.getString(CLOUDID) != null ? data.getString(CLOUDID).trim() : "";
		String appId = data.getString(APPID) != null ? data.getString(APPID).trim() : "";
		String serviceName = data.getString(SERVICENAME) != null ? data.getString(SERVICENAME).trim() : "";
		String methodName = data.getString(METHODNAME) != null ? data.getString(METHODNAME).trim() : "";
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (SERVICEBTN.equals(operateKey)) {
			// The check stops at the first empty field and shows one notification for it, so no
			// parameters are parsed until all four fields are filled.
			if (checkServiceParams(data.getString(CLOUDID), data.getString(APPID), data.getString(SERVICENAME),
					data.getString(METHODNAME))) {
				try {
					Map<String, Object> result = getParams();
					// PARAMRESULT is false when there are no parameter rows or when any row failed
					// validation. getParams has already shown the row errors in that case, so
					// nothing more is done.
					if ((Boolean) result.get(PARAMRESULT)) {
						// invokeMethod returns null and shows its own error when there are more
						// than MAX_PARAM_SIZE (10) values. The size check on the next line then
						// skips rendering and caching, so that null is never shown as a result.
						Object returnInfo = invokeMethod(cloudId, appId, serviceName, methodName, (List) result.get(PARAMS));
						if (((List<?>) result.get(PARAMS)).size() <= MAX_PARAM_SIZE) {
							handleResultInfo(returnInfo);
						}
					}
				} catch (Exception e) {
					String errorMsg = ResManager.loadKDString("微服务服务实现未找到", "SitSdkSpiTestPlugin_1", "sit-sitbs-formplugin",
							new Object[0]);
					// The localized "implementation not found" text is looked for inside the
					// exception message. That message, or a ClassNotFoundException cause, is
					// reported as a missing service rather than as a raw error.
					boolean notFindService = e.getMessage() != null && e.getMessage().contains(errorMsg);
					if ((e.getCause() instanceof ClassNotFoundException) || notFindService) {
						this.getView().showErrorNotification(ResManager.loadKDString("微服务不存在，请检查应用标识、服务配置以及参数",
								"SitSdkSpiTestPlugin_17", "sit-sitbs-formplugin", new Object[0]));
					} else {
						// Other failures show their message and are rethrown unchanged, so the
						// operation still fails for the framework.
						this.getView().showErrorNotification(e.getMessage());
						throw e;
					}
				}
			}
		} else if (SDKBTN.equals(operateKey)) {
			if (checkServiceParams(data.getString(CLOUDID), data.getString(APPID), data.getString(SERVICENAME), data.getString(METHODNAME))) {
				try {
					Map<String, Object> result = getParams();
					if ((Boolean) result.get(PARAMRESULT)) {
						// The class array from getParams is used to choose the overload by
						// reflection. Its order matches the value list because both are filled row
						// by row.
						Object returnInfo = invokeSdkMethod(serviceName, methodName, (List) result.get(PARAMS), (Class[]) result.get(PARAM_TYPES));
						if (((List<?>) result.get(PARAMS)).size() <= MAX_PARAM_SIZE) {
							handleResultInfo(returnInfo);
						}
					}
				} catch (Exception e) {
					String errorMsg = ResManager.loadKDString("SDK服务实现未找到", "SitSdkSpiTestPlugin_2", "sit-sitbs-formplugin",
							new Object[0]);
					// Same missing-service detection as the microservice branch, but against the
					// SDK-specific localized text.
					boolean notFindService = e.getMessage() != null && e.getMessage().indexOf(errorMsg) > -1;
					if ((e.getCause() instanceof ClassNotFoundException) || notFindService) {
						this.getView().showErrorNotification(ResManager.loadKDString("SDK服务不存在，请检查应用标识、服务配置以及参数",
								"SitSdkSpiTestPlugin_3", "sit-sitbs-formplugin", new Object[0]));
					} else {
						this.getView().showErrorNotification(e.getMessage());
						// Unlike the microservice branch, the failure is rethrown as a new
						// KDBizException carrying only the message.
						throw new KDBizException(e.getMessage());
					}
				}
			}
		}else if (HRStringUtils.equals(COPYSERVICEBTN, operateKey)) {
			// History rows are shown in the same order as the cached list, so the selected grid
			// index is used directly as an index into that list.
			EntryGrid entryGrid = getControl(LISTENTRYENTITY);
			int[] selectIndex = entryGrid.getSelectRows();
			if(selectIndex==null || selectIndex.length==0) {
				getView().showErrorNotification(ResManager.loadKDString("请选择数据", "SitSdkSpiTestPlugin_4",
						"sit-sitbs-formplugin", new Object[0]));
				return;
			}
			// Exactly one row must be selected. Zero or several selected rows stop with a
			// notification before the cache is read.
			if(selectIndex.length>1) {
				getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据", "SitSdkSpiTestPlugin_5",
						"sit-sitbs-formplugin", new Object[0]));
				return;
			}
			String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
			if (HRStringUtils.isNotEmpty(cacheStringData)) {
				List<Map<String,Object>> personalData = (List<Map<String,Object>>) SerializationUtils.deSerializeFromBase64(cacheStringData);
				// The index is bounds-checked because the cache may have been trimmed or replaced
				// since the grid was filled. Out of range, nothing is copied and only the view is
				// refreshed.
				if(!ObjectUtils.isEmpty(personalData) && personalData.size()>selectIndex[0]) {
					Map<String,Object> info = personalData.get(selectIndex[0]);
					getModel().setValue(CLOUDID, info.get(CLOUDID));
					getModel().setValue(APPID, info.get(APPID));
					getModel().setValue(SERVICENAME, info.get(SERVICENAME));
					getModel().setValue(METHODNAME, info.get(METHODNAME));
					// Existing parameter rows are removed and exactly as many new rows are created
					// as the cached call had, so row i lines up with cached entry i.
					getModel().deleteEntryData(ENTRYENTITY);
					DynamicObjectCollection entries = (DynamicObjectCollection) info.get(ENTRYENTITY);
					getModel().batchCreateNewEntryRow(ENTRYENTITY, entries.size());
					for (int i = 0;i<entries.size();i++) {
						DynamicObject entryInfo = entries.get(i);
						getModel().setValue(PARAMTYPE, entryInfo.getString(PARAMTYPE), i);
						getModel().setValue(PARAMARRTYPE, entryInfo.getString(PARAMARRTYPE), i);
						getModel().setValue(PARAMKEY, entryInfo.getString(PARAMKEY), i);
						// Both the visible value and paramdata_tag are set from the cached
						// paramdata_tag, because getParams reads the value from paramdata_tag.
						getModel().setValue(PARAMDATA, entryInfo.getString("paramdata_tag"), i);
						getModel().setValue("paramdata_tag", entryInfo.getString("paramdata_tag"), i);
					}
				}
			}
			getView().updateView();
		}
	}
	
	/**
	 * 微服务and sdk调用结果处理
	 * @param returnInfo 调用返回的结果
	 */
	public void handleResultInfo(Object returnInfo) {
		
		// fastjson calls this filter for every property value it writes. DynamicObjects, their
		// collections and arrays are converted into plain maps and lists first, because they
		// cannot be serialized directly.
		ValueFilter valueFilter = (object, name, value)-> dealDynaObjectData(value);
		
		// Only a non-empty List whose first element is a DynamicObject counts here. For example,
		// an empty list goes to the JSON branch and is shown as an empty array.
		boolean isDynamicCollectionType = returnInfo instanceof List && !((List<?>) returnInfo).isEmpty() && ((List<?>) returnInfo).get(0) instanceof DynamicObject;
		
		if (returnInfo instanceof DynamicObject) {
			CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
			String serialize = DynamicObjectSerializeUtil.serialize(
		            new DynamicObject[]{(DynamicObject) returnInfo},
		            ((DynamicObject) returnInfo).getDynamicObjectType());
			edit.setText(serialize);
			// Every result that reaches the display, in any of the three branches, is also
			// appended to the user's call history.
			saveToCache();
		} else if (isDynamicCollectionType){
			CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
			List<DynamicObject> returnData = (List) returnInfo;
			DynamicObject dynamicObject = returnData.get(0);
			// All elements are serialized with the dynamic type of the first element, so the list
			// is expected to hold objects of one entity type.
			String serialize = DynamicObjectSerializeUtil.serialize(returnData.toArray(), dynamicObject.getDynamicObjectType());
			edit.setText(serialize);
			saveToCache();
		} else {
			// 动态类型对象数据，转为键值对列表的JSON格式，为CodeEdit展示做准备
			// 提取所有值中，动态类型数据，处理为HashMap<,>的结构
			String pretty = JSON.toJSONString(returnInfo, valueFilter, SerializerFeature.PrettyFormat,
					SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
					SerializerFeature.DisableCircularReferenceDetect);
			// A null return value also takes this branch and is shown as JSON null; it is cached
			// like any other result.
			CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
			edit.setText(pretty);
			saveToCache();
		}
	}
	
	/**
	 * 设置消息清单数据
	 * @param msg 消息相应结果实体
	 */
	public void setMsgInfo(DynamicObject msg) {
		// Display names come from the message entity's own property metadata, looked up by column
		// code.
		IDataEntityType dataEntityType = msg.getDataEntityType();
		DataEntityPropertyCollection props = dataEntityType.getProperties();
		// One row is created for each of the five columns up front. A column missing from the
		// entity is skipped but keeps its index, so its row stays blank.
		getModel().batchCreateNewEntryRow(MSGENTRY, MSG_SHOW_COLS.size());
		for (int i = 0; i < MSG_SHOW_COLS.size(); i++) {
			String col = MSG_SHOW_COLS.get(i);
			IDataEntityProperty prop = props.get(col);
			if(ObjectUtils.isEmpty(prop)) {
				continue;
			}
			getModel().setValue("msgcolname", prop.getDisplayName(), i);
			getModel().setValue("msgcolcode", col, i);
			// The params column holds a Base64-serialized object, which is deserialized before
			// display. An empty value leaves the data cell unset.
			if (HRStringUtils.equals("params", col )) {
				String info = msg.getString(col);
				if(HRStringUtils.isNotEmpty(info)) {
					Object content = SerializationUtils.deSerializeFromBase64(info);
					getModel().setValue("msgcoldata", content, i);
				}
			} else {
				// Every other column is shown with its raw stored value.
				getModel().setValue("msgcoldata", msg.get(col), i);
			}
		}
	}
	
	/**
	 * 校验微服务调用的参数信息
	 * @param cloudId 云服务
	 * @param appId 应用标识
	 * @param serviceName 服务名称
	 * @param methodName 方法名称
	 * @return bool 是否成功
	 */
	public boolean checkServiceParams(String cloudId, String appId, String serviceName, String methodName) {
		// Fields are checked in order: cloud id, app id, service name, method name. Only the first
		// empty one is reported, and the method returns false.
		if (HRStringUtils.isEmpty(cloudId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写云应用标识", "SitSdkSpiTestPlugin_6",
					"sit-sitbs-formplugin", new Object[0]));
			return false;
		}
		if (HRStringUtils.isEmpty(appId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写应用标识", "SitSdkSpiTestPlugin_7",
					"sit-sitbs-formplugin", new Object[0]));
			return false;
		}
		if (HRStringUtils.isEmpty(serviceName)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写服务名称", "SitSdkSpiTestPlugin_8",
					"sit-sitbs-formplugin", new Object[0]));
			return false;
		}
		if (HRStringUtils.isEmpty(methodName)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写服务方法", "SitSdkSpiTestPlugin_9",
					"sit-sitbs-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * 获取页面上录入的参数数据
	 * @return 是否成功、参数值列表及参数类型数组
	 */
	private Map<String, Object> getParams() {
		// Builds the map read by afterDoOperation: PARAMRESULT always, and on success PARAMS
		// (values) and PARAM_TYPES (classes). Rows are converted in grid order.
		Map<String, Object> result = new HashMap<>(16);
		// Errors from all rows are collected into one notification, so the user sees every bad row
		// at once.
		StringBuilder errorInfo = new StringBuilder();
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection params = data.getDynamicObjectCollection(ENTRYENTITY);
		// With no parameter rows at all, the result is false and no message is shown. PARAMS is
		// never set in this case.
		if (ObjectUtils.isEmpty(params)) {
			result.put(PARAMRESULT, Boolean.FALSE);
			return result;
		}
		// Slots are indexed by grid row, so rows that are skipped or produce no type leave null
		// slots. These are removed at the end.
		Class<?>[] outParamTypes = new Class[params.size()];
		List<Object> resultData = new ArrayList<>();
		for (int i = 0; i < params.size(); i++) {
			DynamicObject param = params.get(i);
			String paramtype = param.getString(PARAMTYPE);
			String paramarrtype = param.getString(PARAMARRTYPE);
			String paramkey = param.getString(PARAMKEY);
			String paramdata = param.getString("paramdata_tag");
			boolean success = true;
			// A row with type, entity code and value all blank counts as unused and is skipped,
			// not reported.
			if (HRStringUtils.isEmpty(paramtype) && HRStringUtils.isEmpty(paramkey)
					&& HRStringUtils.isEmpty(paramdata)) {
				continue;
			}
			if (HRStringUtils.isEmpty(paramtype)) {
				// Row numbers in messages are one-based (i + 1), so the first grid row is reported
				// as row 1.
				errorInfo.append(
						String.format(Locale.ROOT, ResManager.loadKDString("第%s行请选择参数类型。", "SitSdkSpiTestPlugin_10",
								"sit-sitbs-formplugin", new Object[0]), i + 1));
				success = false;
			}
			if (HRStringUtils.isEmpty(paramarrtype)) {
				errorInfo.append(
						String.format(Locale.ROOT, ResManager.loadKDString("第%s行请选择参数集合类型。", "SitSdkSpiTestPlugin_11",
								"sit-sitbs-formplugin", new Object[0]), i + 1));
				success = false;
			}
			// Entity-backed parameters need an entity code, because the value is a list of primary
			// keys loaded from that entity.
			if (HRStringUtils.equals("dynamicObject", paramtype) && HRStringUtils.isEmpty(paramkey)) {
				errorInfo.append(
						String.format(Locale.ROOT, ResManager.loadKDString("第%s行请选择实体编码。", "SitSdkSpiTestPlugin_12",
								"sit-sitbs-formplugin", new Object[0]), i + 1));
				success = false;
			}
			// Only string, date and map values may be left empty; they become null arguments.
			// Every other type, qFilter included, needs a value.
			if (!HRStringUtils.equals("string", paramtype) 
					&& !HRStringUtils.equals("date", paramtype)
					&& !HRStringUtils.equals("map", paramtype)
					&& HRStringUtils.isEmpty(paramdata)) {
				errorInfo.append(
						String.format(Locale.ROOT, ResManager.loadKDString("第%s行请填写参数值。", "SitSdkSpiTestPlugin_13",
								"sit-sitbs-formplugin", new Object[0]), i + 1));
				success = false;
			}

			// Trimming happens only after the emptiness checks, so the parsers below see the
			// trimmed text.
			paramtype = paramtype != null ? paramtype.trim() : "";
			paramarrtype = paramarrtype != null ? paramarrtype.trim() : "";
			paramkey = paramkey != null ? paramkey.trim() : "";
			paramdata = paramdata != null ? paramdata.trim() : "";
			if (success) {
				try {
					// An unrecognised collection kind matches no branch, so it adds no value and
					// leaves a null type slot.
					if (HRStringUtils.equals("single", paramarrtype)) {// 单体类型
						outParamTypes[i] = dealSingleTypeData(paramtype, paramkey, paramdata, resultData);
					} else if (HRStringUtils.equals("array", paramarrtype)) {// 数组类型
						outParamTypes[i] = dealArrayTypeData(paramtype, paramkey, paramdata, resultData);
					} else if (HRStringUtils.equals("list", paramarrtype)) {// 列表
						outParamTypes[i] = dealListTypeData(paramtype, paramkey, paramdata, resultData);
					} else if (HRStringUtils.equals("set", paramarrtype)) {// 集合
						outParamTypes[i] = dealSetTypeData(paramtype, paramkey, paramdata, resultData);
					}
				} catch (Exception e) {
					errorInfo.append(String.format(Locale.ROOT, ResManager.loadKDString("第%s行参数值解析错误。", "SitSdkSpiTestPlugin_14",
							"sit-sitbs-formplugin", new Object[0]), i + 1));
					result.put(PARAMRESULT, Boolean.FALSE);
				}
			}
		}
		if (HRStringUtils.isNotEmpty(errorInfo.toString())) {
			this.getView().showErrorNotification(errorInfo.toString());
			result.put(PARAMRESULT, Boolean.FALSE);
		} else {
			result.put(PARAMS, resultData);
			result.put(PARAMRESULT, Boolean.TRUE);
			// Null type slots from skipped rows are dropped. For example, rows [int 5, blank,
			// string a] give types [Integer, String] and values [5, "a"].
			result.put(PARAM_TYPES, Arrays.stream(outParamTypes).filter(Objects::nonNull).toArray(Class[]::new));
		}
		return result;
	}
	
	/**
	 * 单体类型处理
	 * @param paramtype 参数类型
	 * @param paramkey 实体key
	 * @param paramdata 参数值
	 * @param resultData 结果集
	 */
	public Class<?> dealSingleTypeData(String paramtype, String paramkey, String paramdata,
			List<Object> resultData) throws ParseException {
		// Returns wrapper classes such as Integer.class rather than primitives. isParamClassMatch
		// later also accepts them for methods declared with int or long.
		Class<?> classType = null;
		if (HRStringUtils.equals("int", paramtype)) {
			classType = Integer.class;
			// A non-numeric or overflowing value throws NumberFormatException, which getParams
			// reports as a parse error for that row.
			resultData.add(Integer.parseInt(paramdata));
		} else if (HRStringUtils.equals("long", paramtype)) {
			classType = Long.class;
			resultData.add(Long.parseLong(paramdata));
		} else if (HRStringUtils.equals("boolean", paramtype)) {
			classType = Boolean.class;
			// Boolean.parseBoolean never fails: only "true", ignoring case, gives true, and any
			// other text gives false.
			resultData.add(Boolean.parseBoolean(paramdata));
		} else if (HRStringUtils.equals("string", paramtype)) {
			classType = String.class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(paramdata);
			}
		} else if (HRStringUtils.equals("date", paramtype)) {
			classType = Date.class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(HRDateTimeUtils.parseDate(String.valueOf(paramdata)));
			}
		} else if (HRStringUtils.equals("bigdecimal", paramtype)) {
			classType = BigDecimal.class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(new BigDecimal(paramdata));
			}
		} else if (HRStringUtils.equals("map", paramtype)) {
			classType = Map.class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseJsonMap(paramdata));
			}
		} else if (HRStringUtils.equals("dynamicObject", paramtype)) {
			classType = DynamicObject.class;
			// The value is a comma-separated list of ids; only the first loaded record is passed,
			// or null when none is found.
			DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
			resultData.add(ObjectUtils.isEmpty(datas) ? null : datas[0]);
        } else if (HRStringUtils.equals("qFilter", paramtype)) {
            classType = QFilter.class;
            QFilter filter = getFilter(paramdata);
            // An empty filter string adds no value at all, although QFilter.class is still
            // returned as the type.
            if (null != filter) {
                resultData.add(filter);
            }
		}
		return classType;
	}
	
	/**
	 * Deserializes one QFilter from its JSON form; blank text gives null.
	 */
	private QFilter getFilter(String paramdata) {
        if (StringUtils.isEmpty(paramdata)) {
            return null;
        }
        return SerializationUtils.fromJsonString(paramdata, QFilter.class);
    }
    
    /**
     * Blank text gives an empty list, so array and list parameters of this type become zero-length
     * rather than null.
     */
    private List<QFilter> getFilters(String paramdata) {
        if (StringUtils.isEmpty(paramdata)) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(paramdata, QFilter.class);
    }
	
	/**
	 * 将JSON字符串转为地图数据
	 * @param paramdata JSON字符串
	 * @return 地图
	 */
	private Map<String, Object> parseJsonMap(String paramdata) throws ParseException {
		// The JSON object is parsed with fastjson, then walked so that date-marked strings and
		// nested structures are converted.
		Map<String,Object> map = JSON.parseObject(paramdata, Map.class);
		return parseJsonObject(map);
	}
	
	/**
	 * 处理JSON对象中的日期、数组及嵌套对象
	 * @param value JSON对象
	 * @return 地图
	 */
	private Map<String, Object> parseJsonObject(Map<String,Object> value) throws ParseException {
		Map<String, Object> dataMap = new HashMap<>(16);
		for (Map.Entry<String, Object> entry : value.entrySet()) {
			// A string value ending in DATE is parsed as a date. Here the whole string, suffix
			// included, is passed to HRDateTimeUtils.parseDate, and a failure throws
			// ParseException.
			if (entry.getValue() instanceof String && entry.getValue().toString().endsWith("DATE")) {
				dataMap.put(entry.getKey(),HRDateTimeUtils.parseDate(entry.getValue().toString()));
			} else if (entry.getValue() instanceof JSONArray) {
				// Nested arrays and objects are converted recursively, so date markers are handled
				// at any depth.
				dataMap.put(entry.getKey(),parseJsonArray((JSONArray) entry.getValue()));
			} else if (entry.getValue() instanceof JSONObject) {
				dataMap.put(entry.getKey(),parseJsonObject((JSONObject) entry.getValue()));
	        } else {
	        	dataMap.put(entry.getKey(),entry.getValue());
	        }
		}
		return dataMap;
	}
	
	/**
	 * 将JSON数组转为列表数据
	 * @param value JSON数组
	 * @return 列表
	 */
	private List<Object> parseJsonArray(JSONArray value) throws ParseException {
		// Walks a JSON array: objects recurse through parseJsonObject, strings ending in DATE
		// become dates, and all other items are kept as they are.
		List<Object> list = new ArrayList<>(INIT_HASH_SIZE + 2);
		for (Object item : value) {
			if (item instanceof JSONObject) {
				list.add(parseJsonObject((JSONObject) item));
			} else if (item instanceof String && item.toString().endsWith("DATE")) {
				list.add(HRDateTimeUtils.parseDate(item.toString()));
			} else {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 数组类型处理
	 * @param paramtype 参数类型
	 * @param paramkey 实体key
	 * @param paramdata 参数值
	 * @param resultData 结果集
	 */
	private Class<?> dealArrayTypeData(String paramtype, String paramkey, String paramdata,
			List<Object> resultData) throws ParseException {
		// Returns array classes such as Integer[].class. The value is the parsed list copied into
		// an array of the same element type.
		Class<?> classType = null;
		if (HRStringUtils.equals("int", paramtype)) {
			classType = Integer[].class;
			// int, long and boolean values are split without an emptiness check. getParams
			// requires a value for these types, so text is always present.
			resultData.add(parseIntegerList(paramdata).toArray(new Integer[0]));
		} else if (HRStringUtils.equals("long", paramtype)) {
			classType = Long[].class;
			resultData.add(parseLongList(paramdata).toArray(new Long[0]));
		} else if (HRStringUtils.equals("boolean", paramtype)) {
			classType = Boolean[].class;
			resultData.add(parseBooleanList(paramdata).toArray(new Boolean[0]));
		} else if (HRStringUtils.equals("date", paramtype)) {
			classType = Date[].class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseDateList(paramdata).toArray(new Date[0]));
			}
		} else if (HRStringUtils.equals("bigdecimal", paramtype)) {
			classType = BigDecimal[].class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseBigDecimalList(paramdata).toArray(new BigDecimal[0]));
			}
		} else if (HRStringUtils.equals("string", paramtype)) {
			classType = String[].class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseStringList(paramdata).toArray(new String[0]));
			}
		} else if (HRStringUtils.equals("map", paramtype)) {
			classType = Map[].class;
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseMapList(paramdata).toArray(new Map[0]));
			}
		} else if (HRStringUtils.equals("dynamicObject", paramtype)) {
			classType = DynamicObject[].class;
			// The whole loaded array is passed, even when it is empty. Its order is the order the
			// records are loaded in, not the order of the typed ids.
			DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
			resultData.add(datas);
		}else if (HRStringUtils.equals("qFilter", paramtype)) {
			// Filters are parsed as a JSON list and copied into an array of exactly their count.
			List<QFilter> filters =  getFilters(paramdata);
			QFilter[] filterArr = new QFilter[filters.size()];
			filters.toArray(filterArr);
			resultData.add(filterArr);
			classType = QFilter[].class;
		}
		return classType;
	}

	/**
	 * 列表类型处理
	 * @param paramtype 参数类型
	 * @param paramkey 实体key
	 * @param paramdata 参数值
	 * @param resultData 结果集
	 */
	private Class<?> dealListTypeData(String paramtype, String paramkey, String paramdata,
			List<Object> resultData) throws ParseException {
		// Always returns List.class whatever the element type, so overloads are matched only on
		// the raw List type.
		if (HRStringUtils.equals("int", paramtype)) {
			resultData.add(parseIntegerList(paramdata));
		} else if (HRStringUtils.equals("long", paramtype)) {
			resultData.add(parseLongList(paramdata));
		} else if (HRStringUtils.equals("boolean", paramtype)) {
			resultData.add(parseBooleanList(paramdata));
		} else if (HRStringUtils.equals("string", paramtype)) {
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseStringList(paramdata));
			}
		} else if (HRStringUtils.equals("date", paramtype)) {
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseDateList(paramdata));
			}
		} else if (HRStringUtils.equals("bigdecimal", paramtype)) {
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseBigDecimalList(paramdata));
			}
		} else if (HRStringUtils.equals("map", paramtype)) {
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				// Map lists are parsed as a JSON array, which handles nested objects. The array
				// branch uses parseMapList, which splits the text on "},".
				resultData.add(parseJsonList(paramdata));
			}
		} else if (HRStringUtils.equals("dynamicObject", paramtype)) {
			DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
			// Loaded records are copied into a new List in the order they are loaded.
			resultData.add(Arrays.stream(datas).collect(Collectors.toList()));
		} else if (HRStringUtils.equals("qFilter", paramtype)) {
            List<QFilter> filters = getFilters(paramdata);
            resultData.add(filters);
        }
		return List.class;
	}

	/**
	 * 集合类型处理
	 * @param paramtype 参数类型
	 * @param paramkey 实体key
	 * @param paramdata 参数值
	 * @param resultData 结果集
	 */
	private Class<?> dealSetTypeData(String paramtype, String paramkey, String paramdata,
			List<Object> resultData) throws ParseException {
		// long and string have their own set parsers. Every other type goes through the list
		// parser and is copied into a HashSet, so duplicates collapse: int "1,1,2" becomes {1, 2}.
		if (HRStringUtils.equals("long", paramtype)) {
			resultData.add(parseLongSet(paramdata));
		} else if (HRStringUtils.equals("string", paramtype)) {
			if (HRStringUtils.isEmpty(paramdata)){
				resultData.add(null);
			} else {
				resultData.add(parseStringSet(paramdata));
			}
		} else {
			List<Object> values = new ArrayList<>(1);
			dealListTypeData(paramtype, paramkey, paramdata, values);
			// A null list, such as an empty date value, stays null instead of becoming an empty
			// set.
			resultData.add(values.get(0) == null ? null : new HashSet<>((List<?>) values.get(0)));
		}
		return Set.class;
	}
	
	/**
	 * 解析JSON列表类型的字符串
	 * @param paramdata 参数值
	 * @return Map列表
	 */
	private List<Object> parseJsonList(String paramdata) throws ParseException {
		// Parses the text as a JSON array and applies the same date and nesting handling as map
		// values.
		return parseJsonArray(JSON.parseArray(paramdata));
	}
	
	
	/**
	 * 解析整数列表类型的参数
	 * @param paramdata 参数的值
	 * @return 整数列表对象
	 */
	private List<Integer> parseIntegerList(String paramdata) {
		List<Integer> result = new ArrayList<>(INIT_HASH_SIZE);
		// Values are split on commas with no trimming. "1, 2" fails because " 2" is not a valid
		// integer, and the error is reported as a row parse error.
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(Integer.parseInt(data));
		}
		return result;
	}
	
	/**
	 * 解析大小数类型的参数
	 * @param paramdata 参数的值
	 * @return 大小数类列表对象
	 */
	private List<BigDecimal> parseBigDecimalList(String paramdata) {
		List<BigDecimal> result = new ArrayList<>(INIT_HASH_SIZE);
		// new BigDecimal keeps the typed scale, so "1.50" stays 1.50. Stray spaces make it throw
		// NumberFormatException.
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(new BigDecimal(data));
		}
		return result;
	}
	
	/**
	 * 解析大小数类型的参数
	 * @param paramdata 参数的值
	 * @return 大小数类集合对象
	 */
	public Set<BigDecimal> parseBigDecimalSet(String paramdata) {
		// BigDecimal equality includes scale, so "1.0,1.00" yields two set elements, not one.
		Set<BigDecimal> result = new HashSet<>(INIT_HASH_SIZE);
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(new BigDecimal(data));
		}
		return result;
	}
	
	
	
	/**
	 * 解析长整型集合类型的参数
	 * @param paramdata 参数的值
	 * @return long集合对象
	 */
	private Set<Long> parseLongSet(String paramdata) {
		// Duplicates collapse: "3,3,4" gives {3, 4}. Iteration order is not the input order.
		Set<Long> result = new HashSet<>(INIT_HASH_SIZE);
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(Long.parseLong(data));
		}
		return result;
	}
	
	/**
	 * 解析长整型列表类型的参数
	 * @param paramdata 参数的值
	 * @return long列表对象
	 */
	private List<Long> parseLongList(String paramdata) {
		// Also used by getDataFromDb to turn the typed primary keys into Long ids.
		List<Long> result = new ArrayList<>(INIT_HASH_SIZE);
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(Long.parseLong(data));
		}
		return result;
	}
	
	/**
	 * 解析布尔类型的参数
	 * @param paramdata 参数的值
	 * @return boolean列表对象
	 */
	private List<Boolean> parseBooleanList(String paramdata) {
		List<Boolean> result = new ArrayList<>(INIT_HASH_SIZE);
		// Unknown words such as "yes" become false instead of raising an error.
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(Boolean.parseBoolean(data));
		}
		return result;
	}
	
	/**
	 * 解析日期类型的参数
	 * @param paramdata 参数的值
	 * @return 日期列表对象
	 */
	private List<Date> parseDateList(String paramdata) throws ParseException {
		List<Date> result = new ArrayList<>(INIT_HASH_SIZE);
		// Each comma-separated piece is parsed by HRDateTimeUtils.parseDate. The first bad piece
		// throws ParseException for the whole row.
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(HRDateTimeUtils.parseDate(data));
		}
		return result;
	}
	
	/**
	 * 解析字符串集合类型的参数
	 * @param paramdata 参数的值
	 * @return 字符串集合对象
	 */
	private Set<String> parseStringSet(String paramdata) {
		Set<String> result = new HashSet<>(INIT_HASH_SIZE);
		// Pieces are not trimmed, so "a, a" yields both "a" and " a".
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(data);
		}
		return result;
	}
	
	/**
	 * 解析字符串列表类型的参数
	 * @param paramdata 参数的值
	 * @return 字符串列表对象
	 */
	private List<String> parseStringList(String paramdata) {
		List<String> result = new ArrayList<>(INIT_HASH_SIZE);
		// String.split drops trailing empty pieces, so "a,b," gives [a, b], while "a,,b" keeps an
		// empty string in the middle.
		String[] datas = paramdata.split(",");
		for (String data : datas) {
			result.add(data);
		}
		return result;
	}
	
	/**
	 * 解析字典列表类型的参数
	 * @param paramdata 参数的值
	 * @return map列表对象
	 */
	public List<Map> parseMapList(String paramdata) throws ParseException {
		List<Map> result = new ArrayList<>(INIT_HASH_SIZE);
		// Splitting on "}," removes the closing brace from every map except the last, and the
		// check below adds it back. For example, {"a":1},{"b":2} becomes {"a":1} and {"b":2}.
		String[] datas = paramdata.split("\\},");
		for (String data : datas) {
			data = data.trim();
			if (!data.endsWith("}")){
				data += "}";
			}
			Map<String,Object> mapdata = JSON.parseObject(data, Map.class);
			for (Map.Entry<String, Object> entry : mapdata.entrySet()) {
				// Unlike parseJsonObject, the four-letter DATE suffix is cut off before the
				// remaining text is parsed as a date.
				if (String.valueOf(entry.getValue()).endsWith("DATE")){
					String dealData = String.valueOf(entry.getValue());
					dealData = dealData.substring(0, dealData.length()-4);
					mapdata.put(entry.getKey(), HRDateTimeUtils.parseDate(dealData));
				}
			}
			result.add(mapdata);
		}
		return result;
	}
	
	/**
	 * 根据表单编码和主键信息取值
	 * @param paramkey 实体编码
	 * @param paramdata 以逗号分隔的主键
	 * @return 查询到的数据
	 */
	public DynamicObject[] getDataFromDb(String paramkey, String paramdata) {
		try {
			// Any failure, including a non-numeric id, is wrapped in a KDBizException with an
			// empty error code and the exception text.
			List<Long> searchIds = parseLongList(paramdata);
			HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(paramkey);
			// Loads every record of the given entity whose id is in the parsed list; ids with no
			// matching record are simply absent from the result.
			return baseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", searchIds)});
		} catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
		}
	}
	
	/**
	 * 调用远端方法进行测试
	 * @param cloudId 云编码
	 * @param appId 应用标识
	 * @param serviceName 服务名称
	 * @param methodName 方法名称
	 * @param params 方法参数列表
	 * @return 服务调用结果
	 */
	public Object invokeMethod(String cloudId, String appId, String serviceName, String methodName, List<Object> params){
		// More than MAX_PARAM_SIZE (10) values is refused with a notification and a null result,
		// before any call is made.
		if(params!=null && params.size()>MAX_PARAM_SIZE) {
			this.getView()
				.showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("参数条目不能大于%s", "SitSdkSpiTestPlugin_15",
						"sit-sitbs-formplugin", new Object[0]), MAX_PARAM_SIZE));
			return null;
		}
		// A cloud id containing a dot, such as x.y, is sent through
		// DispatchServiceHelper.invokeService. Any other id goes to
		// HRMServiceHelper.invokeBizService, with the same arguments as an array.
		return cloudId.contains(".") ? DispatchServiceHelper.invokeService(cloudId, appId, serviceName, methodName,
				params == null ? null : params.toArray())
				: HRMServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
						params == null ? null : params.toArray());
	}
	
	/**
	 * 调用SDK方法
	 * @param serviceName 服务名称
	 * @param methodName 方法名称
	 * @param params 参数列表
	 * @param paramTypes 方法参数类型
	 * @return sdk结果
	 */
	public Object invokeSdkMethod(String serviceName, String methodName, List<Object> params, Class<?>[] paramTypes) {
		// Uses the same ten-value limit and null result as invokeMethod.
		if(params!=null && params.size()>MAX_PARAM_SIZE) {
			this.getView()
				.showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("参数条目不能大于%s", "SitSdkSpiTestPlugin_15",
						"sit-sitbs-formplugin", new Object[0]), MAX_PARAM_SIZE));
			return null;
		}
		try {
			// A null type array is treated as zero parameters, so only no-argument methods can
			// match.
			if(paramTypes == null) {
				paramTypes = new Class[0];
			}
			// Resolves the class by its name. Only classes annotated with SdkInternal or
			// SdkService are invoked; any other class gets the fixed refusal string below.
			Class<?> serviceClass = TypesContainer.getOrRegister(serviceName);
			Object instance = null;
			boolean isSpiService = serviceClass.isAnnotationPresent(SdkInternal.class);
			boolean isSdkService = serviceClass.isAnnotationPresent(SdkService.class);
			if(isSdkService || isSpiService) {
				if (isSpiService) {
					// SPI classes are reached through their static factory rather than
					// instantiated, and that instance is used for every method.
					instance = getSpiInstance(serviceClass);
				}
				Method[] srcMethods = serviceClass.getMethods();
				Method targetMethod = null;
				// Scans the public methods by name. The first one whose parameter count and every
				// parameter type match wins. If none fully matches, the last same-count candidate
				// checked is still used.
				for(Method srcMethod : srcMethods) {
					if(srcMethod.getName().equals(methodName)) {
						// For SdkService classes, each non-static candidate gets a fresh instance
						// from TypesContainer. For static methods the receiver passed to invoke is
						// not used.
						if (!isSpiService && !Modifier.isStatic(srcMethod.getModifiers())) {
							instance = TypesContainer.createInstance(serviceClass);
						}
						Class<?>[] srcParameterTypes = srcMethod.getParameterTypes();
						if(srcParameterTypes.length == paramTypes.length) {
							targetMethod = srcMethod;
							boolean isAllMatch = true;
							for (int i = 0; i < srcParameterTypes.length; i++) {
								Class<?> srcParameterType = srcParameterTypes[i];
								Class<?> paramType = paramTypes[i];
								if (srcParameterType == null || !(isParamClassMatch(srcParameterType, paramType))) {
									isAllMatch = false;
									break;
								}
							}
							if(isAllMatch) {
								break;
							}
						}
					}
				}
				if (targetMethod == null) {
					throw new KDBizException("no such method");
				}
				Object[] paramValues = new Object[0];
				if(params != null) {
					paramValues = params.toArray();
				}
				// The values are passed in row order. A wrong type or count from a partial match
				// surfaces as a reflection exception and is wrapped below.
				return targetMethod.invoke(instance, paramValues);
			}
		}catch(Exception ex) {
			// Every failure, including exceptions thrown by the target method, is rethrown as a
			// KDBizException. The original exception goes to it with its toString text as the
			// message.
			throw new KDBizException(ex, new ErrorCode("", ex.toString()));
		}
		return "Not an SDK service; access forbidden!";
	}

	/**
	 * 判断参数是否匹配
	 * @param srcParameterType 方法声明的参数类型
	 * @param paramType 传入的参数类型
	 * @return 是否匹配
	 */
	private boolean isParamClassMatch(Class<?> srcParameterType, Class<?> paramType) {
		// The primitive-to-wrapper table is rebuilt on every call and covers all eight primitive
		// types.
		Map<Class<?>, Class<?>> baseTypeMap = new HashMap<>(INIT_HASH_SIZE);
		baseTypeMap.put(int.class, Integer.class);
		baseTypeMap.put(boolean.class, Boolean.class);
		baseTypeMap.put(float.class, Float.class);
		baseTypeMap.put(double.class, Double.class);
		baseTypeMap.put(char.class, Character.class);
		baseTypeMap.put(short.class, Short.class);
		baseTypeMap.put(byte.class, Byte.class);
		baseTypeMap.put(long.class, Long.class);

		// A primitive declared type accepts itself or its wrapper. For example, declared long with
		// Long.class matches, while declared int with Long.class does not.
		if (baseTypeMap.get(srcParameterType) != null) {
			return srcParameterType.isAssignableFrom(paramType) || baseTypeMap.get(srcParameterType).isAssignableFrom(paramType);
		} else if (baseTypeMap.get(paramType) != null) {
			return paramType.isAssignableFrom(srcParameterType) || baseTypeMap.get(paramType).isAssignableFrom(srcParameterType);
		}
		// Reference types match when the declared type is the same as or a supertype of the
		// supplied one. For example, a declared Collection accepts List.class, but a declared
		// ArrayList does not.
		return srcParameterType.isAssignableFrom(paramType);
	}

	/**
	 * 获取SPI实例对象
	 * @param serviceClass 服务类
	 * @return SPI对象
	 */
	public static Object getSpiInstance(Class<?> serviceClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Takes the first public static method whose return type is the class or a subtype of it.
		// getMethods has no fixed order, so with several such factories the choice is not fixed.
		Method[] methods = serviceClass.getMethods();
		Method instanceMethod = null;
		for (Method srcMethod : methods) {
			if (Modifier.isStatic(srcMethod.getModifiers()) && serviceClass.isAssignableFrom(srcMethod.getReturnType())) {
				instanceMethod = srcMethod;
				break;
			}
		}
		if (instanceMethod == null) {
			// Falls back to a public no-argument method named get. If there is none,
			// NoSuchMethodException is thrown.
			instanceMethod = serviceClass.getMethod("get");
		}
		// The factory is invoked as a static method with no arguments, so a factory that takes
		// parameters fails here.
		return instanceMethod.invoke(null);
	}
	
	/**
	 * 保存至缓存数据
	 */
	public void saveToCache() {
		// Records the current form state as one history entry: the four service fields, the
		// parameter rows and the current time.
		DynamicObject data = this.getModel().getDataEntity();
		String cloudid = data.getString(CLOUDID);
		String appId = data.getString(APPID);
		String serviceName = data.getString(SERVICENAME);
		String methodName = data.getString(METHODNAME);
		DynamicObjectCollection params = data.getDynamicObjectCollection(ENTRYENTITY);
		
		Map<String, Object> datas = new HashMap<>(INIT_HASH_SIZE);
		datas.put(CLOUDID, cloudid);
		datas.put(APPID, appId);
		datas.put(SERVICENAME, serviceName);
		datas.put(METHODNAME, methodName);
		// The parameter collection object is stored as it is and only serialized together with the
		// whole list below.
		datas.put(ENTRYENTITY, params);
		datas.put(SERVICEDATE, new Date());
		
		String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
		List<Map<String,Object>> personalData = null;
		// When the method name contains saveBizData, the earlier history is not loaded, so the
		// saved list restarts with only this entry.
		if (HRStringUtils.isNotEmpty(cacheStringData) && !methodName.contains("saveBizData")) {
			personalData = (List<Map<String,Object>>) SerializationUtils.deSerializeFromBase64(cacheStringData);
		}
		if (personalData == null) {
			personalData = new ArrayList<>();
		}
		personalData.add(datas);
		// Caps the history: adding the 500th entry drops the oldest, so 499 stored entries plus a
		// new one leave 499 again.
		if (personalData.size() >= MAX_LIST_SIZE) {
			personalData.remove(0);
		}
		// The entry is replaced as a whole: the old value is removed, and the full list is written
		// back as one Base64 string.
		HRAppCache.get(APPID_HJM).remove(getCacheKey());
		HRAppCache.get(APPID_HJM).put(getCacheKey(), SerializationUtils.serializeToBase64(personalData));
		// The history grid is refreshed at once, so it reflects the entry just added.
		getDataFromCache();
	}

	/**
	 * 将缓存的数据设置到实体中
	 */
	private void getDataFromCache() {
		try {
			// The grid is cleared first, so an empty or missing cache leaves it empty.
			getModel().deleteEntryData(LISTENTRYENTITY);
			String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
			List<Map<String,Object>> personalData = null;
			if (HRStringUtils.isNotEmpty(cacheStringData)) {
				personalData = (List<Map<String,Object>>) SerializationUtils.deSerializeFromBase64(cacheStringData);
				// Rows are created in list order. The copy action relies on grid row i matching
				// cached entry i.
				getModel().batchCreateNewEntryRow(LISTENTRYENTITY, personalData.size());
				for (int i = 0;i<personalData.size();i++) {
					Map<String, Object> datainfo = personalData.get(i);
					getModel().setValue(LISTCLOUDID, datainfo.get(CLOUDID), i);
					getModel().setValue(LISTAPPID, datainfo.get(APPID), i);
					getModel().setValue(LISTSERVICENAME, datainfo.get(SERVICENAME), i);
					getModel().setValue(LISTMETHODNAME, datainfo.get(METHODNAME), i);
					DynamicObjectCollection params = (DynamicObjectCollection) datainfo.get(ENTRYENTITY);
					StringBuilder sb = new StringBuilder();
					// Each parameter row is shown as its map form, with rows joined by tab and
					// newline in one text cell.
					for (DynamicObject entry : params) {
						sb.append(HRDynamicObjectUtils.convertDynamicObjectToMap(entry));
						sb.append("\t\n");
					}
					getModel().setValue(LISTPARAMS, sb, i);
					getModel().setValue(SERVICEDATE, datainfo.get(SERVICEDATE), i);
				}
			}
		}catch(Exception ex) {
			// Any failure, for example a cached value that cannot be deserialized, removes the
			// user's whole history before the error is rethrown, so the next load starts empty.
			HRAppCache.get(APPID_HJM).remove(getCacheKey());
			throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
		}
	}
	
	/**
	 * 获取当前用户的缓存KEY
	 * @return 缓存KEY
	 */
	private String getCacheKey() {
		// One key per user, for example the prefix followed by user id 100. All history for that
		// user is kept under this single key in the hjm app cache.
		return  CACHE_KEY_PRE + RequestContext.get().getCurrUserId();
	}
	
	/**
	 * 动态对象类型数据进行处理，以便解决json序列化问题
	 * @param datas 原始值
	 * @return 处理后的数据
	 */
	public Object dealDynaObjectData(Object datas) {
        // Recursively turns DynamicObject structures into maps and lists that fastjson can write.
        // Values of other types are returned unchanged.
        if (datas == null) {
            return null;
        }
        // Entity collections are checked before the general List case, so their items are
        // converted to maps directly without recursing.
        if (datas instanceof DynamicObjectCollection) {
			DynamicObjectCollection coll = (DynamicObjectCollection) datas;
			List<Map<String, Object>> returnInfo = new ArrayList<>(coll.size());
			for (DynamicObject item : coll) {
				returnInfo.add(HRDynamicObjectUtils.convertDynamicObjectToMap(item));
			}
			return returnInfo;
		} else if (datas instanceof List) {
			List<Object> coll = (List<Object>) datas;
			List<Object> returnInfo = new ArrayList<>(coll.size());
			for (Object item : coll) {
				returnInfo.add(dealDynaObjectData(item));
			}
			return returnInfo;
		} else if (datas.getClass().isArray()) {
			Object[] arrs = new Object[Array.getLength(datas)];
			Arrays.setAll(arrs, i -> Array.get(datas, i));
			List<Object> returnInfo = new ArrayList<>(arrs.length);
			for (Object item : arrs) {
				returnInfo.add(dealDynaObjectData(item));
			}
			return returnInfo;
		} else if (datas instanceof DynamicObject) {
			return HRDynamicObjectUtils.convertDynamicObjectToMap((DynamicObject) datas);
        } else if (datas instanceof Map){
        	@SuppressWarnings("unchecked")
			Map<Object,Object> mapdata = (Map<Object,Object>)datas;
        	// Maps are changed in place: each value is replaced by its converted form, and the
        	// same map object is returned.
        	for (Map.Entry<Object, Object> entry : mapdata.entrySet()) {
        		mapdata.put(entry.getKey(), dealDynaObjectData(entry.getValue()));
			}
            return mapdata;
		}
		return datas;
	}
}
