package com.rz.gms.bean

/**
 * 崩溃记录
 */
class ErrorMsgBean(
    var appVerName: String?,
    var appVerCode: String?,
    var osVer: String?,
    var vendor: String?,
    var model: String?,
    var mid: String?,
    var errTime: String?,
    var errMsg: String?
)
