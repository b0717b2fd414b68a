/*
 * Wraps the invitationManagerImpl property of one bound GMSClientImplLoginState as a mutable,
 * zero-argument property reference, so reads and writes go straight to that receiver.
 */
package com.rz.gms.client.impl

import com.rz.gms.invite.impl.InvitationManagerImpl
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class GMSClientImplLoginStateBeKickedOffClosure4(receiver: GMSClientImplLoginState) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(GMSClientImplLoginState::class.java)
    }
    override val name: String
        get() = "invitationManagerImpl"
    /**
     * JVM getter descriptor: no parameters, returning InvitationManagerImpl.
     */
    override fun getSignature(): String {
        return "getInvitationManagerImpl()Lcom/rz/gms/invite/impl/InvitationManagerImpl;"
    }

    override fun get(): Any? {
        return (receiver as GMSClientImplLoginState).invitationManagerImpl
    }

    /**
     * Null is accepted, but a value of any other type fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as GMSClientImplLoginState).invitationManagerImpl = value as InvitationManagerImpl?
    }
}
