/*
 * Records the ids of jobs being sent to a printer in a private SharedPreferences file, so ids
 * still present after a process death mark interrupted jobs; every read and write runs under one
 * lock.
 */
package com.garmenix.printer.agent.queue

import android.content.Context

/**
 * 在飞打印作业凭证,持久化在独立的 prefs 中(仅存在飞 id 集)。
 * mark/clear 加锁并同步 commit;进程被杀后残留的 id 即尚未清除的在飞作业。
 */
class InFlightJournal(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("garmenix_print_inflight", Context.MODE_PRIVATE)
    private val lock = Any()

    /** 记录作业 id(已存在则不写)。 */
    fun mark(jobId: String) {
        synchronized(lock) {
            val ids = prefs.getStringSet(K_IDS, emptySet()) ?: emptySet()
            if (jobId in ids) return
            // Writes a new set rather than changing the one prefs returned; commit blocks until
            // the write is stored.
            prefs.edit().putStringSet(K_IDS, ids + jobId).commit()
        }
    }

    /** 清除作业 id(不存在则不写)。 */
    fun clear(jobId: String) {
        synchronized(lock) {
            val ids = prefs.getStringSet(K_IDS, emptySet()) ?: emptySet()
            if (jobId !in ids) return
            prefs.edit().putStringSet(K_IDS, ids - jobId).commit()
        }
    }

    /** 当前残留凭证。返回拷贝。 */
    fun ids(): Set<String> = synchronized(lock) {
        val ids = prefs.getStringSet(K_IDS, emptySet()) ?: emptySet()
        ids.toSet()
    }

    /** 清空全部凭证,返回 commit 结果。 */
    fun clearAll(): Boolean = synchronized(lock) {
        // Removes the key entirely, so ids() afterwards returns an empty set.
        prefs.edit().remove(K_IDS).commit()
    }

    private companion object {
        const val K_IDS = "ids"
    }
}
