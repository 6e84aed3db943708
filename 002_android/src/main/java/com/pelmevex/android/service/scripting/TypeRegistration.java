/*
 * Describes one scripted type: its name, its reflected Type, the full class name ScriptManager
 * loads for Create, and maps of exposed methods and properties. register(Method) skips the listed
 * Object method names and any method with an interface-typed parameter, then records one
 * MethodRegistration per method name. Parameter names for that entry come from ReflectHelper.
 * register(Field) records one PropertyRegistration per field name.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class TypeRegistration extends Registration {

	protected int _index;
	protected Type _actualType;
	protected String _fullTypeName;
	
	public TypeRegistration() {
	  super();
	  
	  // _index, _actualType and _fullTypeName keep their defaults until set, and Create cannot
	  // load the class while _fullTypeName is null.
	  _name = "";
	  
	  _methods = new ConcurrentHashMap<String, MethodRegistration>();
	  _properties = new ConcurrentHashMap<String, PropertyRegistration>();
	}
	
	public Type getActualType() {
	  return _actualType;
	}
	
	public void setActualType(Type value) {
	  _actualType = value;
	}
	
	public String getFullTypeName() {
	  return _fullTypeName;
	}
	
	public void setFullTypeName(String fullTypeName) {
	  _fullTypeName = fullTypeName;
	}

	public void setIndex(int index) {
	  _index = index;
	}
	
	public int getIndex() {
	  return _index;
	}
	
	private ConcurrentHashMap<String, MethodRegistration> _methods;
	public ConcurrentHashMap<String, MethodRegistration> getMethods() {
	  return _methods;
	}
	
	public void setMethods(ConcurrentHashMap<String, MethodRegistration> methods) {
	  _methods = methods;
	}
	
	private ConcurrentHashMap<String, PropertyRegistration> _properties;
	public ConcurrentHashMap<String, PropertyRegistration> getProperties() {
	  return _properties;
	}
	
	public void setProperties(ConcurrentHashMap<String, PropertyRegistration> properties) {
	  _properties = properties;
	}
	
	public Boolean isRestrictedMethod(String methodName)
	{
		// These names are kept out of registration; toString is not among them.
		String[] list =
			{"notify", "notifyAll", "hashCode", "equals", "wait", "getClass"};
		
		for (int i = 0; i < list.length; i++) {
			if (methodName.equals(list[i]))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public Boolean isRestrictedMethodParameter(Type[] parameters)
	{
		for (int i = 0; i < parameters.length; i++) {
			String paramName = ReflectHelper.getSimpleParamName(parameters[i], i);
			// Interface types keep their "interface " prefix through getSimpleParamName, which is
			// how this check finds them.
			if (paramName.indexOf("interface") >= 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void register(Method method) {
	  String methodName = method.getName();
	  
	  if (isRestrictedMethod(methodName))
	  {
		  return;
	  }
	  
	  Type[] parameters = method.getGenericParameterTypes();
	  if (isRestrictedMethodParameter(parameters))
	  {
		  return;
	  }
	  
	  // Overloads share one entry: the return type comes from the first overload seen, and later
	  // overloads' parameters are registered into the same entry by position.
	  MethodRegistration registration = _methods.get(methodName);
	  if (registration == null) {
	    registration = new MethodRegistration();
	    registration.setName(methodName);
	    registration.setReturnType(method.getGenericReturnType());
	    _methods.put(methodName, registration);
	  }
	  
	  String paramName;
	  for (int pi = 0; pi < parameters.length; pi++) {
	    paramName = ReflectHelper.getSimpleParamName(parameters[pi], pi);
	    
	    registration.register(paramName, parameters[pi], pi);
	  }
	}
	
	public void register(Field field) {

		String fieldName = field.getName();

		// The first field seen with a name wins, and later fields with the same name are ignored.
		PropertyRegistration registration = _properties.get(fieldName);
		if (registration == null) {
			registration = new PropertyRegistration();
			registration.setName(fieldName);
			registration.register(field.getGenericType());
			_properties.put(fieldName, registration);
		}

	}

}
