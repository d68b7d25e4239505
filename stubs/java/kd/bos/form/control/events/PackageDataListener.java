// Stand-in for the platform: hears each grid row as it is packed to be sent to the client.
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
