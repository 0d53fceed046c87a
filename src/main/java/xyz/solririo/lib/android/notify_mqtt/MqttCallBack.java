/*
 * Generic callback that receives any number of T values at once.
 */
package xyz.solririo.lib.android.notify_mqtt;

public interface MqttCallBack<T> {
    void onData(T... sz);
}
