// Stand-in for the app framework's runtime: its createWorker API.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.worker.Worker
import io.dcloud.uts.worker.WorkerTaskImpl

/** Creates the task and its worker; the task's entry() runs on the UTS loop right after. */
fun createWorker(task: () -> WorkerTaskImpl): Worker = Worker(task())
