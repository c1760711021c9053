/*
 * Base type for an ad source that round-trips through JSON. readJson fills the type, the optional
 * template id and the optional order from an object, and fillJson writes them back. Subclasses
 * extend both methods to add their own keys. toJsonObject and toString are built on fillJson, and
 * orderComparator sorts sources by their order value.
 */
package com.pelmevex.android.service.ad;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdSource implements Serializable {

    private String sourceType;
    /**
     * Null when the JSON had no source_order; getSourceOrder then reports 0.
     */
    private Long sourceOrder;
    private Long templateId;

    public AdSource(){}
    public AdSource(String sourceType){
        this.sourceType = sourceType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getSourceType(){
        return sourceType;
    }

    public long getSourceOrder(){
        return sourceOrder == null ? 0 : sourceOrder;
    }

    public void fillJson(JSONObject jo) throws JSONException {
        jo.put("source_type", sourceType);

        if(templateId != null)
            jo.put("template_id", templateId);
        if(sourceOrder != null)
            jo.put("source_order", sourceOrder);
    }

    public void readJson(JSONObject jo) throws JSONException
    {
        // source_type is required, and it overwrites the value a subclass constructor set.
        sourceType = jo.getString("source_type");

        if(jo.has("template_id"))
            templateId = jo.getLong("template_id");
        if(jo.has("source_order")){
            sourceOrder = jo.getLong("source_order");
        }
    }

    public JSONObject toJsonObject() throws JSONException
    {
		JSONObject j = new JSONObject();
        fillJson(j);
        return j;
    }

    @Override
    public String toString()
    {
        String out = "<invalid json>";
        try {
            out = toJsonObject().toString();
        }
        catch(JSONException e) {}
        return out;
    }

    /**
     * Sorts the higher order first: orders 1, 5 and 3 come out as 5, 3, 1, and a source with no
     * order sorts as 0.
     */
    public static Comparator<AdSource> orderComparator = new Comparator() {
        public int compare(Object a1, Object a2) {
            return compareByOrder((AdSource) a1, (AdSource) a2);
        }

        public int compareByOrder(AdSource a1, AdSource a2) {
            long a1Order = a1.getSourceOrder();
            long a2Order = a2.getSourceOrder();
            return (int) a2Order - (int) a1Order;
        }

    };
}
