/*
 * Callback contract for channel events: members joining or leaving, messages received from a
 * member, updated attribute lists and changed member counts.
 */
package com.rz.gms.channel

import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.channel.bean.GMSChannelMember
import com.rz.gms.connect.bean.GMSMessage

interface GMSChannelListener {

    fun onMemberJoined(member: GMSChannelMember)

    fun onMemberLeft(member: GMSChannelMember, leaveReason: String)

    fun onMessageReceived(gmsMessage: GMSMessage, member: GMSChannelMember)

    /**
     * The updated attributes arrive together as one list.
     */
    fun onAttributesUpdated(attrList: MutableList<GMSChannelAttribute>)

    fun onMemberCountUpdated(count: Int)

}
