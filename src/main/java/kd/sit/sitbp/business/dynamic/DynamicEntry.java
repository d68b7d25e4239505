/*
 * Holds one column's settings as the builders fill them, and ContainerFactory reads them back
 * through the getters. Each builder creates its DynamicEntry in its constructor with a fixed kind.
 * Every setter writes straight into that instance and returns the builder, so calls chain. build
 * returns that same instance, so setter calls made after build still change the entry already
 * handed out. Only groups have children, kept in the order added; other kinds keep an empty list.
 */
package kd.sit.sitbp.business.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * The spec of one column of a grid built at run time: a base data, combo or decimal field, or a
 * group (a header over other columns). Made by the builders below.
 */
public final class DynamicEntry {
    /** The kinds of column. */
    public enum Kind {
        BASEDATA, COMBO, DECIMAL, GROUP
    }

    /**
     * Set once by the builder's constructor. ContainerFactory chooses its group or field branch,
     * and the field type, from it.
     */
    private final Kind kind;
    private String key;
    private String name;
    private String width;
    private String lock;
    private boolean mustInput;
    private String textAlign;
    private String baseEntityId;
    private String displayProp;
    private boolean viewDetail;
    private boolean openFuzzyQuery;
    private int displayStyle;
    /**
     * Starts empty, and setItems turns null into a new empty list, so getItems never returns null.
     */
    private List<ComboItem> items = new ArrayList<>();
    private String dataScope;
    /**
     * Precision and scale stay 0 unless DecimalBuilder sets them.
     */
    private int precision;
    private int scale;
    /**
     * Filled only by GroupBuilder.addItems.
     */
    private final List<DynamicEntry> children = new ArrayList<>();

    private DynamicEntry(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getWidth() {
        return width;
    }

    public String getLock() {
        return lock;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    /**
     * Returns the held list itself, which after setItems is the caller's own list, not a copy.
     */
    public List<ComboItem> getItems() {
        return items;
    }

    public String getDataScope() {
        return dataScope;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    /**
     * The live list, so changes made through it change the entry.
     */
    public List<DynamicEntry> getChildren() {
        return children;
    }

    /** What every kind of column is given; the kind's own setters come first. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        /**
         * Created in the builder's constructor and returned by build, so one builder always yields
         * the same entry.
         */
        protected final DynamicEntry entry;

        protected Builder(Kind kind) {
            this.entry = new DynamicEntry(kind);
        }

        public B setKey(String key) {
            entry.key = key;
            // The unchecked cast holds because each builder here passes itself as B. That lets
            // common setters return the subclass, so
            // ComboBuilder.createInstance().setKey("k").setItems(list) still compiles.
            return (B) this;
        }

        public B setName(String name) {
            entry.name = name;
            return (B) this;
        }

        /** The width in pixels. */
        public B setWidth(String width) {
            entry.width = width;
            return (B) this;
        }

        /** The statuses (comma-separated) in which the column is locked. */
        public B setLock(String lock) {
            entry.lock = lock;
            return (B) this;
        }

        public B setMustInput(boolean mustInput) {
            entry.mustInput = mustInput;
            return (B) this;
        }

        public B setTextAlign(String textAlign) {
            entry.textAlign = textAlign;
            return (B) this;
        }

        /**
         * Returns the builder's entry without copying it, so building twice gives the same object.
         */
        public DynamicEntry build() {
            return entry;
        }
    }

    /** A base data column (an F7). */
    public static final class BaseDataBuilder extends Builder<BaseDataBuilder> {
        /**
         * Private, so createInstance is the only way in. The same holds for the other three
         * builders.
         */
        private BaseDataBuilder() {
            super(Kind.BASEDATA);
        }

        public static BaseDataBuilder createInstance() {
            return new BaseDataBuilder();
        }

        public BaseDataBuilder setDisplayProp(String displayProp) {
            entry.displayProp = displayProp;
            return this;
        }

        public BaseDataBuilder setViewDetail(boolean viewDetail) {
            entry.viewDetail = viewDetail;
            return this;
        }

        public BaseDataBuilder setOpenFuzzyQuery(boolean openFuzzyQuery) {
            entry.openFuzzyQuery = openFuzzyQuery;
            return this;
        }

        public BaseDataBuilder setDisplayStyle(int displayStyle) {
            entry.displayStyle = displayStyle;
            return this;
        }

        public BaseDataBuilder setBaseEntityId(String baseEntityId) {
            entry.baseEntityId = baseEntityId;
            return this;
        }
    }

    /** A combo column. */
    public static final class ComboBuilder extends Builder<ComboBuilder> {
        private ComboBuilder() {
            super(Kind.COMBO);
        }

        public static ComboBuilder createInstance() {
            return new ComboBuilder();
        }

        public ComboBuilder setItems(List<ComboItem> items) {
            // A null list becomes a new empty list; any other list is stored as given.
            entry.items = items == null ? new ArrayList<>() : items;
            return this;
        }
    }

    /** A decimal column. */
    public static final class DecimalBuilder extends Builder<DecimalBuilder> {
        private DecimalBuilder() {
            super(Kind.DECIMAL);
        }

        public static DecimalBuilder createInstance() {
            return new DecimalBuilder();
        }

        /** The allowed range, e.g. "[0,100]"; null for none. */
        public DecimalBuilder setDataScope(String dataScope) {
            entry.dataScope = dataScope;
            return this;
        }

        public DecimalBuilder setPrecision(int precision) {
            entry.precision = precision;
            return this;
        }

        public DecimalBuilder setScale(int scale) {
            entry.scale = scale;
            return this;
        }
    }

    /** A header over other columns. */
    public static final class GroupBuilder extends Builder<GroupBuilder> {
        private GroupBuilder() {
            super(Kind.GROUP);
        }

        public static GroupBuilder createInstance() {
            return new GroupBuilder();
        }

        public GroupBuilder addItems(DynamicEntry... items) {
            // Appends in argument order, and repeated calls keep adding. Each child becomes one
            // element under this header.
            entry.children.addAll(Arrays.asList(items));
            return this;
        }

        /** Whether the group is shown as a container of its columns. */
        public GroupBuilder setGroupContainer(boolean groupContainer) {
            return this;
        }
    }
}
