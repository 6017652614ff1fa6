/*
 * Keeps one process-wide Drools container holding a knowledge base per tenant, account and scene,
 * and runs scene objects through sessions drawn from it. A full init (init → initAll) reads each
 * account's kbase definitions and rule rows from the database into static staging structures. It
 * then builds the container from the combined kmodule XML and compiles each kbase's rules on a
 * small worker pool; dispose clears the staging state afterwards. Requests that arrive during init
 * either get a session for a kbase that is already done, or queue that kbase so the compile loop
 * takes it first, and are told by exception to retry. Once ready, the update, remove and add
 * methods change single kbases in the live container, and accounts found unloaded are loaded
 * asynchronously by unloadAccInitAll; initState, the account maps and the queue are static and
 * read by request threads without the class lock.
 */
package kd.hr.bree.business.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.exception.XdbException;
import kd.hr.bree.business.helper.RuleDBHelper;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.business.tool.ResultErrorTool;
import kd.hr.bree.business.tool.ThreadPoolTool;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.hbp.common.util.HRStringUtils;

import org.drools.compiler.builder.impl.mvn.KnowledgeBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KInternalKieContainer;
import org.drools.compiler.kie.builder.impl.mvn.KieBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieContainerImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieFileSystemImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieModuleKieProject;
import org.drools.compiler.kie.builder.impl.mvn.KieProject;
import org.drools.compiler.kproject.models.KieModuleModelImpl;
import org.drools.core.RuleBaseConfiguration;
import org.drools.core.impl.InternalKnowledgeBase;
import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.builder.Message;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.builder.mvn.KieBuilder;
import org.kie.api.builder.mvn.KieFileSystem;
import org.kie.api.conf.EqualityBehaviorOption;
import org.kie.api.conf.EventProcessingOption;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.conf.ClockTypeOption;
import org.kie.api.runtime.rule.FactHandle;
import org.kie.internal.builder.mvn.KnowledgeBuilderFactory;
import org.kie.internal.conf.MaxThreadsOption;

public class RulesExecutorNoMaven {
    private static final Log logger = LogFactory.getLog(RulesExecutorNoMaven.class);
    /**
     * Null until newKieContainer first runs, then replaced by each full init; volatile so request
     * threads see a new container as soon as it is assigned, which happens before its rules are
     * compiled.
     */
    private static volatile KInternalKieContainer kieContainer = null;

    /**
     * Factory for kbase and session models of kbases added to the existing container
     * (addKBaseBasic); dispose swaps in a fresh instance after every init.
     */
    private static KieModuleModel kieModuleModel = new KieModuleModelImpl();
    /**
     * Staging model whose kbase XML newKieContainer turns into the kmodule; dispose replaces it,
     * so each full init starts with no kbases.
     */
    private static KDKieModuleModel kdKieModuleModel = new KDKieModuleModel();

    /**
     * Staging map from kbase name to that kbase's rule rows, filled by classifySceneProcess and
     * drained by initRule. It is a plain HashMap, changed only by initAll and unloadAccInitAll,
     * which both run under the class lock, and emptied by dispose.
     */
    private static final Map<String, List<Map<String, String>>> ALLRULES = Maps.newHashMapWithExpectedSize(16);
    /**
     * Shared across all accounts of one init and handed to buildKBase; only its size is logged
     * here, and dispose empties it.
     */
    private static final List<String> KBASENAMELIST = new LinkedList<>();

    /**
     * Keyed by tenantId + accountId: FAILURE means loading that account's configuration threw, and
     * a later successful load removes the entry; checkCurrentAccountFail reads it for the caller's
     * account.
     */
    private static final Map<String, InitStateEnum> INIT_FAIL_STATE_MAP = Maps.newConcurrentMap();
    private static final String FKBASEKEY = "fkbasekey";

    /**
     * Keyed by tenantId + accountId: RUNNING once an account's configuration is loaded, switched
     * to COMPLETE for every entry when the init that loaded it succeeds. An empty map makes
     * processKieSessionEmpty start a full init, and COMPLETE lets processInitingNotCompleted hand
     * out sessions during a later init.
     */
    private static final Map<String, InitStateEnum> INIT_LOAD_ACC_MAP = Maps.newConcurrentMap();

    /**
     * 初始化加载队列
     */
    private static final BlockingQueue<String> KBASE_QUEUE = new LinkedBlockingDeque<>(200);
    /**
     * 初始化状态Map
     */
    private static final Map<String, Boolean> INIT_KBASE_MAP = new ConcurrentHashMap<>(16);

    /**
     * Passed as the worker count of the initRule pool and echoed in its end-of-run log.
     */
    private static final int PROCESSOR_NUM = 4;

    /**
     * Used for each of the two awaitTermination waits in shutdownPoolExecutorInException, so the
     * error log there speaks of 20 seconds.
     */
    private static final long SHUT_DOWN_MAX_TIME = 10;

    /**
     * Moves NON → RUNNING → COMPLETE or FAILURE in initAll and unloadAccInitAll. It is also set to
     * RUNNING by the methods that submit an asynchronous account load, and back to NON by
     * processKieSessionEmpty to force a full re-init.
     */
    protected static volatile InitStateEnum initState = InitStateEnum.NON;

    /**
     * Only stored and returned through the accessors at the end; nothing else in this class reads
     * it.
     */
    private static long lastCheckInitTime = 0;

    /**
     * Every member is static; the throwing constructor rules out instances.
     */
    private RulesExecutorNoMaven() {
        throw new IllegalStateException("RulesExecutor Class");
    }

    // 保证初始化线程安全
    public static synchronized void init() {
        // checkNeedInit() returns true when initialization is still needed. Because this method is
        // synchronized, a caller that waited on the lock re-checks and skips if the previous
        // holder reached COMPLETE.
        if (checkNeedInit()) {
            // init and unloadAccInitAll are both static synchronized, so a full init and an
            // account load never overlap, and ALLRULES and the staging models have one writer at a
            // time.
            initAll();
        }
    }

