/*
 * Holds the name shared by registration entries; TypeRegistration extends it and sets _name
 * directly.
 */
package com.pelmevex.android.service.scripting;

public class Registration {
	
	public Registration() {
		
	}
	
	protected String _name;
	public String getName() {
	  return _name;
	}
	
	public void setName(String value) {
	  _name = value;
	}

}
