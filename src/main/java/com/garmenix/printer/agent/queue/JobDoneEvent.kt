package com.garmenix.printer.agent.queue

/**
 * 作业完成事件(供 ACK 回传)。
 * [notSent] 标记作业未送达打印机。
 */
data class JobDoneEvent(
    val jobId: String,
    val success: Boolean,
    val error: String?,
    val notSent: Boolean = false,
)