    /** 判断是否需要初始化，kieContainer == null 表示未初始化*/
    private static boolean checkNeedInit() {
        // FAILURE counts as needing init, so a failed init is retried by the next executeStateFul
        // or getKieSession. During the very first init the container is still null, so callers
        // also see true and either block on init's lock or queue another init; that one re-checks
        // under the lock and finds COMPLETE.
        return kieContainer == null
                || InitStateEnum.NON == initState
                || InitStateEnum.FAILURE == initState;
    }

    /** 判断当前租户accountId账套，是否初始化失败*/
    private static boolean checkCurrentAccountFail() {
        // Only asked once a full init is complete. A thread without a RequestContext never counts
        // as failed, and any state other than FAILURE for the account, including no entry at all,
        // also gives false.
        return InitStateEnum.COMPLETE == initState
                && RequestContext.get() != null
                && InitStateEnum.FAILURE == INIT_FAIL_STATE_MAP.get(RuleExecInitHelper.getAccountMapKey());
    }

    /** 判断是否未初始化完成，kieContainer == null 表示未初始化*/
    private static boolean checkInitNotCompleted() {
        // True for NON, RUNNING and FAILURE or a missing container; the runtime update and remove
        // methods use it to do nothing until the container is fully compiled.
        return kieContainer == null
                || InitStateEnum.COMPLETE != initState;
    }

    /**
     * Per-account load errors are caught in loadConfig, so only container build or rule compile
     * errors reach the catch here and mark the whole init FAILURE.
     */
    private static void initAll() {
        long startTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 1_initAll_start!======");
        try {
            // RUNNING is set before any loading starts, so checkNeedInit() is false for other
            // threads while this runs. They take the processInitingNotCompleted path instead of
            // starting a second full init.
            initState = InitStateEnum.RUNNING;
            loadAllConfig();
            // Must follow loadAllConfig: newKieContainer builds from the kbase XML it gathered,
            // and initRule compiles the rows it put in ALLRULES.
            initContainer();
            initState = InitStateEnum.COMPLETE;
            // 初始化完成，修改租户账套map加载到内存标识INIT_LOAD_ACC_MAP
            INIT_LOAD_ACC_MAP.replaceAll((k, v) -> InitStateEnum.COMPLETE);
        } catch (Exception e) {
            initState = InitStateEnum.FAILURE;
            logger.error("======ruleEngineExe: initContainer_in_initAll_Error======", e);
        } finally {
            long endTime = System.currentTimeMillis();
            logger.info("======ruleEngineExe: 4_initAll_end_success! kBaseSize: {},kBaseNameList: {},cost:{}====== ",
                    ALLRULES.size(), KBASENAMELIST.size(), endTime - startTime);
            // dispose runs on success and on failure, so a retry after FAILURE starts from empty
            // staging state; the container, initState and the account maps are not reset.
            dispose();
        }
    }

    private static void loadAllConfig() {
        // loadConfig replaces the thread's RequestContext for each account, so a copy of the
        // caller's context is kept to restore afterwards.
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        // The caller's own account is skipped here and loaded after the loop, right before its
        // context is restored.
        for (Account account : accountList) {
            if (HRStringUtils.equals(ctx.getTenantId(), account.getTenantId()) && ctx.getAccountId().equals(account.getAccountId())) {
                continue;
            }
            loadConfig(account.getTenantId(), account.getAccountId());
        }
        // With no tenant on the caller's context, the caller's account is not loaded and the
        // copied context is not set back.
        if (HRStringUtils.isNotEmpty(ctx.getTenantId())) {
            loadConfig(ctx.getTenantId(), ctx.getAccountId());
            RequestContext.set(ctx);
        }
    }

    private static void loadConfig(String tenantId, String accountId) {
        try {
            // loadConfigFromDb takes tenant and account from RequestContext.get(), so the preheat
            // context for this account has to be in place before it runs.
            RequestContextCreator.createForPreheat(tenantId, accountId);
            loadConfigFromDb();
            // RUNNING here means loaded but not yet compiled; initAll flips it to COMPLETE only
            // after the container builds. The catch branches below mark FAILURE (the XdbException
            // branch logs just its text) and leave no load entry for the account.
            INIT_LOAD_ACC_MAP.put(tenantId + accountId, InitStateEnum.RUNNING);
            // 初始化成功，清除该租户账套map加载到内存失败标识INIT_FAIL_STATE_MAP
            INIT_FAIL_STATE_MAP.remove(tenantId + accountId);
        } catch (XdbException xdbExc) {
            logger.error("======ruleEngineExe: " +
                            "loadConfig_Error!tenantId:{},accountId:{},XdbException.toString():{}======",
                    tenantId, accountId, xdbExc.toString());
            INIT_FAIL_STATE_MAP.put(tenantId + accountId, InitStateEnum.FAILURE);
        } catch (Exception e) {
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{}======", tenantId, accountId, e);
            INIT_FAIL_STATE_MAP.put(tenantId + accountId, InitStateEnum.FAILURE);
        }
    }

