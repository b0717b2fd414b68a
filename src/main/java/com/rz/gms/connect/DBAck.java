package com.rz.gms.connect;

/**
 * socket 请求的应答：args[0] 为错误（成功时为 null），args[1] 为应答的 JSONObject
 */
public interface DBAck {

    void call(Object[] args);
}
