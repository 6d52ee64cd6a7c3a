/*
 * Outcome of an enqueue: the job was queued, or rejected as a duplicate.
 */
package com.garmenix.printer.agent.queue

sealed class EnqueueResult {
    object Queued : EnqueueResult()
    /** 重复提交;[reason] 说明原因。 */
    data class Duplicate(val reason: String) : EnqueueResult()
}
