package com.rz.gms.user

/**
 * 用户属性
 */
data class GMSAttribute(val key: String, val value: String)
