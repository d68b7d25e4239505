// Stand-in for the platform: what the client side of a page holds, such as the rows selected in a grid.
package kd.bos.form;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);
}
