package com.valbeza.lang;

import java.lang.reflect.Field;

/**
 * Exposes a form's fields, so PropertyList can read and fill them by name.
 */
public interface FieldAccess {

    public Field[] getDeclaredFields();

    /**
     * This gives PropertyList the value of a field found through getDeclaredFields or
     * getDeclaredField.
     */
    public Object getFieldObject(Field field);

    public Field getDeclaredField(String name) throws NoSuchFieldException;
}
