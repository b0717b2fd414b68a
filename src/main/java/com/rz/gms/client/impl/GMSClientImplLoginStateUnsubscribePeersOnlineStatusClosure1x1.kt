/*
 * Exposes the subscribePeersSet field of one bound GMSClientImplLoginState as a mutable property
 * reference, reading and writing it directly on that receiver.
 */
package com.rz.gms.client.impl

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class GMSClientImplLoginStateUnsubscribePeersOnlineStatusClosure1x1(receiver: GMSClientImplLoginState) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(GMSClientImplLoginState::class.java)
    }
    override val name: String
        get() = "subscribePeersSet"
    override fun getSignature(): String {
        return "getSubscribePeersSet()Ljava/util/HashSet;"
    }

    override fun get(): Any? {
        return (receiver as GMSClientImplLoginState).subscribePeersSet
    }

    /**
     * Because of generic erasure, the cast checks only for HashSet or null, not that the elements
     * are Strings.
     */
    override fun set(value: Any?) {
        (receiver as GMSClientImplLoginState).subscribePeersSet = value as HashSet<String>?
    }
}
