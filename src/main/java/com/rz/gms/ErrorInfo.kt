package com.rz.gms

/**
 * 错误信息：错误码和错误描述
 */
data class ErrorInfo(val code: Int, val errorMsg: String)
