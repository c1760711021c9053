/*
 * Turns a JSON command string into the kind, target and arguments used by ScriptBridge. Keys that
 * are absent keep their defaults: the kind is Create, strings are empty and the index is 0.
 */
package com.pelmevex.android.service.scripting;

import java.util.HashMap;

import com.pelmevex.android.service.ads.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScriptCommand {

    private CommandKind kind = CommandKind.Create;
    private String namespace = "";
    private String type = "";
    private int index = 0;
    private String id = "";
    private String name = "";
    private HashMap<String, Object> arguments = new HashMap<String, Object>();

    /**
     * Any failure is logged and swallowed, leaving fields already read in place. This includes
     * malformed JSON, an unknown kind and a missing "arguments" array. Because arguments are read
     * last, a missing array only leaves the arguments empty.
     */
    public void parse(String json) {
        try {
            JSONObject commandJson = new JSONObject(json);
            if (commandJson.has("kind")) {
                // valueOf is case-sensitive, so the value must match an enum name exactly, such as
                // "Method".
                this.kind = CommandKind.valueOf(commandJson.getString("kind"));
            }
            if (commandJson.has("namespace")) {
                this.namespace = commandJson.getString("namespace");
            }
            if (commandJson.has("type")) {
                this.type = commandJson.getString("type");
            }
            if (commandJson.has("index")) {
                this.index = commandJson.getInt("index");
            }
            if (commandJson.has("id")) {
                this.id = commandJson.getString("id");
            }
            if (commandJson.has("name")) {
                this.name = commandJson.getString("name");
            }
            JSONArray argsJson = commandJson.getJSONArray("arguments");
            for (int i = 0; i < argsJson.length(); i++) {
                JSONObject arg = argsJson.getJSONObject(i);
                // Entries without a name are skipped, and a repeated name overwrites the earlier
                // value. An entry that has a name but no "value" throws, which stops reading the
                // remaining arguments.
                if (arg.has("name")) {
                    String argName = arg.getString("name");
                    Object value = arg.get("value");
                    arguments.put(argName, value);
                }
            }
        } catch (Exception e) {

            DebugLog.info("Scripting", e.toString());
        }
    }

    public CommandKind getKind() {
        return kind;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, Object> getArguments() {
        return arguments;
    }
}
