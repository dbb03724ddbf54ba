/*
 * Carries the settings for starting an AI worker request: provider, model, URL, authorization and
 * a prebuilt JSON body string.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only renderInterval and timeout are nullable, and they default to null when omitted.
 */
open class AiWorkerStartOptions(
    @JsonNotNull
    open var requestVersion: Number,
    @JsonNotNull
    open var provider: String,
    @JsonNotNull
    open var model: String,
    @JsonNotNull
    open var url: String,
    @JsonNotNull
    open var authorization: String,
    @JsonNotNull
    open var bodyJson: String,
    open var renderInterval: Number? = null,
    open var timeout: Number? = null
) :
    UTSObject()
