/*
 * Operations a script command can request; processCommand handles each one.
 */
package com.pelmevex.android.service.scripting;

public enum ScriptCommandKind {
	  Create,
	  GetProperty,
	  SetProperty,
	  Method,
	  Destroy
}
