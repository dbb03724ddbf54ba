package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Markdown Worker 启动参数
 * @property requestVersion 请求代际版本号，后续增量块必须携带同一版本号才会被接受
 * @property renderInterval HTML 快照节流间隔，可由调用方传入
 */
open class AiWorkerMarkdownStartOptions (
  @JsonNotNull
  open var requestVersion: Number,
  open var renderInterval: Number? = null,
) : UTSObject()
