package xmkj.ciyuanximusic.ciyuanximeng.settings

import java.io.File

/** 解析后的崩溃日志 */
internal data class CrashLogEntry(
    val file: File,
    val fileName: String,
    val crashTime: String,
    val threadName: String,
    val exceptionType: String,
    val exceptionMessage: String,
    val deviceModel: String,
    val deviceBrand: String,
    val osVersion: String,
    val appVersion: String,
    val stackTrace: String
)
