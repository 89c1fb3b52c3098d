package xmkj.ciyuanximusic.ciyuanximeng.settings

import java.io.File

/** 解析后的崩溃日志 */
private data class CrashLogEntry(
    val file: File,
    val fileName: String,
    val crashTime: String,
    val threadName: String,
    val errorType: String,
    val errorMessage: String,
    val deviceModel: String,
    val deviceBrand: String,
    val osVersion: String,
    val appVersion: String,
    val fullContent: String
)
