/*
 * Plain field holder for the configuration response. DbSocketClient reads data.tavernServers[0],
 * so the list must not be empty.
 */
package com.rz.gms.connect.config;

import java.util.List;

/**
 * 配置服务的应答，code 为 200 时有效
 */
public class ConfigBean {

    public int code;

    public Data data;

    public static class Data {

        /**
         * tavern 服务器（socket.io）地址列表
         */
        public List<String> tavernServers;
    }
}
