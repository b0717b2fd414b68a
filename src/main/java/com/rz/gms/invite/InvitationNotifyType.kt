/*
 * Four kinds of invitation notification: arrival, cancellation, acceptance or refusal.
 */
package com.rz.gms.invite

/**
 * 服务器推送的邀请通知类型
 */
enum class InvitationNotifyType {
    ARRIVED, CANCELED, ACCEPTED, REFUSED
}