    /**
     * The query runs under the account set up by loadConfig. This account's kbase XML is appended
     * to kdKieModuleModel, and its rule rows are grouped into ALLRULES, both shared with every
     * other account of the same init.
     */
    private static void loadConfigFromDb() {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        long startTime = System.currentTimeMillis();
        logger.info("ruleEngineExe: 2.1_loadConfigFromDb_start!TenantId:{},AccountId:{}", tenantId, accountId);

        // 初始化当前租户账套kbase
        Set<String> simpleKeySet = RuleExecInitHelper.getSimpleKeyFromDB();
        logger.info("ruleEngineExe: 2.2_loadConfigFromDb_query_kbase_fromDb_cost: {},AccountId: {}",
                System.currentTimeMillis() - startTime, accountId);

        long kBaseForStartTime = System.currentTimeMillis();
        // KBASENAMELIST is the same list for every account of this init and is only emptied by
        // dispose.
        String kBaseXML = RuleExecInitHelper.buildKBase(simpleKeySet, KBASENAMELIST);
        // kdKieModuleModel accumulates kbase XML across all accounts; newKieContainer writes all
        // of it as one kmodule.
        kdKieModuleModel.addKbase(kBaseXML);
        logger.info("ruleEngineExe: 2.3_loadConfigFromDb_build_kbase_ForEach_cost: {},AccountId: {}",
                System.currentTimeMillis() - kBaseForStartTime, accountId);

        // 加载当前租户账套规则和指标
        long ruleDbStartTime = System.currentTimeMillis();
        List<Map<String, String>> ruleList = RuleExecInitHelper.getRuleListFromDB(tenantId, accountId);
        logger.info("ruleEngineExe: 2.4_loadConfigFromDb_query_rule_fromDb_cost: {},AccountId: {}, current accountId ruleSize:{}",
                System.currentTimeMillis() - ruleDbStartTime, accountId, ruleList.size());
        // Size before classification, so the end log can show how many kbase names this account
        // added; for example 12 entries before and 15 after logs 3.
        long ruleSize = ALLRULES.size();

        // 分类场景
        classifySceneProcess(simpleKeySet, ruleList);
        logger.info("ruleEngineExe: 2.5_loadConfigFromDb_end!kBaseSize: {},add kbase size: {},total cost:{},AccountId: {}",
                simpleKeySet.size(), ALLRULES.size() - ruleSize, System.currentTimeMillis() - startTime, accountId);
    }

    /**
     * Groups rows by the kbase name derived from each row's kbasekey, keeping their order and
     * dropping rows whose key is not in this account's simple-key set. For example, rows with keys
     * A, B, A and the set {A} give one entry for A holding two rows, and B is dropped.
     */
    private static void classifySceneProcess(Set<String> simpleKeySet, List<Map<String, String>> ruleList) {
        for (Map<String, String> ruleMap : ruleList) {
            String simpleKey = ruleMap.get("kbasekey");
            if (simpleKeySet.contains(simpleKey)) {
                String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
                if (!ALLRULES.containsKey(kBaseName)) {
                    List<Map<String, String>> kbaseList = Lists.newArrayListWithExpectedSize(16);
                    kbaseList.add(ruleMap);
                    ALLRULES.put(kBaseName, kbaseList);
                } else {
                    ALLRULES.get(kBaseName).add(ruleMap);
                }
            }
        }
    }

    /** 初始化指定的未加载账套的规则*/
    public static synchronized void unloadAccInitAll(List<Account> accList) {
        // Unlike initAll it builds no new container: each loaded account's kbases go straight into
        // the live one, and then only the newly staged rules are compiled. The callers set
        // initState to RUNNING before submitting this, so the COMPLETE guard does not stop them.
        if (InitStateEnum.COMPLETE == initState) {
            return;
        }
        long startTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 1_unloadAccInitAll_start!======");
        try {
            // The shared static maps are passed in, so load and failure marks land where
            // getKieSession and getUnloadAccount read them.
            unloadAccLoadAllConfig(accList, INIT_LOAD_ACC_MAP, INIT_FAIL_STATE_MAP);
            // ALLRULES holds only the accounts loaded just now, since dispose emptied it after the
            // previous init. A failure here sets FAILURE, which makes the next request start a
            // full init.
            initRule(ALLRULES);
            initState = InitStateEnum.COMPLETE;
            // 初始化完成，修改租户账套map加载到内存标识INIT_LOAD_ACC_MAP
            INIT_LOAD_ACC_MAP.replaceAll((k, v) -> InitStateEnum.COMPLETE);
        } catch (Exception e) {
            initState = InitStateEnum.FAILURE;
            logger.error("======ruleEngineExe: initContainer_in_unloadAccInitAll_Error======", e);
        } finally {
            long endTime = System.currentTimeMillis();
            logger.info("======ruleEngineExe: 4_unloadAccInitAll_end_success! kBaseSize: {},kBaseNameList: {},cost:{}====== ",
                    ALLRULES.size(), KBASENAMELIST.size(), endTime - startTime);
            dispose();
        }
    }

    /**
     * Same flow as loadAllConfig, but only for the given accounts: the caller's account is loaded,
     * last, only if it is in the list, and only then is the copied context restored.
     */
    private static void unloadAccLoadAllConfig(List<Account> accList,
                                               Map<String, InitStateEnum> initLoadAccMap,
                                               Map<String, InitStateEnum> initFailStateMap) {
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        boolean containCur = false;
        for (Account account : accList) {
            if (HRStringUtils.equals(ctx.getTenantId(), account.getTenantId()) && ctx.getAccountId().equals(account.getAccountId())) {
                containCur = true;
                continue;
            }
            unloadAccLoadConfig(account.getTenantId(), account.getAccountId(), initLoadAccMap, initFailStateMap);
        }
        // 最后再加载当前账套，并恢复原RequestContext
        if (HRStringUtils.isNotEmpty(ctx.getTenantId())
                && HRStringUtils.isNotEmpty(ctx.getAccountId())
                && containCur) {
            unloadAccLoadConfig(ctx.getTenantId(), ctx.getAccountId(), initLoadAccMap, initFailStateMap);
            RequestContext.set(ctx);
        }
    }

    /**
     * Mirrors loadConfig and keeps the same map entries, but the kbases are added to the running
     * container instead of to the kmodule XML.
     */
    private static void unloadAccLoadConfig(String tenantId, String accountId,
                                            Map<String, InitStateEnum> initLoadAccMap,
                                            Map<String, InitStateEnum> initFailStateMap) {
        try {
            RequestContextCreator.createForPreheat(tenantId, accountId);
            unloadAccLoadConfigFromDb(tenantId, accountId);
            initLoadAccMap.put(tenantId + accountId, InitStateEnum.RUNNING);
            // 初始化成功，清除该租户账套map加载到内存失败标识INIT_FAIL_STATE_MAP
            initFailStateMap.remove(tenantId + accountId);
        } catch (XdbException xdbExc) {
            logger.error("======ruleEngineExe: " +
                    "loadConfig_Error!tenantId:{},accountId:{},XdbException.toString():{}======", tenantId, accountId, xdbExc.toString());
            initFailStateMap.put(tenantId + accountId, InitStateEnum.FAILURE);
        } catch (Exception e) {
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{}======", tenantId, accountId, e);
            initFailStateMap.put(tenantId + accountId, InitStateEnum.FAILURE);
        }
    }

