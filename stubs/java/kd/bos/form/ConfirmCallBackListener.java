// Stand-in for the platform: names the callback (and plug-in) that hears a confirm box's answer.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final transient Object plugin;
    private final String pluginName;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.pluginName = null;
    }

    /** The answer goes to the plug-in of that name (its class name) on the form. */
    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.plugin = null;
        this.pluginName = pluginName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getPluginName() {
        return pluginName;
    }
}
