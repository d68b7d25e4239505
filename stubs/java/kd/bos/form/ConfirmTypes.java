// Stand-in for the platform: kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
