// Stand-in for the platform: the answer to a message box (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, None
}
