/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo (not served by any registry
 * here): the name, namespace, type and value of one property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;
    public static final Class<?> OBJECT_CLASS = Object.class;

    public String name;
    /** null: the element takes its parent's namespace (dotNet) or none. */
    public String namespace;
    /** Not written: requests carry no type attributes. */
    public Object type;
    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
