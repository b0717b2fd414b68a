/*
 * Keeps a registry of listener lists keyed by event type string, each list a Vector of
 * EventInterface. addEventInterface appends a listener, creating the list on first use. getEvent
 * hands back that stored list itself, so callers see later additions and removals. Listeners can
 * be removed in two ways: removeEventInterface drops a whole type at once, and
 * removeEventInterfaceByTag removes only matching listeners from every type. clear empties the
 * registry entirely.
 */
package com.rz.gms.connect;

import com.rz.gms.utils.EmptyUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBSocketEventFactory {

    private Map<String, Vector<EventInterface>> sEventInterfaceMap;

    public DBSocketEventFactory() {
        sEventInterfaceMap = new HashMap<>();
    }

    /**
     * Returns null both for a type never added and for one removed by removeEventInterface; it can
     * also return an empty Vector after tag removal.
     */
    public Vector<EventInterface> getEvent(String eventType) {
        if (sEventInterfaceMap == null) {
            return null;
        }
        return sEventInterfaceMap.get(eventType);
    }


    /**
     * 添加事件
     */
    public void addEventInterface(String eventType, EventInterface mEventInterface) {
        // No duplicate check: adding the same listener twice makes it appear twice in the list.
        Vector<EventInterface> mEventInterfaceList = sEventInterfaceMap.get(eventType);
        if (mEventInterfaceList == null) {
            mEventInterfaceList = new Vector<>();
        }
        mEventInterfaceList.add(mEventInterface);
        // The put matters only when a new Vector was created; for an existing list it re-stores
        // the same object.
        sEventInterfaceMap.put(eventType, mEventInterfaceList);
    }

    /**
     * 删除事件
     */
    public void removeEventInterface(String eventType) {
        if (null == getEvent(eventType)) {
            return;
        }
        sEventInterfaceMap.remove(eventType);
    }

    /**
     * 清除事件 指定tag
     *
     * @param  tag 自定义标签
     */
    public void removeEventInterfaceByTag(String tag) {
        if (sEventInterfaceMap == null) {
            return;
        }
        if (EmptyUtils.isEmpty(tag)) {
            return;
        }
        // Removal goes through the iterator so the Vector is not changed under a for-each loop;
        // lists emptied this way stay in the map under their type.
        for (Map.Entry<String, Vector<EventInterface>> entry : sEventInterfaceMap.entrySet()) {
            List<EventInterface> eventInterfaces = entry.getValue();
            if (eventInterfaces != null) {
                Iterator<EventInterface> it = eventInterfaces.iterator();
                while (it.hasNext()) {
                    EventInterface eventInterface = it.next();
                    if (eventInterface != null) {
                        if (tag.equals(eventInterface.getTag())) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }


    /**
     * 清除所有事件
     */
    public void clear() {
        if (sEventInterfaceMap != null) {
            sEventInterfaceMap.clear();
        }
    }
}
