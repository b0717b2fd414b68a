/*
 * Failure side of async callbacks, receiving an ErrorInfo; ResultCallback adds the success method
 * on top of it.
 */
package com.rz.gms.callback

import com.rz.gms.ErrorInfo

interface ResultCallbackFail {

    fun onFailure(errorInfo: ErrorInfo)
}
