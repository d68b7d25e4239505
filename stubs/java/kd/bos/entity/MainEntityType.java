// Stand-in for the platform: the type of a form's main entity, built from its metadata file.
package kd.bos.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MainEntityType extends EntityType implements Cloneable {
    private static final long serialVersionUID = 1L;
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** A deep copy: properties registered on it or its entries leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            CloneNotSupportedException failure = new CloneNotSupportedException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }
}
