package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSObject

/**
 * @property content 正文增量
 * @property reasoning_content 思考过程增量
 */
open class WorkerAiDelta(
    open var content: String? = null,
    open var reasoning_content: String? = null
) : UTSObject()
