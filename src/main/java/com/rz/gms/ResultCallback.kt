/*
 * Success side of an async result, and the value may be null. Because T is contravariant, a
 * ResultCallback<Any> can be passed where a ResultCallback<Void> is expected.
 */
package com.rz.gms

import com.rz.gms.callback.ResultCallbackFail

/**
 * 异步调用的结果回调
 */
interface ResultCallback<in T> : ResultCallbackFail {

    fun onSuccess(responseInfo: T?)
}
