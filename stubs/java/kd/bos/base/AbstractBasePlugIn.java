// Stand-in for the platform: the base of base data edit plug-ins.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
