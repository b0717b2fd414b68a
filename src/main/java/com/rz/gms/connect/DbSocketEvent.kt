/*
 * Event name strings for the socket connection to the tavern server. socket.io matches events by
 * exact string, and DbSocketClient uses these values both to emit requests and as keys for
 * handlers. Changing a value therefore changes what is sent or heard.
 */
package com.rz.gms.connect

/**
 * 与 tavern 服务器交互的事件名
 */
object DbSocketEvent {
    const val LOGIN_SUCCESS = "login_success"
    const val DISCONNECT_REASON = "disconnect_reason"

    const val SEND_MESSAGE_TO_PEER = "send_message_to_peer"
    const val MESSAGE_TO_PEER_RECEIVED = "message_to_peer_received"

    const val CALL_JOIN = "call_join"
    const val LEAVE = "leave"
    const val SEND_CHANNEL_MESSAGE = "send_channel_message"
    const val GET_CHANNEL_MEMBER = "get_channel_member"
    const val MEMBER_JOINED = "member_joined"
    const val MEMBER_LEFT = "member_left"
    const val CHANNEL_MESSAGE_RECEIVED = "channel_message_received"
    /**
     * This is a separate string from GET_CHANNEL_MEMBER_COUNT below, so handlers for one never
     * receive the other.
     */
    const val channelMemberCount = "channel_member_count"

    const val SET_CHANNEL_ATTRIBUTES = "set_channel_attributes"
    const val ADD_OR_UPDATE_CHANNEL_ATTRIBUTES = "add_or_update_channel_attributes"
    const val DELETE_CHANNEL_ATTRIBUTES_BY_KEYS = "delete_channel_attributes_by_keys"
    const val CLEAR_CHANNEL_ATTRIBUTES = "clear_channel_attributes"
    const val GET_CHANNEL_ATTRIBUTES = "get_channel_attributes"
    const val GET_CHANNEL_ATTRIBUTES_BY_KEYS = "get_channel_attributes_by_keys"
    const val GET_CHANNEL_MEMBER_COUNT = "get_channel_member_count"
    const val CHANNEL_ATTRIBUTES_UPDATED = "channel_attributes_updated"

    const val SET_LOCAL_USER_ATTRIBUTES = "set_local_user_attributes"
    const val ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES = "add_or_update_local_user_attributes"
    const val DELETE_LOCAL_USER_ATTRIBUTES_BY_KEYS = "delete_local_user_attributes_by_keys"
    /**
     * The value writes localuser as one word, unlike the other local_user names. The string is
     * used exactly as written.
     */
    const val CLEAR_LOCALUSER_ATTRIBUTES = "clear_localuser_attributes"
    const val GET_USER_ATTRIBUTES = "get_user_attributes"
    const val GET_USER_ATTRIBUTES_BY_KEYS = "get_user_attributes_by_keys"
    const val SUBSCRIBE_PEERS_USER_ATTRIBUTES = "subscribe_peers_user_attributes"
    const val UN_SUBSCRIBE_PEERS_USER_ATTRIBUTES = "un_subscribe_peers_user_attributes"
    const val GET_PEERS_USER_ATTRIBUTES = "get_peers_user_attributes"
    const val GET_PEERS_USER_ATTRIBUTES_BY_KEYS = "get_peers_user_attributes_by_keys"
    const val PEERS_ATTRIBUTES_CHANGED = "peers_attributes_changed"

    const val QUERY_PEERS_ONLINE_STATUS = "query_peers_online_status"
    const val SUBSCRIBE_PEERS_ONLINE_STATUS = "subscribe_peers_online_status"
    const val UN_SUBSCRIBE_PEERS_ONLINE_STATUS = "un_subscribe_peers_online_status"
    /**
     * As everywhere in this object, the value is what travels on the wire and is used letter for
     * letter. Renaming only the constant leaves the event unchanged.
     */
    const val QUERY_PEERS_BY_SUBSCRTPTION_OPTION = "query_peers_by_subscrtption_option"
    const val PEERS_ONLINE_STATUS_CHANGED = "peers_online_status_changed"

    /**
     * All invitation actions share this one request event and one notify event.
     */
    const val INVITATION_OP = "invitation_op"
    const val INVITATION_NOTIFY = "invitation_notify"
}
