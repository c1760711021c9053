/*
 * Builds a single JavaScript string from the registry's namespaces. Every generated call goes
 * through run, which serializes a command object with JSON.stringify, passes it to
 * mbx_internal.raiseCommand and parses the reply. Constructors keep the reply's id, while methods
 * and getters return its result. Each callback defaults to an empty function only when the page
 * has not already defined it.
 */
package com.pelmevex.android.service.scripting;

/**
 * Writes the script injected into an ad's HTML: for each registered type a JavaScript constructor
 * (namespace.Type) whose methods, fields and destroy() run as commands through
 * mbx_internal.raiseCommand, and the pelmevexTypesRan* callbacks that dispatchCommand calls, which
 * a page may replace.
 */
public class ValueEncoder {
    private final TypeRegistry registry;

    public ValueEncoder(TypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * @param inline true for the bare script, false for a script element to put into HTML
     */
    public String encode(Boolean inline) {
        // The whole script is wrapped in an immediately called function, so ns, T and run stay out
        // of the global scope while every generated constructor still closes over run.
        StringBuilder js = new StringBuilder("(function(){var ns,T;function run(c){"
                + "return JSON.parse(window.mbx_internal.raiseCommand(JSON.stringify(c)));}");
        for (String kind : new String[] {"Create", "GetProperty", "SetProperty", "Method", "Destroy"}) {
            String callback = "window.pelmevexTypesRan" + kind;
            // For example,
            // window.pelmevexTypesRanCreate=window.pelmevexTypesRanCreate||function(){}; a page's
            // own callback is kept.
            js.append(callback).append('=').append(callback).append("||function(){};");
        }
        for (TypeBinding binding : registry.getTypes().values()) {
            String space = "window['" + binding.getName() + "']";
            // An existing namespace object is reused, so bindings with the same name share one
            // object.
            js.append("ns=").append(space).append('=').append(space).append("||{};");
            for (Object o : binding.getReflectedTypes().values()) {
                ReflectedType type = (ReflectedType) o;
                // this.id is evaluated at call time; inside the constructor it is still undefined,
                // and JSON.stringify drops it, so a Create command carries no id.
                String target = "{namespace:'" + binding.getName() + "',type:'" + type.getName()
                        + "',index:" + type.getIndex() + ",id:this.id,";
                js.append("T=ns['").append(type.getName()).append("']=function(){this.id=run(")
                        .append(target).append("kind:'Create',arguments:[]}).id;};");
                js.append("T.prototype.destroy=function(){run(").append(target)
                        .append("kind:'Destroy',arguments:[]});};");
                for (MethodInfo method : type.getMethods().values()) {
                    js.append("T.prototype['").append(method.getName()).append("']=function(){return run(")
                            .append(target).append("kind:'Method',name:'").append(method.getName())
                            .append("',arguments:[");
                    for (int i = 0; i < method.parameters.size(); i++) {
                        // Each entry pairs the i-th stored parameter description with the i-th
                        // JavaScript argument; JavaScript arguments beyond the stored count are
                        // not sent.
                        js.append(i > 0 ? "," : "").append("{name:'").append(method.parameters.get(i))
                                .append("',value:arguments[").append(i).append("]}");
                    }
                    js.append("]}).result;};");
                }
                for (FieldInfo field : type.getFields().values()) {
                    String get = target + "name:'" + field.getName() + "',kind:";
                    // The getter sends GetProperty; the setter sends SetProperty with a single
                    // argument named by describeType at index 0, for example "arg0:int".
                    js.append("Object.defineProperty(T.prototype,'").append(field.getName())
                            .append("',{get:function(){return run(").append(get)
                            .append("'GetProperty',arguments:[]}).result;},set:function(v){run(").append(get)
                            .append("'SetProperty',arguments:[{name:'").append(TypeUtil.describeType(field.valueType, 0))
                            .append("',value:v}]});}});");
                }
            }
        }
        js.append("})();");
        return inline ? js.toString() : "<script>" + js + "</script>";
    }
}
