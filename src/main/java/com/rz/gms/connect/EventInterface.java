/*
 * Handlers receive a socket event's arguments as varargs; the tag is final and set once at
 * construction.
 */
package com.rz.gms.connect;

/**
 * socket 事件的处理者，tag 用于按标签批量移除
 */
public abstract class EventInterface {

    private final String tag;

    public EventInterface(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public abstract void invoke(Object... obj);
}
