package com.elnono.spatial.geo.capabilities;

import java.util.ArrayList;

/**
 * The list starts empty; setLayers keeps the caller's list and getLayers returns it live, not a
 * copy.
 */
public class LayerGroup implements java.io.Serializable {
	
	private ArrayList<Layer> layers = new ArrayList<Layer>();
	

	/**
	 * @param layers the layers to set
	 */
	public void setLayers(ArrayList<Layer> layers) {
		this.layers = layers;
	}

	public ArrayList<Layer> getLayers() {
		return layers;
	}

	// The value is not kept.
	public void setSummary(String string) {
		
	}

	// The value is not kept.
	public void setKeyword(String string) {
		
	}

	// The value is not kept.
	public void setFormat(String string) {
	}
}
