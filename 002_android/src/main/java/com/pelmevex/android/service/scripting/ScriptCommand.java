/*
 * Parses one JSON command string from the page into a kind, a target namespace and type, an
 * instance id, a member name, a request index and named arguments. read fills an existing object
 * in place, and keys missing from the JSON keep the constructor defaults. ScriptManager builds a
 * command, calls read, then hands it to processCommand.
 */
package com.pelmevex.android.service.scripting;

import com.pelmevex.android.service.impl.Loggy;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScriptCommand {

    private ScriptCommandKind _kind;
    private String _namespace;
    private String _type;
    private int _index;
    private String _id;
    private String _name;
    /**
     * Keys are parameter names such as "intParam0". Values are whatever JSONObject.get returns, so
     * numbers may arrive as Integer, Long or Double.
     */
    private HashMap<String, Object> _arguments;

    public ScriptCommand() {
        // These defaults let partial JSON still produce a command; a missing kind means Create.
        _kind = ScriptCommandKind.Create;
        _namespace = "";
        _type = "";
        _index = 0;
        _id = "";
        _name = "";

        _arguments = new HashMap<String, Object>();
    }
    public void read(String value) {

        try {
            JSONObject o = new JSONObject(value);

            if (o.has("kind")) {
                // valueOf throws on an unknown kind name. The catch below then leaves every later
                // field at its default.
                _kind = ScriptCommandKind.valueOf(o.getString("kind"));
            }
            if (o.has("namespace")) {
                _namespace = o.getString("namespace");
            }
            if (o.has("type")) {
                _type = o.getString("type");
            }
            if (o.has("index")) {
                _index = o.getInt("index");
            }
            if (o.has("id")) {
                _id = o.getString("id");
            }

            if (o.has("name")) {
                _name = o.getString("name");
            }

            // getJSONArray throws when "arguments" is absent. Fields read above keep their parsed
            // values, and the exception is only logged.
            JSONArray argsJSON = o.getJSONArray("arguments");
            for (int i = 0; i < argsJSON.length(); i++) {
                JSONObject argJSON = argsJSON.getJSONObject(i);
                // Entries without a name are skipped, and a repeated name keeps its last value.
                if (argJSON.has("name")) {
                    String name = argJSON.getString("name");

                    Object val = argJSON.get("value");

                    _arguments.put(name, val);
                }
            }
        } catch (Exception e) {
            // Errors never reach the caller, which may receive a partly filled command.
            Loggy.log("Scripting", e.toString());
        }
    }

	public ScriptCommandKind getKind() {
	  return _kind;
	}
	
	public void setKind(ScriptCommandKind kind) {
	  _kind = kind;
	}
	
	public String getNamespace() {
	  return _namespace;
	}
	
	public void setNamespace(String value) {
	  _namespace = value;
	}
	
	public String getType() {
	  return _type;
	}
	
	public void setType(String value) {
	  _type = value;
	}
	
	public int getIndex() {
	  return _index;
	}
	
	public void setIndex(int value) {
	  _index = value;
	}
	
	public String getId() {
	  return _id;
	}
	
	public void setId(String value) {
	  _id = value;
	}
	
	public String getName() {
	  return _name;
	}
	
	public void setName(String value) {
	  _name = value;
	}
	
	/**
	 * Returns the live map that processCommand iterates.
	 */
	public HashMap<String, Object> getArguments() {
		return _arguments;
	}
	
	public void setArguments(HashMap<String, Object> value) {
	  _arguments = value;
	}
}
