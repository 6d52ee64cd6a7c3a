package com.garmenix.printer.agent.queue

/**
 * 把异常(含直接 cause)格式化成 ACK 失败串:异常类名、非空白 message、cause 类名及其 message,
 * 以 " | " 连接,最多 500 字。
 */
internal fun Throwable.describeForAck(): String {
    val parts = ArrayList<String>()
    parts += javaClass.name
    message?.takeIf { it.isNotBlank() }?.let { parts += it }
    cause?.let { parts += "cause=${it.javaClass.name}${it.message?.let { m -> ": $m" } ?: ""}" }
    // Truncation happens after joining, so a long message can push the cause text past the
    // 500-char cut.
    return parts.joinToString(" | ").take(500)
}
