/*
 * Declares one callback that receives the owning service.
 */
package com.talvenex.auto.brightness.graph;

import com.talvenex.auto.brightness.Auto_Brightness_Service;

public interface ServiceListener {
	void attach(Auto_Brightness_Service owner);
}
