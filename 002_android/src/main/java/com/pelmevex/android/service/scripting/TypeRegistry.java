/*
 * Maps namespace names to their NamespaceRegistration entries and resolves a type by namespace and
 * type name.
 */
package com.pelmevex.android.service.scripting;

import java.util.concurrent.ConcurrentHashMap;

public class TypeRegistry {
	private ConcurrentHashMap<String, NamespaceRegistration> _namespaces;

	public TypeRegistry() {
	  _namespaces = new ConcurrentHashMap<String, NamespaceRegistration>();
	}
	
	public ConcurrentHashMap<String, NamespaceRegistration> getNamespaces() {
	  return _namespaces;
	}
	
	public void setNamespaces(ConcurrentHashMap<String, NamespaceRegistration> namespaces) {
	  _namespaces = namespaces;
	}
	
	/**
	 * Returns null for an unknown namespace; otherwise it returns the namespace's entry for
	 * typeName.
	 */
	public TypeRegistration find(String namespace, String typeName) {
		if (_namespaces.containsKey(namespace)) {
			NamespaceRegistration namespaceRegistration = _namespaces.get(namespace);
			return namespaceRegistration.getTypes().get(typeName);
		}
		return null;
	}

}
