// Stand-in for the platform: hears files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent event) {
    }
}
