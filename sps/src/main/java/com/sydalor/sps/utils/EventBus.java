package com.sydalor.sps.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * 事件总线。
 */
public class EventBus {

    /**
     * Single process-wide bus, so every register and fireEvent call shares these listeners.
     */
    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * 注册事件监听器。
     *
     * @param event    监听事件名，如果为空，则注册到全局监听器（所有事件均被监听）。
     * @param listener 事件监听器。
     */
    public void register(String event, PropertyChangeListener listener) {
        if (event == null) {
            pcs.addPropertyChangeListener(listener);
        } else {
            pcs.addPropertyChangeListener(event, listener);
        }
    }

    /**
     * 取消注册事件监听器。
     *
     * @param event    监听事件名，如果为空，则表示将全局监听器删除。
     * @param listener 事件监听器。
     */
    public void unregister(String event, PropertyChangeListener listener) {
        if (event == null) {
            pcs.removePropertyChangeListener(listener);
        } else {
            pcs.removePropertyChangeListener(event, listener);
        }
    }

    /**
     * 发布事件。
     *
     * @param event   事件名
     * @param oldData 事件变更前数据
     * @param newData 事件变更后数据
     */
    public void fireEvent(String event, Object oldData, Object newData) {
        // PropertyChangeSupport skips firing when oldData and newData are equal and non-null.
        // Listeners run synchronously on the caller's thread, including global listeners and those
        // registered for this name.
        pcs.firePropertyChange(event, oldData, newData);
    }
}
