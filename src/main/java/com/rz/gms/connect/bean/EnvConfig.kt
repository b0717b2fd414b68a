package com.rz.gms.connect.bean

/**
 * 环境配置：apiServer 为配置服务地址
 */
class EnvConfig(var apiServer: String?)
