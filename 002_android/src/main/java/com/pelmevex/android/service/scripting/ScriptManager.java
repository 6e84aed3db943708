/*
 * Connects JavaScript in a WebView to Java objects through reflection. Types are registered per
 * namespace in a TypeRegistry that Builder turns into emitted script. setView exposes
 * ScriptWebInterface as "mbx_internal". Its raiseCommand parses a JSON command and returns
 * processCommand's JSON reply directly, while execCommand runs the same processing and then calls
 * pelmevexTypesRan* functions in the page on the main thread. Objects created by Create stay in
 * the InstanceRepository under the id sent to the page until a Destroy command removes them.
 * execJS and execCommand reach the page only after setView has stored a view.
 */
package com.pelmevex.android.service.scripting;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.service.impl.Loggy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScriptManager {
	
   /**
    * Singleton part
    */
	private static ScriptManager _instance;
    /**
     * Synchronized so that concurrent first calls still create a single manager.
     */
    public static synchronized ScriptManager getInstance() {
        if (_instance == null) {
            _instance = new ScriptManager();
        }
        return _instance;
   }


    /**
     * Bound to the main looper because WebView calls such as loadUrl must run on the UI thread,
     * and the JavaScript bridge calls in from another thread.
     */
    private static final Handler _handler = new Handler(Looper.getMainLooper());

    private InstanceRepository _instances;
    private TypeRegistry _types;
    private Builder _builder;
	private WebView _view;
	
	private ScriptManager() {
		_instances = new InstanceRepository();
		_types = new TypeRegistry();
		_builder = new Builder(_types);
	}
	
	/**
	 * The first call for a name creates its namespace entry, and later calls add types to that
	 * same entry.
	 */
	public void register(String name, Type type) {
		NamespaceRegistration registration = _types.getNamespaces().get(name);
		if (registration == null) {
		  registration = new NamespaceRegistration();
		  registration.setName(name);
		  _types.getNamespaces().put(name, registration);
		}
		registration.Register(type);
	}
	
	public String emit(Boolean withTags) {
	  return _builder.emit(withTags);
	}
	
	public void setView(WebView view) {
		// A null view is ignored and any earlier view stays in place.
		if (view == null)
			return;
		
	  _view = view;
	  
	  WebSettings settings = _view.getSettings();
	  settings.setJavaScriptEnabled(true);
	  settings.setAllowFileAccess(true);
	  settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	  settings.setAppCacheEnabled(false);
	  
	  // The page reaches the bridge as window.mbx_internal, and only annotated methods are
	  // callable from it.
	  _view.addJavascriptInterface(new ScriptWebInterface(this), "mbx_internal");
	}
	
	/**
	 * Every reply is hand-built JSON carrying the command's index so the page can match it to its
	 * request. is_valid is false when the step failed.
	 */
	private String processCommand(ScriptCommand command) {
	  Object result = null;
	  String retVal = "";
	  switch (command.getKind()) {
	    case Create:
	      // find returns null for an unknown namespace, so getFullTypeName then throws inside the
	      // try and the reply is invalid. Create also needs a public no-argument constructor.
	      TypeRegistration type = _types.find(command.getNamespace(), command.getType());
	      try {
	          Class cls = ReflectHelper.fromClassName(type.getFullTypeName());
	          Constructor constructor = cls.getConstructor();
	          Object instance = constructor.newInstance();
	          // The id is stored on the command so that execCommand can pass it to the page
	          // callback.
	          String id = _instances.add(instance);
	          
	          command.setId(id);     
	          retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + id + "\", \"is_valid\" : true }";
	        } catch (Exception e) {
	        	retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + "" + "\", \"is_valid\" : false }";
	        	Loggy.log("Scripting", "Unable to create the type." + e.toString());
	        }
	      break;
	    case GetProperty:
	      TypeRegistration typeGetProp = _types.find(command.getNamespace(), command.getType());
	      Object oGetProp = _instances.find(command.getId());
	      try {
	          Class cls = ReflectHelper.fromClassName(typeGetProp.getFullTypeName());
	          // Only public fields are reachable. The value goes out as a quoted string, so 5
	          // becomes "5" and a null field becomes "null".
	          Field field = cls.getField(command.getName());
	          result = field.get(oGetProp);
	          retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : " + JSONObject.quote(String.valueOf(result)) + ", \"is_valid\" : true }";
	        } catch (Exception e) {
	        	retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + ""  + "\", \"is_valid\" : false }";
	        	Loggy.log("Scripting", "Unable to get property." + e.toString());
	        }
	      break;
	    case SetProperty:
	    	_types.find(command.getNamespace(), command.getType());
	      Object oSetProp = _instances.find(command.getId());
	      
	      // The parameter classes are collected but not used. field.set takes only the first
	      // argument in HashMap iteration order, and with no arguments the field is left unchanged
	      // while the reply still reports success.
	      ArrayList<Class> parameters = new ArrayList<Class>();
	      ArrayList<Object> arguments = new ArrayList<Object>();
	      if (command.getArguments().size() > 0) {
	        for (Map.Entry<String, Object> entry : command.getArguments().entrySet()) {
	          String key = entry.getKey();
	          Object value = entry.getValue();	             
	              	          
	          parameters.add(ReflectHelper.fromSimpleParamName(key));
	          arguments.add(value);
	        }
	      }
	      try {
	    	  Field field = oSetProp.getClass().getField(command.getName());
	    	  if (arguments.size() > 0)
	    	  {
	    		  field.set(oSetProp, arguments.get(0));
	    	  }
	          retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"false\", \"is_valid\" : true }";
	        } catch (Exception e) {
	        	retVal = "{ \"index\" : \"" + command.getIndex() + "\", \"id\" : \"" + command.getId() + "\", " + "\"result\" : false, \"is_valid\" : false }";
	        	Loggy.log("Scripting", "Unable to set property." + e.toString());
	        }
	      break;
	    case Method:
	      _types.find(command.getNamespace(), command.getType());
	      Object oMethod = _instances.find(command.getId());
	      ArrayList<Class> methodParams = new ArrayList<Class>();
	      ArrayList<Object> methodArgs = new ArrayList<Object>();
	      if (command.getArguments().size() > 0) {
	    	// Sorting by numeric suffix makes the class and value arrays follow declared parameter
	    	// order. For example, {intParam1: 3, stringParam0: "a"} becomes (String, int).
	    	Map<String, Object> args = sortArguments(command.getArguments());
	        for (Map.Entry<String, Object> entry : args.entrySet()) {
	          String key = entry.getKey();
	          Object value = entry.getValue();
	          methodParams.add(ReflectHelper.fromSimpleParamName(key));
              // numbers arrive from JSON as doubles; a float parameter keeps the fraction, others
              // get the nearest int
              if (value instanceof Double)
              {            
                  double tempD = (Double)entry.getValue();
                  // For example, 2.6 becomes 2.6f for a floatParam and the Integer 3 otherwise.
                  value = key.startsWith("floatParam") ? (Object) (float) tempD : (Object) (int) Math.round(tempD);
              }
	          methodArgs.add(value);
	        }
	      }
	      try {
	    	
	    	  // getMethod needs an exact match on parameter classes, using the primitive classes
	    	  // from fromSimpleParamName. invoke then unboxes the Integer and Float values; if no
	    	  // method matches, the exception gives an invalid reply.
	    	  Method method = oMethod.getClass().getMethod(command.getName(), methodParams.toArray(new Class[methodParams.size()]));
		      // A void method leaves result null, so it gets the same "false" reply as a method
		      // that returns null.
		      if (method.getReturnType().equals(void.class)) {
	    		  	method.invoke(oMethod, methodArgs.toArray(new Object[methodArgs.size()]));
		      } else {
		    	  result = method.invoke(oMethod, methodArgs.toArray(new Object[methodArgs.size()]));
		      }
		      
		      if (result == null )
		      {
		    	  retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"false\", \"is_valid\" : true }";
		      }
		      else
		      { 
			      String value = "";
			      if (result instanceof Map) {
			    	  // A Map result is sent as a JSON object, so a map of a to 1 becomes {"a":1}.
			    	  JSONObject resultJson = new JSONObject((Map)result);
			    	  value = resultJson.toString();
			    	  Loggy.script("result=" + value + "=" + result);
			      } else {
				  // numbers and booleans are JSON as they are; other results are sent as strings
				  value = result instanceof Number || result instanceof Boolean ? result.toString() : JSONObject.quote(result.toString());
				  Loggy.script("result=" + value);
			      }
			      // value is inserted unquoted because it is already valid JSON.
			      retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" :" + value + ", \"is_valid\" : true }";
		          Loggy.script("retVal=" + retVal);
		      }
		  } catch (Exception e) {
	        	retVal = "{ \"index\" : \"" + command.getIndex() + "\", \"id\" : \"" + command.getId() + "\", " + "\"result\" : false, \"is_valid\" : false }";
	        	Loggy.log("Scripting", "Unable to run method " + command.getName() + " with exception : " + e.toString());
	        }
	      break;
	    case Destroy:
	      // The reply is always marked valid, whatever removing the id finds.
	      _instances.remove(command.getId());     
	      retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"is_valid\" : true }";
	      break;
	  }
	  
	  return retVal;
	}
	
	/**
	 * Holds the manager so that calls from the page can reach the private processCommand.
	 */
	private class ScriptWebInterface {
	    private ScriptManager _manager;

	    public ScriptWebInterface(ScriptManager manager) {
	        _manager = manager;
	    }

	    @JavascriptInterface
	    public String raiseCommand(String cmd) {
	      ScriptCommand command = new ScriptCommand();
	      Loggy.script("javaScriptInterface=" + cmd);
	      command.read(cmd);
	      return _manager.processCommand(command);
	    }
  }
	
	private void execScript(final WebView view, final String source) {
	    // Posted to the main looper so that callers on any thread can use it. A javascript: URL
	    // runs the source in the page currently loaded.
	    _handler.post(new Runnable() {
	      @Override
	      public void run() {
	        try {
	          view.loadUrl("javascript:" + source);
	        }
	        catch (Exception e) {
	        	Loggy.log("Scripting", e.toString());
	        }
	      }
	    });
  }
	
	public void execJS(String source) {
	      // Without a view, the script is dropped.
	      if (_view != null) {
	    	  Loggy.script("execJS=" + source);
	          execScript(_view, source);
		      }
  }

	// escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
	  // String.valueOf turns a null id into "null". Backslashes are escaped first so the escapes
	  // added afterwards are not doubled. For example, it's becomes it\'s.
	  String text = String.valueOf(value);
	  return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Returns nothing and sends the outcome to the page instead. Create passes the index and new
	 * id, for example pelmevexTypesRanCreate(3, 'abc'), while GetProperty and Method pass the
	 * whole JSON reply as an escaped string argument.
	 */
	public void execCommand(String cmd) {
	      ScriptCommand command = new ScriptCommand();
	      command.read(cmd);
	      String result = processCommand(command);
	      Loggy.script("execCommand=" + result);
	      switch (command.getKind()) {
	        case Create: 
	          Loggy.script("execjs=pelmevexTypesRanCreate("+command.getIndex()+", '"+escapeJs(command.getId())+"')");
	          execJS("pelmevexTypesRanCreate("+command.getIndex()+", '"+escapeJs(command.getId())+"')");
	          break;
	        case GetProperty:
	          Loggy.script("execjs=pelmevexTypesRanGetProperty('"+escapeJs(command.getId())+"', '"+escapeJs(result.toString())+"')");
	          execJS("pelmevexTypesRanGetProperty('"+escapeJs(command.getId())+"', '"+escapeJs(result.toString())+"')");
	          break;
	        case SetProperty:
	          Loggy.script("execjs=pelmevexTypesRanSetProperty('"+escapeJs(command.getId())+"')");
	          execJS("pelmevexTypesRanSetProperty('"+escapeJs(command.getId())+"')");
	          break;
	        case Method:
	        	Loggy.script("execjs=pelmevexTypesRanMethod('"+escapeJs(command.getId())+"', '"+escapeJs(result.toString())+"')"); 
	          execJS("pelmevexTypesRanMethod('"+escapeJs(command.getId())+"', '"+escapeJs(result.toString())+"')");
	          break;
	        case Destroy:
	          Loggy.script("execjs=pelmevexTypesRanDestroy('"+escapeJs(command.getId())+"')");
	          execJS("pelmevexTypesRanDestroy('"+escapeJs(command.getId())+"')");
	          break;
	      }
		}
	
    /**
     * Collections.sort is stable, so names that all give index 0 keep their HashMap order. The
     * LinkedHashMap keeps the sorted order for iteration.
     */
    public Map<String, Object> sortArguments(HashMap<String, Object> args) {

    	List<Map.Entry<String, Object>> list =
    	        new LinkedList<Map.Entry<String, Object>>( args.entrySet() );


    	Collections.sort( list, new ArgumentOrderComparator() );

    	Map<String, Object> result = new LinkedHashMap<String, Object>();
    	for (Map.Entry<String, Object> entry : list)
    	{
    	    result.put(entry.getKey(), entry.getValue());
    	}
    	return result;
    }
    
    /**
     * Orders entries by the position taken from their parameter names, so "stringParam0" comes
     * before "intParam2".
     */
    public class ArgumentOrderComparator implements Comparator<Map.Entry<String, Object>>{

		@Override
		public int compare(Map.Entry<String, Object> lhs, Map.Entry<String, Object> rhs) {
			int lhsIndex = ReflectHelper.getIndexFromParamName(lhs.getKey());
			int rhsIndex = ReflectHelper.getIndexFromParamName(rhs.getKey());
			if (lhsIndex < rhsIndex)
			{
				return -1;
			}
			else if (lhsIndex > rhsIndex)
			{
				return 1;
			}
			else if (lhsIndex == rhsIndex)
			{
				return 0;
			}

			return 0;
		}


    }
}
