package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSObject

/**
 * @property delta 本次增量内容
 */
open class WorkerAiChoice(
    open var delta: WorkerAiDelta? = null
) : UTSObject()
