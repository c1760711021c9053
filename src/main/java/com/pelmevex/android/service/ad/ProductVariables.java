/*
 * Reads one product entry of a manifest zone's Product_Variables list into a map from the product
 * name to its variable map. The JSON constructor prints and swallows parse errors, which can leave
 * the object partly filled. An entry without Product leaves variablesByProduct null.
 */
package com.pelmevex.android.service.ad;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductVariables implements Serializable{

	public HashMap<String, HashMap<String,String>> variablesByProduct;

	public ProductVariables(){
		
	}
	public ProductVariables(JSONObject jProdVariables){
		try {
			readJson(jProdVariables);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void readJson(JSONObject jProdVariables) throws JSONException{
		if (jProdVariables.has("Product")){
			String product = jProdVariables.getString("Product");
			// A new map per read holds only this entry's product; getVariables returns this same
			// map, so the put below fills it.
			variablesByProduct = new HashMap<String, HashMap<String, String>>();
			// Pairs from every object in Vars merge into one map, and a later pair overwrites an
			// earlier one with the same name.
			JSONArray jsonVars = jProdVariables.getJSONArray("Vars");
			HashMap<String, String> productVar = new HashMap<String, String>();
			HashMap<String, HashMap<String, String>> zone = getVariables();
			zone.put(product, productVar);
			for (int i = 0; i < jsonVars.length(); i++){
				JSONObject jsProduct = jsonVars.getJSONObject(i);
				Iterator<String> iterator = jsProduct.keys();
				while (iterator.hasNext()){
					// keys are read in pairs: the first key's value maps to the second key's value;
					// an unpaired last key is skipped
					String key = iterator.next();
					if (!iterator.hasNext())
						break;
					String value = iterator.next();
					productVar.put(jsProduct.getString(key), jsProduct.getString(value));
				}
			}
		}
	}
	public HashMap<String, HashMap<String,String>> getVariables(){
		return variablesByProduct;
	}
	
}
