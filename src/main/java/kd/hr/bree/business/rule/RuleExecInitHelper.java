/*
 * Loads rule and kbase data from the "hmp" database route, adapts stored rules to the current
 * tenant and account, picks the accounts to load, and writes kbase and ksession XML. Tenant and
 * account are joined as tenantId + accountId to key the init map, both in getUnloadAccount and in
 * getAccountMapKey.
 */
package kd.hr.bree.business.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.tool.RuleNamesTool;

/**
 * 规则工具
 */
public class RuleExecInitHelper {

	private static final Log LOGGER = LogFactory.getLog(RuleExecInitHelper.class);

	/**
	 * A key must be one or more ASCII letters, digits or underscores, so an empty key fails.
	 */
	private static final Pattern KBASE_KEY_PATTERN = Pattern.compile("[A-Za-z0-9_]+");
	private static final String FKBASEKEY = "fkbasekey";

	/**
	 * 从DB中查询规则内容进行重构
	 *
	 * @param tenantId  租户Id
	 * @param accountId 账套Id
	 * @return 规则列表
	 */
	public static List<Map<String, String>> getRuleListFromDB(String tenantId, String accountId) {
		// Reads every row in the rule table and maps it to id, kbasekey, packagename and
		// rulecontent.
		return DB.query(new DBRoute("hmp"), "select fid,fkbasekey,fpackagename,frulecontent from t_brm_drlrule", rs -> {
			List<Map<String, String>> rules = Lists.newArrayListWithCapacity(1024);

			// 针对查询的结果进行封装
			while (rs.next()) {
				Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
				ruleMap.put("id", rs.getString("fid"));
				ruleMap.put("kbasekey", rs.getString(FKBASEKEY));
				String packageNameCurrent = RuleNamesTool.getPackageDefaultName(tenantId, accountId, rs.getString(FKBASEKEY));
				String packageNameDB = rs.getString("fpackagename");
				// Rows whose stored package name already matches the one built for this tenant,
				// account and key are kept unchanged.
				if (packageNameCurrent.equals(packageNameDB)) {
					ruleMap.put("packagename", rs.getString("fpackagename"));
					ruleMap.put("rulecontent", rs.getString("frulecontent"));
				} else {
					// 包名来自其他租户或账套时，替换为当前租户账套的包名和标识
					String[] pkgSplits = packageNameDB.split("\\.");
					// The third and fourth dot-separated segments of the stored package name are
					// taken as the old tenant and account, and every "a" is removed from the
					// account segment before the old flag is built.
					String oldTenant = pkgSplits[2];
					String oldAccount = pkgSplits[3];
					oldAccount = oldAccount.replace("a", "");
					String ruleContent = rs.getString("frulecontent");
					// replaceAll reads the stored package name as a regular expression, so each
					// dot in it matches any character.
					ruleContent = ruleContent.replaceAll(packageNameDB, packageNameCurrent);
					ruleContent = ruleContent.replaceAll(RuleNamesTool.getTenantAccountFlag(oldTenant, oldAccount), RuleNamesTool.getTenantAccountFlag(tenantId, accountId));
					ruleMap.put("packagename", packageNameCurrent);
					ruleMap.put("rulecontent", ruleContent);
				}
				rules.add(ruleMap);
			}
			return rules;
		});
	}

	public static Set<String> getSimpleKeyFromDB() {

		// Keys failing checkKey are dropped, and duplicates collapse in the set.
		return DB.query(new DBRoute("hmp"), "select fkbasekey from t_brm_drlkbase", rs -> {
			Set<String> keys = Sets.newHashSetWithExpectedSize(128);
			while (rs.next()) {
				String key = rs.getString(FKBASEKEY);
				if (RuleExecInitHelper.checkKey(key)) {
					keys.add(key);
				}
			}

			return keys;
		});
	}

	/**
	 * 获取当前环境下所有未加载的账套
	 *
	 * @param initLoadMap 已加载账套
	 * @return 未加载账套
	 */
	public static List<Account> getUnloadAccount(Map<String, InitStateEnum> initLoadMap) {
		List<Account> filterAccountList = new ArrayList<>();
		List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();

		for (Account acc : accountList) {
			// 加载尚未加载过的account
			if (!initLoadMap.containsKey(acc.getTenantId() + acc.getAccountId())) {
				filterAccountList.add(acc);
			}
		}

		return filterAccountList;
	}

	/**
	 * 获取当前账套
	 *
	 * @return 当前账套表
	 */
	public static List<Account> getCurAccount() {
		List<Account> curAccountList = new ArrayList<>();
		List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();

		// Keeps the accounts whose joined key equals the current request's tenant and account.
		for (Account acc : accountList) {
			// 筛选出当前请求上下文的account
			if (getAccountMapKey().equals(acc.getTenantId() + acc.getAccountId())) {
				curAccountList.add(acc);
			}
		}

		return curAccountList;
	}

	/**
	 * 构造kmodule文件
	 *
	 * @param simpleKeySet      模型Key
	 * @param kBaseNameList     kbase name
	 * @return kbase的XML片段
	 */
	public static String buildKBase(Set<String> simpleKeySet, List<String> kBaseNameList) {
		// build a kbase XML fragment for each simple key
		StringBuilder sb = new StringBuilder();
		for (String simpleKey : simpleKeySet) {
			String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
			String kSessionName = RuleNamesTool.getKSessionName(simpleKey);
			String packageName = RuleNamesTool.getPackageDefaultName(simpleKey);

			kBaseNameList.add(kBaseName);

			sb.append("<kbase ");
			sb.append(" name=\"").append(kBaseName).append("\" ");
			sb.append(" packages=\"").append(packageName).append("\" ");
			sb.append(" default=\"false\" ");
			sb.append(" eventProcessingMode=\"cloud\" ");
			sb.append(" equalsBehavior=\"equality\" ");
			sb.append(" declarativeAgenda=\"disabled\" ");
			sb.append(" sequential=\"false\" ");
			sb.append(" sessionsPool=\"-1\" ");
			sb.append(" scope=\"javax.enterprise.context.ApplicationScoped\" ");
			sb.append(" > ");
			sb.append(" <ksession ");
			sb.append(" name=\"").append(kSessionName).append("\" ");
			sb.append(" type=\"stateful\" ");
			sb.append(" default=\"false\" ");
			sb.append(" clockType=\"realtime\" ");
			sb.append(" beliefSystem=\"simple\" ");
			sb.append(" /> ");
			sb.append(" </kbase> ");
		}
		return sb.toString();
	}

	/**
	 * 检查数据是否合法
	 * @param key 检查数据
	 * @return 结果
	 */
	public static boolean checkKey(String key) {
		Matcher matcher = KBASE_KEY_PATTERN.matcher(key);
		return matcher.matches();
	}

	protected static String getAccountMapKey() {
		return RequestContext.get().getTenantId() + RequestContext.get().getAccountId();
	}

}
