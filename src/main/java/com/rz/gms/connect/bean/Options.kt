package com.rz.gms.connect.bean

/**
 * 客户端选项
 */
class Options(var envConfig: EnvConfig?)
