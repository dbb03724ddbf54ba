/*
 * Runs one background worker for AI requests and markdown rendering, and queues start and markdown
 * input on the main thread until the worker reports ready. A start call creates the worker if
 * needed, records the request version and clears the cached snapshot. It then posts right away or
 * stores the options, and the ready message posts what was stored. Worker messages replace a
 * cached snapshot JSON string, which callers poll. Init and runtime errors drop the worker and
 * replace that cache with an error snapshot. A generation counter, raised on create and destroy,
 * makes callbacks from older workers return without effect.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uniapp.extapi.createWorker
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.worker.Worker

/**
 * Null until createWorkerNow runs, and set back to null on init error, runtime error and destroy.
 * Each post helper checks it before calling postMessage.
 */
var worker: Worker? = null;
/**
 * Sent as renderProtocolVersion with every start and start-markdown message.
 */
val WORKER_RENDER_PROTOCOL_VERSION: Number = 3;

/**
 * 是否已收到 Worker ready。
 * start 在 ready 前挂起，保证所有事件不早于 requestID 进入 worker。
 */
var workerReady = false;

/**
 * 在 Worker ready 前收到的 start；真正 postMessage 必然晚于该 Worker 的 ready。
 */
var pendingStart: AiWorkerStartOptions? = null;

/**
 * 在 Worker ready 前收到的 markdown 启动配置。
 * markdown start 单独使用，不能复用 AI 网络请求 start。
 */
var pendingMarkdownStart: AiWorkerMarkdownStartOptions? = null;

/**
 * ready 前只需要保留一份聚合增量，不能为每个 chunk 分别排队。
 */
var pendingMarkdownContent = "";

/**
 * ready 前同步累积 reasoningContent。
 */
var pendingMarkdownReasoning = "";

/**
 * ready 前只保留 complete 信号。
 */
var pendingMarkdownComplete = false;

/**
 * 最新 snapshot JSON 缓存。
 * Worker 写入完整 JSON，主线程直接返回该字符串。
 */
var latestSnapshotJson = "";

/**
 * 当前请求版本。
 * 错误终态必须携带真实 requestVersion，不能默认为 0。
 */
var currentRequestVersion: Number = 0;

/**
 * 每次 Worker 创建都递增 generation，避免旧实例异步回调污染新请求。
 * 销毁也会递增，并延迟终止旧 Worker。
 */
var runtimeGeneration: Number = 0;

/**
 * Casts the value to String?. A missing or null key yields defaultValue, while a value of another
 * type makes the cast throw.
 */
fun readMessageString(
    message: UTSJSONObject,
    key: String,
    defaultValue: String = "",
): String {
    val value = message.get(key) as String?;
    if (value == null) {
        return defaultValue;
    }
    return value;
}

/**
 * Same lookup as readMessageString, but for Number values.
 */
fun readMessageNumber(
    message: UTSJSONObject,
    key: String,
    defaultValue: Number = 0,
): Number {
    val value = message.get(key) as Number?;
    if (value == null) {
        return defaultValue;
    }
    return value;
}

/**
 * 提交 AI 请求启动消息。
 */
fun postStart(options: AiWorkerStartOptions) {
    // Does nothing unless the worker exists and is ready. Callers store options in pendingStart
    // instead, and the ready handler replays them. A null renderInterval is sent as 300 and a null
    // timeout as 90000.
    if (worker != null && workerReady) {
        val json = UTSJSONObject();
        json.set("action", "start");
        json.set("renderProtocolVersion", WORKER_RENDER_PROTOCOL_VERSION);
        json.set("requestVersion", options.requestVersion);
        json.set("provider", options.provider);
        json.set("model", options.model);
        json.set("url", options.url);
        json.set("authorization", options.authorization);
        json.set("bodyJson", options.bodyJson);
        json.set("renderInterval", options.renderInterval ?: 300);
        json.set("timeout", options.timeout ?: 90000);
        worker!!.postMessage(json, null);
    }
}

/**
 * The start-markdown message is posted before any buffered text, and that text before complete, so
 * the worker never receives appends or completion ahead of the session start.
 */
fun postMarkdownStart(options: AiWorkerMarkdownStartOptions) {
    if (worker != null && workerReady) {
        worker!!.postMessage(_uO(
            "action" to "start-markdown",
            "renderProtocolVersion" to WORKER_RENDER_PROTOCOL_VERSION,
            "requestVersion" to options.requestVersion,
            "renderInterval" to (options.renderInterval ?: 300),
        ), null);
        // Text buffered before ready goes out as one append, so chunks "a", "b", "c" produce a
        // single "abc". Both buffers are emptied afterwards so the text is not sent twice.
        if (pendingMarkdownContent.length > 0 || pendingMarkdownReasoning.length > 0) {
            // Uses the start's requestVersion, not the version passed to the buffered
            // appendWorkerMarkdown calls.
            postMarkdownChunk(options.requestVersion, pendingMarkdownContent, pendingMarkdownReasoning);
            pendingMarkdownContent = "";
            pendingMarkdownReasoning = "";
        }
        if (pendingMarkdownComplete) {
            pendingMarkdownComplete = false;
            postMarkdownComplete(options.requestVersion);
        }
    }
}

