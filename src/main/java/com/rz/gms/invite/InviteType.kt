/*
 * Four invitation operations: send, cancel, accept or refuse.
 */
package com.rz.gms.invite

/**
 * 发给服务器的邀请操作类型
 */
enum class InviteType {
    SEND, CANCEL, ACCEPT, REFUSE
}
