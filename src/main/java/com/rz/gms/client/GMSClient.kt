/*
 * Defines the abstract client surface for the messaging SDK: login and logout, peer messages,
 * channel and user attributes, online-status queries and subscriptions, plus log configuration.
 * Callers obtain a concrete client only through createInstance, which first installs the Android
 * log implementation into LogUtils and then delegates construction to GMSManager. The abstract
 * operations are implemented elsewhere and report asynchronously through a ResultCallback typed to
 * each result (Void, a list, a set or a map). The concrete log methods touch no instance fields
 * and only write to the static LogUtils state, so their effect is not tied to any single client
 * object.
 */
package com.rz.gms.client

import android.content.Context
import com.rz.gms.AndroidLogImpl
import com.rz.gms.BuildConfig
import com.rz.gms.GMSManager
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.invite.InvitationManager
import com.rz.gms.user.GMSAttribute
import com.rz.gms.utils.LogUtils
import java.nio.ByteBuffer

/**
 * 客户端核心类，负责管理用户登陆，发送点对点消息，操作频道以及获取日志和错误信息等功能。
 */
abstract class GMSClient {

    companion object {
        /**
         * 日志等级
         */
        const val LOG_FILTER_OFF = 0x0010
        /**
         * The level values are not contiguous (0x0010, then 0x0012, 0x0014, 0x0015, 0x0016); they
         * are the values intended for setLogFilter, which stores whatever it is given.
         */
        const val LOG_FILTER_INFO = 0x0012
        const val LOG_FILTER_WARNING = 0x0014
        const val LOG_FILTER_ERROR = 0x0015
        const val LOG_FILTER_ASSERT = 0x0016


        /**
         * Only factory for a client; the concrete subclass returned is chosen by GMSManager, not
         * here.
         */
        @JvmStatic
        fun createInstance(
            context: Context,
            appId: String,
            options: Options?,
            gmsClientListener: GMSClientListener
        ): GMSClient {
            // Runs before the manager call, so any log output produced while the instance is being
            // built already goes through the Android implementation; each call installs a fresh
            // AndroidLogImpl, replacing the previous one.
            LogUtils.setLogInterface(AndroidLogImpl())
            // A null options value is passed through unchanged; how defaults are applied is left
            // to GMSManager.
            return GMSManager.createGMSInstance(context, appId, options, gmsClientListener)
        }

        @JvmStatic
        fun getSdkVersion(): String? {
            // Reads the version name from the generated BuildConfig at build time, so the value
            // reflects the build of this SDK module rather than anything set at runtime.
            return BuildConfig.VERSION_NAME
        }
    }


    /**
     * 释放 GMSClient 对象占用的资源。
     */
    abstract fun release()

    /**
     * 登陆
     */
    abstract fun login(loginParams: LoginParams, result: ResultCallback<Void>)

    /**
     * 注销
     */
    abstract fun logout(result: ResultCallback<Void>)

    /**
     * 创建频道
     */
    abstract fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel?

    /**
     * 创建字符串消息。
     */
    abstract fun createMessage(text: String): GMSMessage

    /**
     * 创建原始二进制数据消息。
     */
    abstract fun createMessage(buffer: ByteBuffer): GMSMessage

    /**
     * 创建原始数据消息。
     */
    abstract fun createMessage(): GMSMessage

    /**
     * 发送点对点消息给用户。
     */
    abstract fun sendMessageToPeer(
        peerId: String,
        message: GMSMessage,
        options: SendMessageOptions = SendMessageOptions(false, false),
        resultCallback: ResultCallback<Void>
    )