/**
 * Checks only that the worker exists, not that it is ready. appendWorkerMarkdown and
 * postMarkdownStart call it only after ready.
 */
fun postMarkdownChunk(requestVersion: Number, content: String, reasoningContent: String) {
    if (worker != null) {
        worker!!.postMessage(_uO(
            "action" to "append-markdown",
            "requestVersion" to requestVersion,
            "content" to content,
            "reasoningContent" to reasoningContent,
        ), null);
    }
}

fun postMarkdownComplete(requestVersion: Number) {
    if (worker != null) {
        worker!!.postMessage(_uO(
            "action" to "complete-markdown",
            "requestVersion" to requestVersion,
        ), null);
    }
}

/**
 * 创建当前 Worker runtime。
 */
fun createWorkerNow(generation: Number) {
    // Returns when a destroy or a newer create has moved runtimeGeneration past this call's
    // generation, or when a worker already exists.
    if (!numberEquals(generation, runtimeGeneration) || worker != null) {
        return;
    }
    workerReady = false;
    latestSnapshotJson = "";
    worker = createWorker {
        AiRequestWorkerTask()
    };
    // The callback keeps the generation it was created with. A message from a worker belonging to
    // an earlier generation is ignored.
    worker!!.onMessage(fun(message: Any?) {
        if (!numberEquals(generation, runtimeGeneration)) {
            return;
        }
        val json = message as UTSJSONObject;
        val phase = readMessageString(json, "phase");
        // Each start function clears the other kind of pending start, so at most one of the two is
        // set here.
        if (phase == "ready") {
            // Set before replaying because postStart and postMarkdownStart send nothing while
            // workerReady is false.
            workerReady = true;
            if (pendingMarkdownStart != null) {
                val startMarkdown = pendingMarkdownStart;
                pendingMarkdownStart = null;
                postMarkdownStart(startMarkdown!!);
            } else if (pendingStart != null) {
                val start = pendingStart;
                pendingStart = null;
                postStart(start!!);
            }
            return;
        }
        // Init failure drops all queued work and the failed worker, so the next start creates a
        // new one. The error snapshot carries the current request version so readers can match it.
        if (phase == "init-error") {
            worker?.terminate();
            worker = null;
            pendingStart = null;
            pendingMarkdownStart = null;
            pendingMarkdownContent = "";
            pendingMarkdownReasoning = "";
            pendingMarkdownComplete = false;
            // If stringify returns null, the cache becomes empty instead.
            latestSnapshotJson = JSON.stringify(_uO(
                "requestVersion" to currentRequestVersion,
                "snapshotVersion" to 1,
                "phase" to "error",
                "errCode" to "markdown_html_unavailable",
                "errMsg" to readMessageString(json, "errMsg", "Markdown HTML Worker 初始化失败"),
            )) ?: "";
            return;
        }
        // A message with an empty or missing snapshotJson keeps the previous cached snapshot.
        val snapshotJson = readMessageString(json, "snapshotJson");
        if (snapshotJson.length > 0) {
            latestSnapshotJson = snapshotJson;
        }
    });
    // Ignored for an earlier generation, like onMessage, so a destroyed worker cannot overwrite
    // the snapshot of a newer worker.
    worker!!.onError(fun(errorMessage: Any?) {
        if (!numberEquals(generation, runtimeGeneration)) {
            return;
        }
        // A runtime error drops the failed worker, so the next start creates a new one, and
        // overwrites whatever snapshot is cached, tagged with the current request version.
        worker?.terminate();
        worker = null;
        workerReady = false;
        latestSnapshotJson = JSON.stringify(_uO(
            "requestVersion" to currentRequestVersion,
            "snapshotVersion" to 0,
            "phase" to "error",
            "errCode" to "worker_error",
            "errMsg" to "Worker 运行失败",
        )) ?: "";
    });
}

/**
 * 创建 UTS Worker，并在销毁后不复用 Worker 实例。
 */
val createWorkerRuntime: () -> Unit = fun() {
    // The generation only increases when a worker is actually created. Starting at 0, create gives
    // 1, destroy gives 2 and the next create gives 3, so callbacks tagged 1 are ignored.
    if (worker != null) {
        return;
    }
    runtimeGeneration += 1;
    val generation = runtimeGeneration;
    workerReady = false;
    latestSnapshotJson = "";
    createWorkerNow(generation);
};

/**
 * 提交 AI 请求启动消息。
 * @param options AI 请求启动参数。
 * @return 无同步返回值，请通过 readAiWorkerSnapshot 读取状态。
 */
val startWorkerRequest: (AiWorkerStartOptions) -> Unit = fun(options: AiWorkerStartOptions) {
    // Clearing the snapshot stops readers from seeing the previous request's result. Any queued
    // markdown session is dropped.
    createWorkerRuntime();
    currentRequestVersion = options.requestVersion;
    latestSnapshotJson = "";
    pendingMarkdownStart = null;
    // Before ready, a later start replaces an earlier one, and only the last is sent.
    if (!workerReady) {
        pendingStart = options;
        return;
    }
    postStart(options);
};

