package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;

public class PropertyRegistration extends Registration {
    //any type information we can retrieve about the property
    private Type _type;

    public PropertyRegistration() {
        _name = "";
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type value) {
        _type = value;
    }

    /**
     * Same effect as setType; each call replaces the stored type.
     */
    public void register(Type type) {
        _type = type;
    }
}
