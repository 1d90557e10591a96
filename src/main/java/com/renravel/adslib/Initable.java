/*
 * Contract for objects with an init/close lifecycle and a section name.
 */
package com.renravel.adslib;

public interface Initable {

	void init();
	
	void close();
	
	void setSectionName(String section);

	String getSectionName();
}
