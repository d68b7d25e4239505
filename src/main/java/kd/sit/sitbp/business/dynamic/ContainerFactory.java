/*
 * Builds the layout elements and fields for a tree of DynamicEntry specs.
 * createEntryParamContainer starts an empty field list and hands it to createAp, which recurses
 * through the tree. A group becomes an EntryFieldGroupAp holding its children's elements. Any
 * other kind becomes an EntryFieldAp that wraps the field createField makes, and that field is
 * also appended to the shared list. The container therefore holds the root element plus every leaf
 * field, depth-first. The Features given at creation are set on each field.
 */
package kd.sit.sitbp.business.dynamic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;

/**
 * Turns the spec of a column built at run time into its field and layout element. The columns of
 * every entity are built alike, so the entity's metadata only names where they go.
 */
public final class ContainerFactory {
    /**
     * One Features object, set on every field that createField builds, so all of them share it.
     */
    private final Features features;
    /**
     * The root spec. Each createEntryParamContainer call builds new elements and a new field list
     * from it.
     */
    private final DynamicEntry entry;

    private ContainerFactory(Features features, DynamicEntry entry) {
        this.features = features;
        this.entry = entry;
    }

    public static ContainerFactory createInstance(EntityMetadata entityMetadata, Features features, DynamicEntry entry) {
        return new ContainerFactory(features, entry);
    }

    public EntryParamContainer createEntryParamContainer() {
        List<Field> fields = new ArrayList<>();
        // createAp fills the list while it runs, and the argument is evaluated before the
        // constructor, so the container gets the full list.
        return new EntryParamContainer(createAp(entry, fields), fields);
    }

    private ControlAp createAp(DynamicEntry spec, List<Field> fields) {
        ControlAp ap;
        // Example: a group with a decimal child A and a combo child B gives a group element with
        // two field elements, and fields ends up as [A, B].
        if (spec.getKind() == DynamicEntry.Kind.GROUP) {
            EntryFieldGroupAp group = new EntryFieldGroupAp();
            // Children are handled in their list order. A nested group recurses again, so leaves
            // at every depth go into the one list.
            spec.getChildren().forEach(child -> group.getItems().add(createAp(child, fields)));
            ap = group;
        } else {
            Field field = createField(spec);
            fields.add(field);
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setField(field);
            ap = fieldAp;
        }
        // Groups and fields both get key, name, width and lock. The plain name is wrapped in a
        // LocaleString.
        ap.setKey(spec.getKey());
        ap.setName(new LocaleString(spec.getName()));
        ap.setWidth(spec.getWidth());
        ap.setLock(spec.getLock());
        return ap;
    }

    private Field createField(DynamicEntry spec) {
        Field field;
        // Only BASEDATA and COMBO have their own case. createAp never passes GROUP here, so the
        // default branch is reached by DECIMAL.
        switch (spec.getKind()) {
            case BASEDATA:
                BasedataField basedata = new BasedataField();
                basedata.setBaseEntityId(spec.getBaseEntityId());
                basedata.setDisplayProp(spec.getDisplayProp());
                field = basedata;
                break;
            case COMBO:
                ComboField combo = new ComboField();
                combo.setItems(spec.getItems());
                field = combo;
                break;
            default:
                DecimalField decimal = new DecimalField();
                decimal.setScale(spec.getScale());
                decimal.setPrecision(spec.getPrecision());
                decimal.setDataScope(spec.getDataScope());
                field = decimal;
        }
        // These settings apply to every kind and run after the kind's own ones.
        field.setKey(spec.getKey());
        field.setName(new LocaleString(spec.getName()));
        field.setMustInput(spec.isMustInput());
        field.setFeatures(features);
        return field;
    }
}
