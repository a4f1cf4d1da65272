/*
 * Rebuilds the detail records of one organisation and period. execute first deletes the
 * rdesd_fzzmx_wft_tp rows stored for that organisation and exact period. runEngine then loads the
 * gathering and allocation rules and runs an ExpenseGatherTask on the thread pool. It marks each
 * produced record with repeat and allocation flags and saves them all. The gathering rules are the
 * organisation's own private entries plus shared entries from rdesd_rule_sharing whose cost type
 * name and pay type do not clash with a private entry.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.formplugin.fzzedit.FzzEditUtils;

public class DataGatherEngine extends EngineTask<EngineModel, List<DynamicObject>>{

	private static final Log logger = LogFactory.getLog(DataGatherEngine.class);
	private static final String LOG_TAG = "taxc-rdesd-engine:  ";

	/**
	 * This field list is passed to both rule loads: the rule id and ruletype plus the entry
	 * fields, including costtype, whose name getRuleEntry reads.
	 */
	private static final String FYGJ_FILED = "id,ruletype,entryentity.id, entryentity.costtype, entryentity.paytype, entryentity.table, entryentity.filtercondition,entryentity.conditionjson";

	@Override
	public List<DynamicObject> execute() {
		EngineModel model = getEngineModel();
		// Deleting before gathering means a rerun for the same organisation and period replaces
		// its rows instead of adding to them.
		this.deleteData(model);
		return runEngine(model);
	}

	/**
	 * 将同一组织同一期间的已有数据全部删除
	 */
	private void deleteData(EngineModel model) {
		String orgId = model.getOrgId();
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		// orgId is held as a string on the model and must parse as a long, or parseLong throws.
		// Both dates must equal the stored period bounds, so a row whose skssqq or skssqz differs
		// from the model's dates is kept.
		QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId));
		QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
		DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp", new QFilter[]{orgFilter, skssqqzFilter});
	}

	/**
	 * 执行规则
	 */
	private List<DynamicObject> runEngine(EngineModel engineModel) {
		try {
			long start = System.currentTimeMillis();
			List<DynamicObject> dynamicObjects = calFzzMxList(engineModel);
			// The whole list is saved in one call, after calFzzMxList has set the flags on every
			// record.
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
			logger.info("{},组织：{},所属期：{},{}结束执行取数引擎，耗时：{}"
					, LOG_TAG, engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(),
					System.currentTimeMillis() - start);
			return dynamicObjects;
		} catch (Exception e) {
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("取数出现异常:" + exceptionStackTraceMessage);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private List<DynamicObject> calFzzMxList(EngineModel engineModel) throws Exception {
		// 获取费用归集规则，费用分摊规则数据列表
		//step1.获取所有相关取数配置
		long time = System.currentTimeMillis();
		List<DynamicObject> ruleList = queryFygjRules(Long.parseLong(engineModel.getOrgId()));
		List<DynamicObject> fyftgzList = FzzEditUtils.queryAllocateRules(Long.parseLong(engineModel.getOrgId()));
		logger.info("{}步骤1：获取所有相关取数配置结束,获得取数规则条数：{},获得分摊规则条数：{},耗时{}", LOG_TAG, ruleList.size(), fyftgzList.size(), System.currentTimeMillis() - time);
		// With no gathering rules, the detail query and the task are skipped and an empty list
		// comes back, which runEngine then saves as an empty array.
		if (CollectionUtils.isEmpty(ruleList)) {
			return new ArrayList<>();
		}
		// Step2. 根据取数配置获取辅助账明细记录
		time = System.currentTimeMillis();
		// These dates are parsed with the yyyy-MM-dd pattern. getYfmxList loads the organisation's
		// records for that range, and the task receives them together with both rule lists.
		Date start = DateUtils.stringToDate(engineModel.getStartDate(), "yyyy-MM-dd");
		Date end = DateUtils.stringToDate(engineModel.getEndDate(), "yyyy-MM-dd");
		List<DynamicObject> yfmxList = FzzEditUtils.getYfmxList(Long.parseLong(engineModel.getOrgId()), start, end, false, false);
		ExpenseGatherTask task = new ExpenseGatherTask(engineModel, ruleList, fyftgzList, yfmxList);
		// The pool returns futures for the single task, and the detail records are read from them
		// through getFutureList.
		List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(task);
		List<DynamicObject> fzzMxList = getFutureList(futures);
		//获取所有表中的重复数据
		List<Long> gatherIds = new ArrayList<>(128);
		task.gatherTableDataMap.entrySet().stream().filter(m -> m.getKey().startsWith("gj")).forEach(m -> gatherIds.addAll(m.getValue()));
		Set<Long> duplicateGatherIds = HashMultiset.create(gatherIds).entrySet().stream().filter(w -> w.getCount() > 1).map(Multiset.Entry::getElement).collect(Collectors.toSet());

		// The same count is done over the entries whose key starts with "ft".
		List<Long> ftIds = new ArrayList<>(128);
		task.gatherTableDataMap.entrySet().stream().filter(m -> m.getKey().startsWith("ft")).forEach(m -> ftIds.addAll(m.getValue()));
		Set<Long> duplicateFtGatherIds = HashMultiset.create(ftIds).entrySet().stream().filter(w -> w.getCount() > 1).map(Multiset.Entry::getElement).collect(Collectors.toSet());

		// repeatstatus records where a source ID repeats: "1" for the gj pool only, "2" for the ft
		// pool only, "3" for both and "0" for neither. For example, sourceid 7 listed under two gj
		// keys and once under an ft key gets "1".
		for (DynamicObject fzzMx : fzzMxList) {
			Long sourceid = fzzMx.getLong("sourceid");
			if (duplicateGatherIds.contains(sourceid) || duplicateFtGatherIds.contains(sourceid)) {
				if (duplicateGatherIds.contains(sourceid) && !duplicateFtGatherIds.contains(sourceid)) {
					fzzMx.set("repeatstatus", "1");
				} else if (!duplicateGatherIds.contains(sourceid) && duplicateFtGatherIds.contains(sourceid)) {
					fzzMx.set("repeatstatus", "2");
				} else {
					fzzMx.set("repeatstatus", "3");
				}
			} else {
				fzzMx.set("repeatstatus", "0");
			}

			// withinallocate is "1" when the source ID appears at least once in the ft pool,
			// whether or not it is duplicated. contains scans the whole list for each record.
			String withinallocate = ftIds.contains(sourceid) ? "1" : "0";
			fzzMx.set("withinallocate", withinallocate);

		}
		logger.info("{}步骤2：获取辅助账明细记录{}条，耗时：{}", LOG_TAG, fzzMxList.size(), System.currentTimeMillis() - time);

		return fzzMxList;
	}

	/**
	 * 根据组织id查询费用归集规则
	 *
	 * @param orgId 组织id
	 * @return 费用归集规则数据列表
	 */
	private List<DynamicObject> queryFygjRules(Long orgId) {
		// 查询本组织取数配置
		List<DynamicObject> privateEntites = new ArrayList<>(12);
		List<DynamicObject> publicEntites = new ArrayList<>(12);
		// Private rules are the enabled rules of this org with ruletype "private". The entries of
		// each such rule are flattened into one list.
		QFilter filter = new QFilter("org.id", "=", orgId).and(new QFilter("enable", "=", true)).and(new QFilter("ruletype", "=", "private"));
		DynamicObject[] privateRules = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", FYGJ_FILED, new QFilter[]{filter});
		// 一张表一条数据要取每条数据记录的费用类型作为规则进行判断
		for (DynamicObject dynamicObject : privateRules) {
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			privateEntites.addAll(entryentity);
		}
		// 查询共享组织取数配置
		QFilter shareFilter = new QFilter("planentity.orgentity.orgid", "=", orgId);
		shareFilter.and("planentity.ruleentity.type", "=", "fygjlx");
		DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid", new QFilter[]{shareFilter});
		// 提取共享规则ID
		Set<Long> shareIds = ruleSharing.stream().map(m -> m.getLong("ruleid")).collect(Collectors.toSet());
		// With no shared IDs, the private entries come back as they are and getRuleEntry is
		// skipped.
		if (shareIds.isEmpty()) {
			return privateEntites;
		}
		QFilter publicFilter = new QFilter("id", "in", shareIds).and(new QFilter("enable", "=", "1"));
		DynamicObject[] publicRules = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", FYGJ_FILED, new QFilter[]{publicFilter});
		for (DynamicObject dynamicObject : publicRules) {
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			// 合并后的共享规则
			publicEntites.addAll(entryentity);
		}

		return getRuleEntry(privateEntites, publicEntites);
	}


	/**
	 * 将共享规则排除已经存在的本组织规则
	 */
	private List<DynamicObject> getRuleEntry(List<DynamicObject> privateEntites, List<DynamicObject> publicEntites) {
		// Keeps every private entry, then adds a shared entry only when its key, cost type name
		// and pay type joined by "-", is not among the private keys. For example, private key
		// "A-1" and shared entries "A-1", "B-2", "B-2" yield the private entry plus both "B-2"
		// entries, because the key set is not updated while shared entries are added. A null name
		// or pay type becomes the text "null" in the key.
		List<DynamicObject> result = new ArrayList<>(12);
		if (!CollectionUtils.isEmpty(privateEntites)) {
			result.addAll(privateEntites);
		}
		HashSet<String> ruleKeySet = new HashSet<>(12);
		result.forEach(ruleEntry -> {
			//费用类型
			String costtype = ruleEntry.getString("costtype.name");
			//应付类型
			String paytype = ruleEntry.getString("paytype");
			String ruleKey = costtype + "-" + paytype;
			ruleKeySet.add(ruleKey);
		});
		publicEntites.forEach(ruleEntry -> {
			//费用类型
			String costtype = ruleEntry.getString("costtype.name");
			//应付类型
			String paytype = ruleEntry.getString("paytype");
			String ruleKey = costtype + "-" + paytype;
			if (!ruleKeySet.contains(ruleKey)) {
				result.add(ruleEntry);
			}
		});
		return result;
	}


	private List<DynamicObject> removeDuplicateEntry(List<DynamicObject> ruleEntities) {
		if (ruleEntities == null || ruleEntities.isEmpty()) {
			return new ArrayList<>();
		}

		HashSet<String> dulicateRuleKeySet = new HashSet<>(12);
		HashSet<String> ruleKeySet = new HashSet<>(12);
		ruleEntities.forEach(ruleEntry -> {
			//费用类型
			String costtype = ruleEntry.getDynamicObject("costtype").getString("name");
			//应付类型
			String paytype = ruleEntry.getString("paytype");
			String ruleKey = costtype + "-" + paytype;
			if (!ruleKeySet.contains(ruleKey)) {
				ruleKeySet.add(ruleKey);
			} else {
				dulicateRuleKeySet.add(ruleKey);
			}
		});

		return ruleEntities.stream().filter(ruleEntry -> {
			String costtype = ruleEntry.getDynamicObject("costtype").getString("name");
			String paytype = ruleEntry.getString("paytype");
			String ruleKey = costtype + "-" + paytype;
			return !dulicateRuleKeySet.contains(ruleKey);
		}).collect(Collectors.toList());

	}


}
