package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 模型服务流式返回的一个 chunk；未知字段忽略。
 * @property choices 本次增量，读取第一项的 delta
 */
open class WorkerAiChunk(
    open var choices: UTSArray<WorkerAiChoice>? = null
) : UTSObject()