    /**
     * The container already exists and is not rebuilt, so each scene's kbase is registered on it
     * directly through addKBaseBasic before the rows are grouped into ALLRULES.
     */
    private static void unloadAccLoadConfigFromDb(String tenantId, String accountId) {
        // 加载账套数据
        long startTime = System.currentTimeMillis();
        logger.info("ruleEngineExe: 2.1_unloadAccLoadDataFromDb_start!TenantId:{},AccountId:{}", tenantId, accountId);

        // 初始化当前租户账套kbase
        Set<String> simpleKeySet = RuleExecInitHelper.getSimpleKeyFromDB();
        // Relies on kieContainer being set; addKBaseBasic calls it with no null check.
        simpleKeySet.forEach((simpleKey) -> addKBaseBasic(tenantId, accountId, simpleKey));
        logger.info("ruleEngineExe: 2.2_unloadAccLoadDataFromDb_finish_addKBaseBatch_cost: {},AccountId: {}",
                System.currentTimeMillis() - startTime, accountId);

        // 加载当前租户账套规则和指标
        long ruleDbStartTime = System.currentTimeMillis();
        List<Map<String, String>> ruleList = RuleExecInitHelper.getRuleListFromDB(tenantId, accountId);
        logger.info("ruleEngineExe: 2.3_unloadAccLoadDataFromDb_query_rule_fromDb_cost: {},AccountId: {}, current accountId ruleSize:{}",
                System.currentTimeMillis() - ruleDbStartTime, accountId, ruleList.size());
        long ruleSize = ALLRULES.size();

        // 分类场景
        classifySceneProcess(simpleKeySet, ruleList);
        logger.info("ruleEngineExe: 2.4_unloadAccLoadDataFromDb_end!kBaseSize: {},add kbase size: {},total cost:{},AccountId: {}",
                simpleKeySet.size(), ALLRULES.size() - ruleSize, System.currentTimeMillis() - startTime, accountId);
    }

    /**
     * The container is built before the rules so that every compile task can look up its kbase in
     * it.
     */
    private static void initContainer() {
        long startInitTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.1_initContainer_start======");
        newKieContainer();
        try {
            // A KDException gets one retry over the same ALLRULES. A second failure, or any other
            // exception, propagates to initAll and marks FAILURE.
            initRule(ALLRULES);
        } catch (KDException kde) {
            logger.info("======ruleEngineExe: 3.3_initRule_restart once");
            // Kbases that INIT_KBASE_MAP still records from the first pass are skipped by the
            // retry's iterator branch; the map is emptied first only if the failure went through
            // shutdownPoolExecutorInException.
            initRule(ALLRULES);
        }
        logger.info("======ruleEngineExe: 3.4_initContainer_end_success, cost:{}", System.currentTimeMillis() - startInitTime);
    }

    /**
     * Submits one compile task per kbase and waits on a latch sized to the number of kbases. The
     * tasks receive the latch, the container, their rows, INIT_KBASE_MAP and whether they came
     * from the queue; the loop itself counts the latch down only when a kbase is dropped after a
     * rejected submission.
     */
    private static void initRule(Map<String, List<Map<String, String>>> needInitRules) {
        long startInitTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.3_initRule_start======");
        // The pool lives for this call only; it is shut down in the finally after the wait, or by
        // shutdownPoolExecutorInException on error.
        ExecutorService poolExecutor = ThreadPoolTool.newExecutorService("RulesExecutorNoMaven_initRule", PROCESSOR_NUM, 2);
        CountDownLatch latch = new CountDownLatch(needInitRules.size());
        int totalRuleCount = 0;
        Iterator<Map.Entry<String, List<Map<String, String>>>> ruleIterator = needInitRules.entrySet().iterator();
        try {
            while (ruleIterator.hasNext() || !KBASE_QUEUE.isEmpty()) {
                String kBaseName;
                List<Map<String, String>> rules;
                boolean queueFlag;
                // Names in KBASE_QUEUE take priority over the map iterator: requests put their
                // scene there, and rejected submissions are put back, so those kbases start first.
                // The iterator advances only while the queue is empty, and the loop goes on until
                // both the iterator and the queue are exhausted.
                if (KBASE_QUEUE.isEmpty()) {
                    Map.Entry<String, List<Map<String, String>>> kbaseMap = ruleIterator.next();
                    kBaseName = kbaseMap.getKey();
                    rules = kbaseMap.getValue();
                    queueFlag = false;
                    // 已经通过队列初始化过的kBase，跳过
                    if (INIT_KBASE_MAP.containsKey(kBaseName)) {
                        logger.info("ruleEngineExe: 3.3_initRule, kBase has inited in queue, continue, kBaseName:{}", kBaseName);
                        continue;
                    }
                } else {
                    kBaseName = KBASE_QUEUE.poll();
                    // A queued name comes from a request, so it may not be in the map handed to
                    // this call; such names are skipped without touching the latch.
                    rules = needInitRules.get(kBaseName);
                    // 兜底，队列中的kBase没有规则时跳过
                    if (null == rules || rules.isEmpty()) {
                        logger.info("ruleEngineExe: 3.3_initRule, rule Empty in kBase, continue, kBaseName:{}", kBaseName);
                        continue;
                    }
                    queueFlag = true;
                }
                try {
                    // 提交当前场景kbase的初始化任务
                    poolExecutor.execute(() -> InitContainerAndRule.exec(latch, kieContainer, kBaseName, rules, INIT_KBASE_MAP, queueFlag));
                    // Counted only once the pool has accepted the task; the total is used for the
                    // end log only.
                    totalRuleCount += rules.size();
                } catch (KDException e) {
                    logger.error("ruleEngineExe: 3.3_poolFull_Exception, latch: {} ", latch);
                    // A KDException with BosErrorCode.bOS from execute means the pool refused the
                    // task; the name goes back on the queue so a later pass retries it. Any other
                    // error code, or a full queue, counts the latch down, and that kbase is not
                    // retried.
                    if (!e.getErrorCode().equals(BosErrorCode.bOS)) {
                        latch.countDown();
                    } else if (!KBASE_QUEUE.offer(kBaseName)) {
                        logger.error("KBASE_QUEUE full, kBaseName offer fail!KBASE_QUEUE size:{}, kBaseName:{}", KBASE_QUEUE.size(), kBaseName);
                        latch.countDown();
                    }
                }
            }
        } catch (Exception exception) {
            logger.error("ruleEngineExe: 3.3_initRule_Exception:KBASE_QUEUE size: {}, INIT_KBASE_MAP size: {} ", KBASE_QUEUE.size(), INIT_KBASE_MAP.size());
            // Shuts the pool down and empties the queue and the kbase states, so a retry starts
            // from nothing.
            shutdownPoolExecutorInException(poolExecutor);
            // Rethrown as is; initContainer retries once only when it is a KDException.
            throw exception;
        }
        try {
            // 注意这里是否需要做一个超时限制
            latch.await();
        } catch (InterruptedException e) {
            logger.error("wait latch overtime.", e);
            // The wait has no time limit; only an interrupt ends it early, and the finally still
            // shuts the pool down, which lets tasks already queued run to completion.
            throw new KDBizException(String.format(Locale.ROOT, "wait latch overtime[%s]!", e));
        } finally {
            poolExecutor.shutdown();
            logger.info("======ruleEngineExe: 3.3_initRule_end, processorNum: {}, totalRuleCount: {}, cost:{}",
                    PROCESSOR_NUM, totalRuleCount, System.currentTimeMillis() - startInitTime);
        }
    }

