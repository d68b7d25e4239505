// Stand-in for the platform: a container of other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
