// Stand-in for the platform: names the callback (and plug-in) that hears a confirm box's answer.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final transient Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
