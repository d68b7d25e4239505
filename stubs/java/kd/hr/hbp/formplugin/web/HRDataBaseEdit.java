// Stand-in for the platform's HR layer: the base of HR base data edit plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public abstract class HRDataBaseEdit extends AbstractBasePlugIn {
}
