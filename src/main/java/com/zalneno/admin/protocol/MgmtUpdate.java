package com.zalneno.admin.protocol;

import com.zalneno.util.SwiftUtilities;

import java.io.Serializable;

/**
 * Class MgmtUpdate describes a configuration update from a router.
 *
 *
 */
public class MgmtUpdate
    implements Serializable {

	/**
	 * SWIFTLET_REMOVE gets no label in toString.
	 */
	public static final int ENTITY_ADD = 0;
	public static final int ENTITY_REMOVE = 1;
	public static final int PROPERTY_CHANGE = 2;
	public static final int SWIFTLET_ADD = 3;
	public static final int SWIFTLET_REMOVE = 4;

    /**
     * These defaults are always overwritten by the only constructor.
     */
    int type = ENTITY_ADD;
    String[] treePath = null;
    String name = null;
    Object value = null;

    /**
     * Create a new instance.
     *
     * @param type   type (one of the above described types).
     * @param treePath  tree path where the change happened.
     * @param name name of the changed entity/property
     * @param value value of the update
     */
    public MgmtUpdate(int type, String[] treePath, String name, Object value) {
        this.type = type;
        this.treePath = treePath;
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the type.
     *
     * @return type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the tree path.
     *
     * @return tree path.
     */
    public String[] getTreePath() {
        return treePath;
    }

    /**
     * Returns the name.
     *
     * @return name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value.
     *
     * @return value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Compares this MgmtUpdate with another one
     * @param other MgmtUpdate to compare against
     * @return true if they are equal, false otherwise
     */

    public boolean equals(MgmtUpdate other) {
        // This takes a MgmtUpdate, so it overloads rather than overrides Object.equals. Calls
        // typed as Object, including those from collections, still compare identity. Only two
        // PROPERTY_CHANGE updates can be equal; any other type is unequal even to an identical
        // copy.
        if (this.type != other.getType()
            || this.type != PROPERTY_CHANGE)
            return false;
        // The value is never compared, so two changes of the same property with different values
        // count as equal.
        if (!this.name.equals(other.getName()))
            return false;
        String[] otherTreePath = other.getTreePath();
        if (
           (this.treePath == null && otherTreePath != null)
           || (this.treePath != null && otherTreePath == null)
           )
            return false;
        if (this.treePath == null)
            return true;
        if (this.treePath.length != otherTreePath.length)
            return false;
        for (int i = 0; i < this.treePath.length; i++) {
            if (!this.treePath[i].equals(otherTreePath[i]))
                return false;
        }
        return true;
    }

    /**
     * Creates the String representation
     * @return string repesentation
     */

    public String toString() {
        StringBuffer b = new StringBuffer();
        switch (type) {
            case ENTITY_ADD:
                b.append("ENTITY_ADD ");
                b.append(name);
                break;
            case ENTITY_REMOVE:
                b.append("ENTITY_REMOVE ");
                b.append(name);
                break;
            case PROPERTY_CHANGE:
                b.append("PROPERTY_CHANGE ");
                b.append(name);
                break;
            case SWIFTLET_ADD:
                b.append("SWIFTLET_ADD ");
                b.append(name);
                break;
        }
        // The tree path follows the name, joined with "/". For example, type 2, name "x" and path
        // {"a","b"} give "PROPERTY_CHANGE x a/b".
        b.append(" ");
        b.append(SwiftUtilities.concat(treePath, "/"));
        return b.toString();
    }
}