    /**
     * Waits up to SHUT_DOWN_MAX_TIME seconds for running tasks, then interrupts them and waits the
     * same again, for at most 20 seconds in all.
     */
    private static void shutdownPoolExecutorInException(ExecutorService poolExecutor) {
        poolExecutor.shutdown();
        // 最多等待 2 * SHUT_DOWN_MAX_TIME 秒
        try {
            if (!poolExecutor.awaitTermination(SHUT_DOWN_MAX_TIME, TimeUnit.SECONDS)) {
                poolExecutor.shutdownNow();
            }
            if (!poolExecutor.awaitTermination(SHUT_DOWN_MAX_TIME, TimeUnit.SECONDS)) {
                logger.error("shutDown poolExecutor exceed 20 SECONDS ! ");
            }
        } catch (InterruptedException intExcep) {
            logger.error("shutDown poolExecutor Exception! ", intExcep);
        }
        // Emptied after the pool has stopped, so no task still running in the pool can write to
        // them afterwards.
        KBASE_QUEUE.clear();
        INIT_KBASE_MAP.clear();
    }

    /**
     * Frees the staging state once init ends, whatever the outcome. Emptying INIT_KBASE_MAP means
     * the per-kbase answers in processInitingNotCompleted only apply while an init is running.
     */
    private static void dispose() {
        ALLRULES.clear();
        kieModuleModel = new KieModuleModelImpl();
        kdKieModuleModel = new KDKieModuleModel();

        KBASENAMELIST.clear();

        // 清空初始化队列和kBase初始化状态
        KBASE_QUEUE.clear();
        INIT_KBASE_MAP.clear();
    }

