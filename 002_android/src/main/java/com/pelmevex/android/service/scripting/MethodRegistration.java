/*
 * Describes one method by its return type and its arguments. Each argument is a TypeRegistration
 * keyed by name that carries its position. register adds an argument only under a name not yet
 * present, and sortArguments returns a copy ordered by position, which Builder uses for the
 * JavaScript parameter list. Builder treats a null return type as no result to pass back.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodRegistration extends Registration {
    private Type _returnType;
    private ConcurrentHashMap<String, TypeRegistration> _arguments;

    public MethodRegistration() {
        _name = "";
        _arguments = new ConcurrentHashMap<String, TypeRegistration>();
    }

    public Type getReturnType() {
        return _returnType;
    }

    public void setReturnType(Type value) {
        _returnType = value;
    }

    public ConcurrentHashMap<String, TypeRegistration> getArguments() {
        return _arguments;
    }

    /**
     * Copies the entries into a list, sorts it by index and refills a LinkedHashMap, which keeps
     * that order. For example, b at index 1 and a at index 0 come out as a, b. Collections.sort is
     * stable, so equal indexes keep the ConcurrentHashMap's order.
     */
    public Map<String, TypeRegistration> sortArguments() {
        List<Map.Entry<String, TypeRegistration>> list = new LinkedList<Map.Entry<String, TypeRegistration>>(_arguments.entrySet());

        Collections.sort(list, new TypeRegistrationIndexComparator());

        Map<String, TypeRegistration> result = new LinkedHashMap<String, TypeRegistration>();
        for (Map.Entry<String, TypeRegistration> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;

    }

    public void setArguments(ConcurrentHashMap<String, TypeRegistration> value) {
        _arguments = value;
    }

    /**
     * The first registration of a name wins. register("a", String.class, 1) followed by
     * register("a", int.class, 0) leaves a at index 1 with type String.
     */
    public void register(String name, Type type, int index) {
        TypeRegistration registration = _arguments.get(name);
        if (registration == null) {
            registration = new TypeRegistration();
            registration.setName(name);
            registration.setActualType(type);
            registration.setIndex(index);
            _arguments.put(name, registration);
        }
    }

    /**
     * Orders entries by ascending argument index.
     */
    public class TypeRegistrationIndexComparator implements Comparator<Map.Entry<String, TypeRegistration>> {
        @Override
        public int compare(Map.Entry<String, TypeRegistration> lhs, Map.Entry<String, TypeRegistration> rhs) {
            if (lhs.getValue().getIndex() < rhs.getValue().getIndex())
                return -1;
            else if (lhs.getValue().getIndex() > rhs.getValue().getIndex())
                return 1;
            else if (lhs.getValue().getIndex() == rhs.getValue().getIndex())
                return 0;
            return 0;
        }
    }
}
