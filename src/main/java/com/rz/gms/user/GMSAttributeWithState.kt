package com.rz.gms.user

/**
 * 带状态的用户属性，deleted 为 true 表示该属性已被删除
 */
data class GMSAttributeWithState(val key: String, val value: String, val deleted: Boolean = false)