    /**
     * Builds every kbase declared in the combined kmodule XML in one pass; warnings are ignored
     * and error-level messages abort with the full build results.
     */
    private static void newKieContainer() {
        logger.info("======ruleEngineExe: 3.2_newKieContainer_start======");
        long step1 = System.currentTimeMillis();
        KieFileSystem kfs = new KieFileSystemImpl().writeKModuleXML(kdKieModuleModel.toXML());
        long step2 = System.currentTimeMillis();
        // 构建所有KieBase
        KieBuilder kb = new KieBuilderImpl(kfs).buildAll();
        if (kb.getResults().hasMessages(Message.Level.ERROR)) {
            throw new KDBizException("Drools_rules_Build_Errors:\n" + kb.getResults());
        }
        long step3 = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.2_newKieContainer_buildAll,cost:{}", step3 - step2);

        KieProject kProject = new KieModuleKieProject(kb.getKieModule());
        // Each build gets a fresh random container id. The new container is visible to readers at
        // once, while initState is still RUNNING, which sends requests to
        // processInitingNotCompleted.
        kieContainer = new KieContainerImpl(UUID.randomUUID().toString(), kProject);
        long step4 = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.2_newKieContainer_end, newContainer cost:{}, total cost:{}",
                step4 - step3, step4 - step1);
    }

    /**
     * Looks up the kbase by the tenant/account/scene name, with a configuration capped at 64
     * threads, and casts it so packages can be added and rules removed directly.
     */
    private static InternalKnowledgeBase getKieBase(String tenantId, String accountId, String simpleKey) {
        KieBaseConfiguration config = new RuleBaseConfiguration();
        config.setOption(MaxThreadsOption.get(64));
        // 根据simpleKey获取相对应的kieBase
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        return (InternalKnowledgeBase) kieContainer.getKieBase(kBaseName, config);
    }

    /**
     * Returns -1 when the engine is not fully initialised, 0 when no rows match the ids, and
     * otherwise the number of rule rows compiled; compile errors propagate.
     */
    public static int updateRules(String tenantId, String accountId, String simpleKey, List<Long> ruleDesignIdList) {
        if (checkInitNotCompleted()) {
            logger.warn("执行引擎未初始化，无需动态更新规则，updateRules未执行。"
                            + " tenantId:{}, accountId:{},simpleKey:{},ruleDesignIdList:{} ",
                    tenantId, accountId, simpleKey, ruleDesignIdList);
            return -1;
        }
        // 替换原有规则
        return compileAndAddRuntimeRules(tenantId, accountId, simpleKey, ruleDesignIdList);
    }

    /**
     * Adds up the per-scene counts. An exception for one scene stops the loop, and scenes updated
     * before it keep their new rules.
     */
    public static int updateTargets(String tenantId, String accountId, Map<String, List<Long>> targetMap) {
        if (checkInitNotCompleted()) {
            logger.warn("执行引擎未初始化，无需动态更新指标，updateTargets。tenantId: {},accountId: {}", tenantId, accountId);
            return -1;
        }
        // 替换原有规则
        int ruleSize = 0;
        for (Map.Entry<String, List<Long>> entry : targetMap.entrySet()) {
            String simpleKey = entry.getKey();
            List<Long> ruleDesignIdList = entry.getValue();
            // Each scene is compiled separately against its own kbase.
            ruleSize += compileAndAddRuntimeRules(tenantId, accountId, simpleKey, ruleDesignIdList);
        }
        return ruleSize;
    }

    /**
     * The builder is bound to the existing kbase, so the new DRL compiles in that kbase's context,
     * and whether other rules remain for the scene is passed into resource generation.
     */
    private static int compileAndAddRuntimeRules(String tenantId, String accountId, String simpleKey, List<Long> ruleDesignIdList) {
        logger.info("2_start compileAndAddRuntimeRules for updateRules or updateTargets, tenantId: "
                + "{},simpleKey: {},ruleDesignIdList: {}", tenantId, simpleKey, ruleDesignIdList);

        long step1 = System.currentTimeMillis();
        InternalKnowledgeBase knowledgeBase = getKieBase(tenantId, accountId, simpleKey);
        KnowledgeBuilderImpl knowledgeBuilder =
                (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(knowledgeBase);

        // 获取这部分ruleRes
        DynamicObjectCollection rules = RuleDBHelper.getDrlRules(simpleKey, ruleDesignIdList);
        // With no rows nothing is compiled and the kbase is left as it is.
        if (rules.isEmpty()) {
            return 0;
        }

        // 判断是否不包含其他规则
        boolean containRules = RuleDBHelper.notContainOtherRule(simpleKey, ruleDesignIdList);

        // 按照ids获取change的Resource，并替换相对应的规则
        Resource resource = RuleServiceHelper.getRuleResourceByCollection(rules, containRules);
        // All changed rules of the scene are compiled together from a single DRL resource.
        knowledgeBuilder.add(resource, ResourceType.DRL);

        logger.info("build compileAndAddRuntimeRules for updateRules or updateTargets,"
                + "simpleKey:{},ruleDesignIdList:{},build cost:{}", simpleKey, ruleDesignIdList, System.currentTimeMillis() - step1);

        // On compile errors the exception lists the requested ids and the kbase is left as it was,
        // because addPackages below is never reached. Once packages are added, sessions created
        // from the kbase see the new rules.
        if (knowledgeBuilder.hasErrors()) {
            throw new KDBizException(String.format("update_rules[%s] Exception!\r\n%s",
                    Arrays.toString(ruleDesignIdList.toArray()), knowledgeBuilder.getErrors().toString()));
        }
        // 将新构造的Package装载进kieBase
        knowledgeBase.addPackages(knowledgeBuilder.getKnowledgePackages());
        logger.info("end compileAndAddRuntimeRules for updateRules or updateTargets, tenantId: "
                        + "{},simpleKey: {},ruleDesignIdList: {},total cost: {}",
                tenantId, simpleKey, ruleDesignIdList, System.currentTimeMillis() - step1);
        // The count is the number of database rows fetched, not the number of rules Drools
        // produced.
        return rules.size();
    }

    /**
     * Derives the kbase, session and default package names from tenant, account and scene, builds
     * matching models, and registers them on the live container.
     */
    private static KieBase addKBaseBasic(String tenantId, String accountId, String simpleKey) {
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        String kSessionName = RuleNamesTool.getKSessionName(tenantId, accountId, simpleKey);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
        KieBaseModel kieBaseModel = createKieBaseModel(kBaseName, packageName);
        KieSessionModel kieSessionModel = createKieSessionModel(kSessionName, kieBaseModel);
        // 新建KieBase
        return kieContainer.addKieBase(kBaseName, kieBaseModel, kieSessionModel);
    }

    /**
     * Registers the kbase and then compiles an empty rule resource for its default package, so the
     * package exists before any rule is added. Init state is not checked, so the container must
     * already exist.
     */
    public static void addKBase(String tenantId, String accountId, String simpleKey) {
        long startTime = System.currentTimeMillis();
        InternalKnowledgeBase kieBase = (InternalKnowledgeBase) addKBaseBasic(tenantId, accountId, simpleKey);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
        KnowledgeBuilderImpl knowledgeBuilder =
                (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(kieBase);

        // 建立空Resource
        Resource resource = RuleServiceHelper.getEmptyRuleResource(packageName, simpleKey);
        knowledgeBuilder.add(resource, ResourceType.DRL);

        kieBase.addPackages(knowledgeBuilder.getKnowledgePackages());
        logger.info("addKBase finished, tenantId: {}, accountId: {},simpleKey: {},cost: {} ",
                tenantId, accountId, simpleKey, System.currentTimeMillis() - startTime);
    }

    /**
     * Adds kbases one at a time; an exception stops the rest, and those already added stay.
     */
    public static void addKBaseBatch(String tenantId, String accountId, List<String> simpleKeys) {
        simpleKeys.forEach((simpleKey) -> addKBase(tenantId, accountId, simpleKey));
    }

    /**
     * Equality mode makes working memory treat facts that are equal() as the same fact; cloud mode
     * processes facts with no event-stream timing.
     */
    private static KieBaseModel createKieBaseModel(String kBaseName, String packageName) {
        return kieModuleModel.newKieBaseModel(kBaseName)
                .setEqualsBehavior(EqualityBehaviorOption.EQUALITY)
                .setEventProcessingMode(EventProcessingOption.CLOUD)
                .addPackage(packageName);
    }

    /**
     * Stateful with a real-time clock, which executeStateFul needs in order to insert, update and
     * fire twice on one session.
     */
    private static KieSessionModel createKieSessionModel(String kSessionName, KieBaseModel kieBaseModel) {
        return kieBaseModel.newKieSessionModel(kSessionName)
                .setType(KieSessionModel.KieSessionType.STATEFUL)
                .setClockType(ClockTypeOption.get("realtime"));
    }

    /**
     * 从当前调用的规则引擎中 移除
     * @param tenantId 租户ID
     * @param isTarget 是否是指标
     * @param designIdList 单据ID
     * @return 操作结果 成功了就是Empty
     */
    public static List<Long> removeRules(String tenantId, String accountId, boolean isTarget,
                                         Map<String, List<Long>> designIdList) {
        // An empty result means either every removal succeeded or nothing was tried: null or empty
        // input, or an engine that is not fully initialised.
        List<Long> failIdList = Lists.newArrayListWithExpectedSize(16);
        if (designIdList == null || designIdList.isEmpty()) {
            return failIdList;
        }
        if (checkInitNotCompleted()) {
            return failIdList;
        }
        long startTime = System.currentTimeMillis();
        // An exception for one simpleKey is logged, its ids go on the fail list, and the loop goes
        // on with the remaining keys.
        for (Map.Entry<String, List<Long>> entry : designIdList.entrySet()) {
            try {
                String simpleKey = entry.getKey();
                InternalKnowledgeBase knowledgeBase = getKieBase(tenantId, accountId, simpleKey);
                String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
                // Target rules come as a pair per id; for id 42 the names are
                // getRuleDrlName(tenant, account, "42") with "_target" and "_target_else"
                // appended, and both are removed.
                if (isTarget) {
                    entry.getValue().forEach(dy -> {
                        String targetPrefix = RuleNamesTool.getRuleDrlName(tenantId, accountId, dy.toString());
                        knowledgeBase.removeRule(packageName, targetPrefix + "_target");
                        knowledgeBase.removeRule(packageName, targetPrefix + "_target_else");
                    });
                } else {
                    entry.getValue().forEach(dy ->
                            knowledgeBase.removeRule(packageName, RuleNamesTool.getRuleDrlName(tenantId, accountId, dy.toString())));
                }
            } catch (Exception e) {
                logger.error("=======remove_rule======", e);
                // Every id of the failing scene is reported, including ones removed before the
                // exception.
                failIdList.addAll(entry.getValue());
            }
        }
        logger.info("removeRules in runtime finished, tenantId: {}, accountId :{},isTarget: {}, designIdList: {},"
                + "failIdList: {},cost:{} ", tenantId, accountId, isTarget, designIdList, failIdList,
                System.currentTimeMillis() - startTime);
        return failIdList;
    }

    /**
     * Unlike getKieSession this inits synchronously, waiting on init's lock, and simply returns
     * when init is still not complete.
     */
    public static void executeStateFul(String simpleKey, SceneObject sceneObject) {
        if (checkNeedInit()) {
            logger.info("ruleEngineExe_init_start...");
            init();
        }
        if (checkInitNotCompleted()) {
            return;
        }
        KieSession kieSession = kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        // A null session means no account has this scene; nothing fires.
        if (kieSession == null) {
            return;
        }
        try {
            FactHandle factHandle = kieSession.insert(sceneObject);
            // The first pass runs only when there are target rules to match, with ruleType set to
            // targetRule so that only rules keyed to that type should match.
            if (!sceneObject.getToMatchTargetRule().isEmpty()) {
                sceneObject.setRuleType("targetRule");
                kieSession.fireAllRules(); // 根据规则条件触发相应规则，是阻塞式方法
            }
            // update tells the engine the fact changed, so the second pass re-evaluates it with
            // ruleType set to rule.
            sceneObject.setRuleType("rule");
            kieSession.update(factHandle, sceneObject);
            kieSession.fireAllRules();
            // The fact is deleted and the session disposed on every call, even when a rule
            // throws, so each call starts from a fresh session.
            kieSession.delete(factHandle);
        } finally {
            kieSession.dispose();
        }
    }

    /**
     * Never blocks on init: missing or failed init is started in the background and signalled by
     * exception, and while init is running the answer comes from processInitingNotCompleted. The
     * returned session is not disposed here; the caller owns it.
     */
    public static KieSession getKieSession(String simpleKey) {
        if (checkNeedInit()) {
            logger.info("ruleEngineExe: init_start_in_getKieSession, simpleKey:{}, ...", simpleKey);
            // 异步初始化，本次请求直接返回初始化中
            ThreadPools.executeOnce("ruleEngineExe_init_getKieSession", RulesExecutorNoMaven::init);
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
        } else if (checkInitNotCompleted()) {
            return processInitingNotCompleted(simpleKey);
        } else if (checkCurrentAccountFail()) {
            logger.warn("ruleEngineExe: init_start_curAccount");
            // Starts a background load of the caller's account, then throws so the caller retries
            // later.
            checkCurAccountNeedInit();
            throw ResultErrorTool.buildKDBizException(ResultEnum.EXE_ACCOUNT_FAIL);
        }
        // The single-argument name comes from the scene key alone; tenant and account are not
        // passed here.
        KieSession kieSession = kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        // processKieSessionEmpty always throws, so this method never returns null from here.
        if (kieSession == null) {
            // kieSession为空时，对尚未加载到内存的账套进行初始化
            processKieSessionEmpty(simpleKey);
        }
        return kieSession;
    }

    /**
     * Every path throws. With no account loaded yet a full init is queued; with unloaded accounts
     * they are loaded in the background unless a load is already RUNNING; with none unloaded the
     * scene simply does not exist, giving EXE_SESSION_NULL.
     */
    private static void processKieSessionEmpty(String simpleKey) {
        // 尚无任何账套加载记录时，重新全量初始化
        if (INIT_LOAD_ACC_MAP.isEmpty()) {
            logger.info("ruleEngineExe: init_start_all_account_in_processKieSessionEmpty, simpleKey:{}, ...", simpleKey);
            // With no account recorded as loaded, state is reset to NON so the init it submits
            // passes checkNeedInit(). The trace id makes the task name differ per request.
            initState = InitStateEnum.NON;
            ThreadPools.executeOnce("ruleEngineExe_init_all_processKieSessionEmpty_" + RequestContext.get().getTraceId(),
                    RulesExecutorNoMaven::init);
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
        }
        // Compared against INIT_LOAD_ACC_MAP to find the accounts whose rules are not in the
        // container.
        List<Account> unloadAcc = RuleExecInitHelper.getUnloadAccount(INIT_LOAD_ACC_MAP);
        if (unloadAcc.isEmpty()) {
            throw new KDBizException(ResultErrorTool.buildErrorCode(ResultEnum.EXE_SESSION_NULL));
        } else if (initState != InitStateEnum.RUNNING) {
            logger.info("ruleEngineExe: init_start_unload_account_in_processKieSessionEmpty, simpleKey:{}, ...", simpleKey);
            // Set before submitting, so concurrent requests skip starting another load, and in the
            // meantime are routed to processInitingNotCompleted, where accounts marked COMPLETE
            // still get sessions.
            initState = InitStateEnum.RUNNING;
            // 异步初始化未加载的账套
            ThreadPools.executeOnce("ruleEngineExe_init_unload_processKieSessionEmpty_" + RequestContext.get().getTraceId(),
                    () -> unloadAccInitAll(unloadAcc));
        }
        throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
    }

    /**
     * Answers requests made while init is not complete, in order: the account is already loaded,
     * the kbase is ready, the kbase is compiling, the kbase is already queued, the kbase was
     * queued now, or the queue is full. Only the first two return a session; the rest throw a
     * status for the caller to retry.
     */
    private static KieSession processInitingNotCompleted(String simpleKey) {
        String accKey = RuleExecInitHelper.getAccountMapKey();
        // 当前账套已经完成初始化
        if (InitStateEnum.COMPLETE == INIT_LOAD_ACC_MAP.get(accKey)) {
            return kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        }
        // The single-argument kbase name is the form that INIT_KBASE_MAP and KBASE_QUEUE are
        // checked against.
        String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
        // 当前场景已经初始化完成 || 兜底
        if (Boolean.TRUE.equals(INIT_KBASE_MAP.get(kBaseName))) {
            return kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        }
        // 当前场景正在初始化
        else if (Boolean.FALSE.equals(INIT_KBASE_MAP.get(kBaseName))) {
            // FALSE means its compile task is still running, so queueing it again would not help.
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_ING);
        }
        else if (KBASE_QUEUE.contains(kBaseName)) {
            // 已经在队列中了等待重提交即可
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_IN_QUEUE);
        } else if (KBASE_QUEUE.offer(kBaseName)) {
            // 放入初始化队列，等待初始化，尽快返回
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_JUMP_QUEUE);
        }
        // Reached only when offer fails because all 200 queue slots are taken.
        throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_FULL_QUEUE);
    }

    /**
     * Public trigger that loads any account missing from INIT_LOAD_ACC_MAP in the background; it
     * does nothing while initState is RUNNING, and the check and the set are two separate steps.
     */
    public static void checkAccountNeedInit() {
        // 已经是初始化状态立刻返回
        if (initState == InitStateEnum.RUNNING) {
            return;
        }
        // When nothing is unloaded, initState is left unchanged.
        List<Account> unloadAcc = RuleExecInitHelper.getUnloadAccount(INIT_LOAD_ACC_MAP);
        if (!unloadAcc.isEmpty()) {
            logger.info("ruleEngineExe: init_start_unload_account_in_checkNeedInit, ...");
            // Set before submitting so that later calls return early; unloadAccInitAll ends by
            // setting COMPLETE or FAILURE.
            initState = InitStateEnum.RUNNING;
            // 异步初始化未加载的账套
            ThreadPools.executeOnce("ruleEngineExe_init_unload_checkNeedInit_" + RequestContext.get().getTraceId(),
                    () -> unloadAccInitAll(unloadAcc));
        } else {
            logger.info("ruleEngineExe: do not need init in checkNeedInit, unloadAcc.size():{}, initState:{}",
                    unloadAcc.size(), initState);
        }
    }

    /**
     * Same pattern as checkAccountNeedInit, restricted to the caller's account; getKieSession uses
     * it when that account failed to load.
     */
    public static void checkCurAccountNeedInit() {
        // 已经是初始化状态立刻返回
        if (initState == InitStateEnum.RUNNING) {
            return;
        }
        // An empty result leaves initState unchanged and starts nothing.
        List<Account> curAccount = RuleExecInitHelper.getCurAccount();
        if (!curAccount.isEmpty()) {
            logger.info("ruleEngineExe: init_start_curAccount_in_checkNeedInit, ...");
            // Makes checkInitNotCompleted true until the load ends, so requests go through
            // processInitingNotCompleted in the meantime.
            initState = InitStateEnum.RUNNING;
            // 异步初始化当前账套
            ThreadPools.executeOnce("ruleEngineExe_init_curAccount_checkNeedInit_" + RequestContext.get().getTraceId(),
                    () -> unloadAccInitAll(curAccount));
        } else {
            logger.info("ruleEngineExe: do not need init in checkNeedInit, initState:{}", initState);
        }
    }

    /**
     * Volatile read, so it reflects the latest state set by any thread.
     */
    public static InitStateEnum getInitState() {
        return initState;
    }

    public static long getLastCheckInitTime() {
        return lastCheckInitTime;
    }

    public static void setLastCheckInitTime(long lastCheckInitTime) {
        RulesExecutorNoMaven.lastCheckInitTime = lastCheckInitTime;
    }
}