/**
 * 启动长文本 markdown 渲染会话。
 * @param opts markdown 启动参数。
 * @return 无同步返回值，请通过 readAiWorkerSnapshot 读取状态。
 */
val startWorkerMarkdown: (AiWorkerMarkdownStartOptions) -> Unit = fun(opts: AiWorkerMarkdownStartOptions) {
    createWorkerRuntime();
    currentRequestVersion = opts.requestVersion;
    // The text buffers and completion flag left by an earlier session are reset here, so a new
    // session starts with empty input.
    latestSnapshotJson = "";
    pendingStart = null;
    pendingMarkdownContent = "";
    pendingMarkdownReasoning = "";
    pendingMarkdownComplete = false;
    if (!workerReady) {
        pendingMarkdownStart = opts;
        return;
    }
    postMarkdownStart(opts);
};

/**
 * 追加 markdown 增量。
 */
val appendWorkerMarkdown: (Number, String, String) -> Unit = fun(
    requestVersion: Number,
    content: String,
    reasoningContent: String,
) {
    // Text is buffered while the worker is not ready or a markdown start is still queued, because
    // it must reach the worker after the start message.
    if (workerReady && pendingMarkdownStart == null) {
        postMarkdownChunk(requestVersion, content, reasoningContent);
        return;
    }
    pendingMarkdownContent += content;
    pendingMarkdownReasoning += reasoningContent;
};

/**
 * 通知 markdown 渲染会话结束。
 */
val completeWorkerMarkdown: (Number) -> Unit = fun(requestVersion: Number) {
    if (workerReady && pendingMarkdownStart == null) {
        postMarkdownComplete(requestVersion);
        return;
    }
    // Sent by postMarkdownStart after any buffered text.
    pendingMarkdownComplete = true;
};

/**
 * 读取最新 snapshot JSON 字符串。
 * @return 最新 snapshot JSON；尚无快照时返回空字符串。
 */
val readWorkerSnapshot: () -> String = fun(): String {
    // Empty before any snapshot arrives, and again after each start or destroy.
    return latestSnapshotJson;
};

/**
 * 取消当前请求并通知 Worker。
 * @param requestVersionU32 要取消的业务请求版本。
 */
val cancelWorkerRequest: (Number) -> Unit = fun(requestVersionU32: Number) {
    // A queued start is cleared only when its version matches. Buffered markdown input is cleared
    // for any version. The cancel message is posted only when the worker is ready.
    if (numberEquals(pendingStart?.requestVersion, requestVersionU32)) {
        pendingStart = null;
    }
    if (numberEquals(pendingMarkdownStart?.requestVersion, requestVersionU32)) {
        pendingMarkdownStart = null;
    }
    pendingMarkdownContent = "";
    pendingMarkdownReasoning = "";
    pendingMarkdownComplete = false;
    val currentWorker = worker;
    if (currentWorker != null && workerReady) {
        currentWorker.postMessage(_uO("action" to "cancel", "requestVersion" to requestVersionU32), null);
    }
};

/**
 * 销毁当前 Worker。
 */
val destroyWorkerRuntime: () -> Unit = fun() {
    val oldWorker = worker;
    // The generation is raised first so that callbacks still arriving from the old worker are
    // ignored.
    runtimeGeneration += 1;
    worker = null;
    workerReady = false;
    pendingStart = null;
    pendingMarkdownStart = null;
    pendingMarkdownContent = "";
    pendingMarkdownReasoning = "";
    pendingMarkdownComplete = false;
    latestSnapshotJson = "";
    currentRequestVersion = 0;
    if (oldWorker != null) {
        // The old worker is terminated after a 500 ms delay. Because worker is already null, a new
        // create can start before that delay ends.
        setTimeout({
            oldWorker.terminate();
        }, 500);
    }
};

/**
 * Forwards to createWorkerRuntime. Each Ai-prefixed value below forwards its arguments to the
 * matching function above.
 */
val createAiWorkerRuntime: () -> Unit = fun() {
    createWorkerRuntime();
};

val startAiWorkerRequest: (AiWorkerStartOptions) -> Unit = fun(options: AiWorkerStartOptions) {
    startWorkerRequest(options);
};

val startAiWorkerMarkdown: (AiWorkerMarkdownStartOptions) -> Unit = fun(options: AiWorkerMarkdownStartOptions) {
    startWorkerMarkdown(options);
};

val appendAiWorkerMarkdown: (Number, String, String) -> Unit = fun(
    requestVersion: Number,
    content: String,
    reasoningContent: String,
) {
    appendWorkerMarkdown(requestVersion, content, reasoningContent);
};

val completeAiWorkerMarkdown: (Number) -> Unit = fun(requestVersion: Number) {
    completeWorkerMarkdown(requestVersion);
};

val readAiWorkerSnapshot: () -> String = fun(): String {
    return readWorkerSnapshot();
};

val cancelAiWorkerRequest: (Number) -> Unit = fun(requestVersion: Number) {
    cancelWorkerRequest(requestVersion);
};

val destroyAiWorkerRuntime: () -> Unit = fun() {
    destroyWorkerRuntime();
};
