// Stand-in for the platform's HR layer: the base of HR base data list plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class HRDataBaseList extends AbstractListPlugin {
}
