/*
 * Result callback for a Void result that ignores both success and failure outcomes.
 */
package com.rz.gms.client.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback

class GMSClientImplLoginStateResubscribePeersOnlineStatusClosure2 : ResultCallback<Void?> {
    override fun onSuccess(responseInfo: Void?) {

    }

    override fun onFailure(errorInfo: ErrorInfo) {

    }
}
