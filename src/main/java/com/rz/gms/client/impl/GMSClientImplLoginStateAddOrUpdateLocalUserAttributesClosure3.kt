/*
 * Passes the answer to an add-or-update of local user attributes to
 * DBAckResultUtils.execVoidResult with the ATTRIBUTE_OPERATION tag. ErrorInfoMap uses the same
 * prefix for its other attribute types.
 */
package com.rz.gms.client.impl

import com.rz.gms.ResultCallback
import com.rz.gms.connect.DBAck
import com.rz.gms.utils.DBAckResultUtils

/**
 * 添加或更新本地用户属性的应答
 */
internal class GMSClientImplLoginStateAddOrUpdateLocalUserAttributesClosure3(private val resultCallback: ResultCallback<Void>) : DBAck {
    override fun call(args: Array<Any?>) {
        DBAckResultUtils.execVoidResult(args, resultCallback, "ATTRIBUTE_OPERATION")
    }
}