    /**
     * 设置频道属性
     */
    abstract fun setChannelAttributes(
        channelId: String,
        list: List<GMSChannelAttribute>,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 添加或更新频道属性。
     */
    abstract fun addOrUpdateChannelAttributes(
        channelId: String,
        gmsChannelAttribute: GMSChannelAttribute,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 删除指定键的频道属性。
     */
    abstract fun deleteChannelAttributesByKeys(
        channelId: String,
        attributeKeys: List<String>,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 清空频道属性。
     */
    abstract fun clearChannelAttributes(
        channelId: String,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 获得频道属性列表。
     */
    abstract fun getChannelAttributes(
        channelId: String,
        resultCallback: ResultCallback<List<GMSChannelAttribute>>
    )

    /**
     * 通过key获得频道属性列表。
     */
    abstract fun getChannelAttributesByKeys(
        channelId: String,
        attributeKeys: List<String>,
        resultCallback: ResultCallback<List<GMSChannelAttribute>>
    )

    /**
     * 根据频道ID获取频道成员数量。
     */
    abstract fun getChannelMemberCount(
        channelIds: List<String>,
        resultCallback: ResultCallback<Map<String, Int>>
    )

    /**
     * 设置本地用户的属性列表。
     */
    abstract fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>)

    /**
     * 增加或修改本地用户属性列表属性。
     */
    abstract fun addOrUpdateLocalUserAttributes(
        attrs: List<GMSAttribute>,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 删除本地用户的属性列表指定 key 的属性列表。
     */
    abstract fun deleteLocalUserAttributesByKeys(
        attrs: List<String>,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 清除本地用户自己的属性列表，即清空属性列表。
     */
    abstract fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>)

    /**
     * 获取指定用户的属性列表。
     */
    abstract fun getUserAttributes(
        userId: String,
        resultCallback: ResultCallback<List<GMSAttribute>>
    )

    /**
     * 根据指定的key获取用户属性列表。
     */
    abstract fun getUserAttributesByKeys(
        userId: String,
        attributeKeys: List<String>,
        resultCallback: ResultCallback<List<GMSAttribute>>
    )

    /**
     * 按订阅选项查询用户。
     */
    abstract fun queryPeersBySubscriptionOption(
        state: Int,
        resultCallback: ResultCallback<Set<String>>
    )

    /**
     * 查询用户在线状态
     */
    abstract fun queryPeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<Map<String, Boolean>>
    );

    /**
     * 订阅用户的online状态。
     */
    abstract fun subscribePeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 取消订阅用户的online状态。
     */
    abstract fun unsubscribePeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 更新登录平台 token。
     */
    abstract fun renewToken(
        params: LoginParams,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 获取GMSCallManager
     */
    abstract fun getGMSCallManager(): InvitationManager?

    /**
     * 获取调试信息。
     */
    abstract fun getDebugInfo(): ClientDebugInfo

    /**
     * 设置日志文件。
     */
    fun setLogFile(filePath: String) {
        // The path goes straight to LogUtils.init with no checks here, so an unusable path is
        // handled, or not, by LogUtils; because the state is static, the file applies to all
        // logging, not just this client.
        LogUtils.init(filePath)
    }

    /**
     * 设置日志过滤器等级。
     * @param filter：日志过滤器等级。
     * @return 0
     */
    fun setLogFilter(filter: Int): Int {
        // Any Int is accepted and stored as is, including values outside the LOG_FILTER constants;
        // interpretation is up to LogUtils.
        LogUtils.filter = filter
        // Returns 0 for every input, so the result cannot be used to detect a rejected filter
        // value.
        return 0
    }

    /**
     * 设置 SDK 输出的日志文件大小（当前不生效）。
     * @param fileSizeInKBytes 日志文件大小，单位为 KB
     * @return 0
     */
    fun setLogFileSize(fileSizeInKBytes: Int): Int {
        return 0
    }

    /**
     * 订阅多个用户的自定义属性
     */
    abstract fun subscribePeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 退定多个用户的自定义属性
     */
    abstract fun unSubscribePeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    )

    /**
     * 获取多个用户的自定义属性。
     */
    abstract fun getPeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>
    )

    /**
     * 通过key获取多个用户的自定义属性。
     */
    abstract fun getPeersUserAttributesByKeys(
        userIds: Set<String>,
        keys: Set<String>,
        resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>
    )
}
