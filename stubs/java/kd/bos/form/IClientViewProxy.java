// Stand-in for the platform: the channel to the page's client side (grid states, client control methods).
package kd.bos.form;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);

    void invokeControlMethod(String key, String methodName, Object... args);
}
