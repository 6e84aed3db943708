/*
 * Groups Java types for one script namespace, keyed by simple class name. Register creates a
 * TypeRegistration the first time a name is seen, then hands it every public method and field that
 * ReflectHelper reports for the type.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class NamespaceRegistration extends Registration {
    private ConcurrentHashMap<String, TypeRegistration> _types;

    public NamespaceRegistration() {
        _name = "";
        _types = new ConcurrentHashMap<String, TypeRegistration>();
    }

    public ConcurrentHashMap<String, TypeRegistration> getTypes() {
        return _types;
    }

    public void setTypes(ConcurrentHashMap<String, TypeRegistration> value) {
        _types = value;
    }

    public void Register(Type type) {
        final String fullTypeName = ReflectHelper.getClassName(type);
        final String className = ReflectHelper.getSimpleClassName(type);

        // Lookup uses only the simple name. A second type with the same simple name from another
        // package reuses the first registration, keeping its actual type and full name, and adds
        // its own members to it.
        TypeRegistration registration = _types.get(className);
        if (registration == null) {
            registration = new TypeRegistration();
            registration.setName(className);
            registration.setActualType(type);
            registration.setFullTypeName(fullTypeName);
            _types.put(className, registration);
        }

        final Method[] methods = ReflectHelper.getPublicMethods(type);
        for (int mi = 0; mi < methods.length; mi++) {
            registration.register(methods[mi]);
        }

        final Field[] fields = ReflectHelper.getPublicFields(type);
        for (int fi = 0; fi < fields.length; fi++) {
            registration.register(fields[fi]);
        }
    }

}
