/*
 * Template for call invitations: each public method delegates straight to its protected *Impl, so
 * subclasses decide all behaviour, including any state checks. send, cancel, accept and refuse
 * return an int code synchronously, separately from the ResultCallback they hand on. userModelInfo
 * is supplied from outside and read by subclasses through its getter.
 */
package com.rz.gms.invite;

import com.rz.gms.ResultCallback;
import com.rz.gms.connect.UserModel;

/**
 * 呼叫邀请管理：创建、发送、取消、接受和拒绝邀请
 */
public abstract class InvitationManager {

    /**
     * Null until setUserModelInfo is called; nothing here checks that it was set before a subclass
     * reads it.
     */
    private UserModel userModelInfo;

    public UserModel getUserModelInfo() {
        return userModelInfo;
    }

    public void setUserModelInfo(UserModel userModelInfo) {
        this.userModelInfo = userModelInfo;
    }

    /**
     * 设置邀请事件监听
     */
    public abstract void setEventListener(GMSInvitationEventListener listener);

    protected abstract Invitation createImpl(String invitee, String requestInfo);

    protected abstract int sendImpl(Invitation invitation, ResultCallback<Invitation> resultCallback);

    protected abstract int cancelImpl(Invitation invitation, ResultCallback<Invitation> resultCallback);

    protected abstract int acceptImpl(Invitation invitation, ResultCallback<Invitation> resultCallback);

    protected abstract int refuseImpl(Invitation invitation, ResultCallback<Invitation> resultCallback);

    /**
     * 创建发给 invitee 的邀请
     */
    public Invitation create(String invitee, String requestInfo) {
        // No login check is made here, unlike GMSChannel's public methods, which check UserModel
        // first.
        return createImpl(invitee, requestInfo);
    }

    /**
     * 发送邀请，返回值见 InvitationApiCallError
     */
    public int send(Invitation invitation, ResultCallback<Invitation> resultCallback) {
        // The code from sendImpl is returned as is; this class adds no validation of the
        // invitation or the callback.
        return sendImpl(invitation, resultCallback);
    }

    /**
     * 取消已发送的邀请（主叫）
     */
    public int cancel(Invitation invitation, ResultCallback<Invitation> resultCallback) {
        return cancelImpl(invitation, resultCallback);
    }

    /**
     * 接受收到的邀请（被叫）
     */
    public int accept(Invitation invitation, ResultCallback<Invitation> resultCallback) {
        return acceptImpl(invitation, resultCallback);
    }

    /**
     * 拒绝收到的邀请（被叫）
     */
    public int refuse(Invitation invitation, ResultCallback<Invitation> resultCallback) {
        return refuseImpl(invitation, resultCallback);
    }
}
