/*
 * Keeps objects under random UUID strings. add stores an object and returns its new id, find
 * returns the object or null for an unknown id, and remove forgets it while ignoring unknown ids.
 * The backing HashMap is not synchronized.
 */
package com.pelmevex.android.service.scripting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceRepository {
    private Map<String, Object> _instances;

    public InstanceRepository(){
        _instances = new HashMap<String, Object>();
    }

    public String add(Object item){
        String id = generateID();
        _instances.put(id, item);
        return id;
    }

    public Object find(String id){
        if(_instances.containsKey(id)){
            return _instances.get(id);
        }
        return null;
    }

    public void remove(String id){
        if(_instances.containsKey(id)){
            _instances.remove(id);
        }
    }

    private String generateID(){
        return UUID.randomUUID().toString();
    }
}
