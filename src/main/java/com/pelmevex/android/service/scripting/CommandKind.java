/*
 * Names the five operations a script command can ask the bridge to perform.
 */
package com.pelmevex.android.service.scripting;

public enum CommandKind {
	Create,
	GetProperty,
	SetProperty,
	Method,
	Destroy
}
