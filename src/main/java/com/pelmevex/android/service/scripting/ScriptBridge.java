/*
 * Single bridge that lets page JavaScript in a WebView create Java objects and then read fields,
 * write fields and call methods on them through reflection. A script calls
 * mbx_internal.raiseCommand with a JSON command and gets a JSON reply back synchronously. Java
 * callers can use dispatchCommand instead, which runs the same handling and then reports the reply
 * by calling a global JavaScript callback. Created objects live in the ObjectStore under string
 * ids, and later commands refer to them by those ids. Scripts are only run once attachWebView has
 * supplied a WebView.
 */
package com.pelmevex.android.service.scripting;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

import com.pelmevex.android.service.ads.DebugLog;

public class ScriptBridge {

    private static ScriptBridge instance;
    /**
     * Holds every object made by a Create command, keyed by the id returned to the script.
     * GetProperty, SetProperty, Method and Destroy all look up their target here.
     */
    private ObjectStore objectStore = new ObjectStore();
    private TypeRegistry typeRegistry = new TypeRegistry();
    /**
     * Shares the bridge's own registry, so types registered through registerType are visible to
     * the encoder.
     */
    private ValueEncoder valueEncoder = new ValueEncoder(typeRegistry);
    private WebView webView;
    /**
     * Bound to the main looper because WebView calls such as loadUrl must happen on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that concurrent first calls cannot create two bridges with separate object
     * stores.
     */
    public static synchronized ScriptBridge getInstance() {
        if (instance == null) {
            instance = new ScriptBridge();
        }
        return instance;
    }

    private ScriptBridge() {
    }

    /**
     * Creates the binding on first use and replaces its value type on later calls with the same
     * name. TypeRegistry.findTypeInfo looks bindings up by namespace, so the name given here is
     * the key that a command's namespace must match.
     */
    public void registerType(String typeName, Type valueType) {
        TypeBinding binding = typeRegistry.getTypes().get(typeName);
        if (binding == null) {
            binding = new TypeBinding();
            binding.setName(typeName);
            typeRegistry.getTypes().put(typeName, binding);
        }
        binding.setValueType(valueType);
    }

    public String encodeBoolean(Boolean val) {
        return this.valueEncoder.encode(val);
    }

    private class JsInterface {
        private ScriptBridge owner;

        public JsInterface(ScriptBridge owner) {
            this.owner = owner;
        }

        /**
         * WebView invokes this on its own background thread rather than the UI thread, so
         * handleCommand runs off the main thread on this path.
         */
        @JavascriptInterface
        public String raiseCommand(String json) {
            ScriptCommand command = new ScriptCommand();
            DebugLog.scriptInfo("javaScriptInterface=" + json);
            command.parse(json);
            return owner.handleCommand(command);
        }
    }

    /**
     * A null argument is ignored and any previously attached WebView stays in use. The interface
     * object appears to page scripts as window.mbx_internal.
     */
    public void attachWebView(WebView wv) {
        if (wv != null) {
            webView = wv;
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            webView.addJavascriptInterface(new JsInterface(this), "mbx_internal");
        }
    }

    /**
     * Every branch returns a JSON object string carrying the command's index and is_valid.
     * Failures are caught and logged rather than thrown.
     */
    private String handleCommand(ScriptCommand command) {

        String result = "";
        switch (command.getKind()) {
            case Create: {
                // A namespace or type that is not registered yields null. The null dereference
                // below is then caught and reported as is_valid false.
                ReflectedType typeInfo = typeRegistry.findTypeInfo(
                        command.getNamespace(), command.getType());
                try {
                    Object instance = null;
                    Class<?> clazz = TypeUtil.loadClass(typeInfo.getTypeName());
                    // Only a public no-argument constructor is used.
                    instance = clazz.getConstructor().newInstance();
                    // The new id is stored on the command so that dispatchCommand can pass it to
                    // the Create callback. For index 3 and id abc the reply is { "index" : 3, "id"
                    // : "abc", "is_valid" : true }.
                    String id = objectStore.add(instance);
                    command.setId(id);
                    result = "{ \"index\" : " + command.getIndex() + ", \"id\" : \""
                            + id + "\", \"is_valid\" : true }";
                } catch (Exception e) {
                    result = "{ \"index\" : " + command.getIndex() +
                            ", \"id\" : \"\", \"is_valid\" : false }";
                    DebugLog.info("Scripting", "Unable to create the type." + e.toString());
                }
                break;
            }

            case GetProperty: {
                ReflectedType typeInfo = typeRegistry.findTypeInfo(
                        command.getNamespace(), command.getType());
                Object instance = objectStore.get(command.getId());
                try {
                    Class<?> clazz = TypeUtil.loadClass(typeInfo.getTypeName());
                    // getField finds public fields only, including inherited ones.
                    Field field = clazz.getField(command.getName());
                    Object properResult = field.get(instance);
                    // The value is always sent as a quoted string: an int 5 becomes "5" and null
                    // becomes "null".
                    result = "{ \"index\" : " + command.getIndex()
                            + ", \"id\" : \"" + command.getId() + "\", \"result\" : "
                            + JSONObject.quote(String.valueOf(properResult)) + ", \"is_valid\" : true }";
                } catch (Exception e) {
                    result = "{ \"index\" : " + command.getIndex() +
                            ", \"id\" : \"\", \"is_valid\" : false }";
                    DebugLog.info("Scripting", "Unable to get property." + e.toString());
                }
                break;
            }

            case SetProperty: {

                ReflectedType typeInfo = typeRegistry.findTypeInfo(
                        command.getNamespace(), command.getType());
                // The field below is resolved on the stored object's runtime class, not on the
                // registered type.
                Object instance = objectStore.get(command.getId());
                ArrayList<Class<?>> paramTypes = new ArrayList<Class<?>>();
                ArrayList<Object> parameters = new ArrayList<Object>();
                if (command.getArguments().size() > 0) {
                    for (Entry<String, Object> entry : command.getArguments()
                            .entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        paramTypes.add(TypeUtil.classForArgument(key));
                        parameters.add(value);
                    }
                }

                try {
                    Field field = instance.getClass()
                            .getField(command.getName());
                    // Only one value is assigned, the first in the HashMap's iteration order. With
                    // no arguments the field is left unchanged, yet the reply still reports
                    // success.
                    if (parameters.size() > 0) {
                        Object properValue = parameters.get(0);
                        field.set(instance, properValue);
                    }
                    result = "{ \"index\" : " + command.getIndex()
                            + ", \"id\" : \"" + command.getId()
                            + "\", \"result\" : \"" + "false"
                            + "\", \"is_valid\" : true }";

                } catch (Exception e) {
                    result = "{ \"index\" : \"" + command.getIndex()
                            + "\", \"id\" : \"" + command.getId()
                            + "\", \"result\" : " + false
                            + ", \"is_valid\" : false }";
                    DebugLog.info("Scripting", "Unable to set property." + e.toString());
                }
                break;
            }

            case Method: {
                ReflectedType typeInfo = typeRegistry.findTypeInfo(
                        command.getNamespace(), command.getType());
                // A missing id leads to a failure inside the try when getMethod is called, and
                // that is caught below.
                Object instance = objectStore.get(command.getId());
                ArrayList<Class<?>> paramTypes = new ArrayList<Class<?>>();
                ArrayList<Object> parameters = new ArrayList<Object>();
                if (command.getArguments().size() > 0) {
                    // Arguments must be in parameter order for getMethod and invoke. The
                    // argument's key supplies both its position, through the sort, and its
                    // parameter class.
                    for (Entry<String, Object> entry : sortArguments(command.getArguments()).entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        Class<?> paramType = TypeUtil.classForArgument(key);
                        paramTypes.add(paramType);
                        // JavaScript numbers with a fraction arrive as doubles; round them to int unless the parameter is a double
                        if ((value instanceof Double) && paramType != double.class && paramType != Double.class) {
                            // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2,
                            // boxed as an Integer.
                            value = ((int) Math.round(((Double) entry.getValue()).doubleValue()));
                        }
                        parameters.add(value);
                    }
                }
                try {
                    // getMethod needs public methods whose parameter classes match exactly. A
                    // boxed class and a primitive class do not match each other.
                    Method method = instance.getClass().getMethod(command.getName(), paramTypes.toArray(new Class<?>[paramTypes.size()]));
                    Object retVal = null;
                    if (method.getReturnType().equals(Void.TYPE)) {
                        method.invoke(instance, parameters.toArray(new Object[parameters.size()]));
                    } else {
                        retVal = method.invoke(instance, parameters.toArray(new Object[parameters.size()]));
                    }
                    // A void method and a method that returns null both produce the string "false"
                    // as the result.
                    if (retVal == null) {
                        result = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"false\", \"is_valid\" : true }";
                    } else {
                        String resultString;
                        if (retVal instanceof Map<?, ?>) {
                            resultString = new JSONObject((Map<?, ?>) retVal).toString();
                            DebugLog.scriptInfo("result=" + resultString + "=" + retVal);
                        } else {
                            // Numbers and booleans are embedded raw and everything else is quoted
                            // as a string. A return of 42 gives "result" :42, and "hi" gives
                            // "result" :"hi".
                            resultString = retVal instanceof Number || retVal instanceof Boolean ? retVal.toString() : JSONObject.quote(retVal.toString());
                            DebugLog.scriptInfo("result=" + resultString);
                        }
                        result = "{ \"index\" : " + command.getIndex()
                                + ", \"id\" : \"" + command.getId()
                                + "\", \"result\" :" + resultString
                                + ", \"is_valid\" : true }";
                        DebugLog.scriptInfo("retVal=" + result);                   }
                } catch (Exception e) {
                    result = "{ \"index\" : \"" + command.getIndex()
                            + "\", \"id\" : \"" + command.getId()
                            + "\", \"result\" : " + false
                            + ", \"is_valid\" : false }";
                    DebugLog.info("Scripting", "Unable to run method " + command.getName() + " with exception : " + e.toString());
                }
                break;
            }

            case Destroy: {
                // The reply reports success without checking whether the id was actually stored.
                objectStore.remove(command.getId());
                result = "{ \"index\" : " + command.getIndex()
                        + ", \"id\" : \"" + command.getId()
                        + "\", \"is_valid\" : true }";
                break;
            }
        }

        return result;
    }

    /**
     * Posting moves the call onto the UI thread whatever thread called in. A javascript: URL runs
     * the script in the currently loaded page.
     */
    private void evaluateJs(final WebView wv, final String script) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    wv.loadUrl("javascript:" + script);
                } catch (Exception e) {
                    DebugLog.info("Scripting", e.toString());
                }
            }
        });
    }

    /**
     * Does nothing until attachWebView has run.
     */
    public void executeJs(String javascript) {
        if (webView != null) {
            DebugLog.scriptInfo("execJS=" + javascript);
            evaluateJs(webView, javascript);
        }
    }

    /**
     * Runs the command on the caller's thread and then schedules a page callback named after the
     * command kind. The JSON reply from handleCommand is passed only to the GetProperty and Method
     * callbacks.
     */
    public void dispatchCommand(String json) {
        ScriptCommand command = new ScriptCommand();
        command.parse(json);
        String result = handleCommand(command);
        DebugLog.scriptInfo("execCommand=" + result);

        switch (command.getKind()) {
            case Create: {
                DebugLog.scriptInfo("execjs=pelmevexTypesRanCreate(" + command.getIndex()
                        + ", '" + command.getId() + "')");
                // On success the id is the one handleCommand just stored. On failure it is
                // whatever id the parsed JSON carried, or an empty string.
                this.executeJs("pelmevexTypesRanCreate(" + command.getIndex()
                        + ", '" + command.getId() + "')");
            }
            break;
            case GetProperty: {
                DebugLog.scriptInfo("execjs=pelmevexTypesRanGetProperty('" + command.getId()
                        + "', '" + result.toString() + "')");
                this.executeJs("pelmevexTypesRanGetProperty('" + command.getId()
                        + "', '" + result.replace("\\", "\\\\").replace("'", "\\'") + "')");
                break;
            }
            case SetProperty: {
                DebugLog.scriptInfo("execjs=pelmevexTypesRanSetProperty('" + command.getId() + "')");
                this.executeJs("pelmevexTypesRanSetProperty('" + command.getId() + "')");
                break;
            }
            case Method: {
                DebugLog.scriptInfo("execjs=pelmevexTypesRanMethod('" + command.getId()
                        + "', '" + result.toString() + "')");
                this.executeJs("pelmevexTypesRanMethod('" + command.getId() + "', '"
                        + result.replace("\\", "\\\\").replace("'", "\\'") + "')");
                break;
            }
            case Destroy: {
                DebugLog.scriptInfo("execjs=pelmevexTypesRanDestroy('" + command.getId() + "')");
                this.executeJs("pelmevexTypesRanDestroy('" + command.getId() + "')");
                break;
            }
        }
    }

    /**
     * The raw Comparator casts both arguments to string-keyed map entries.
     */
    public class EntryComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((Map.Entry<String, Object>) o1, (Map.Entry<String, Object>) o2);
        }

        public int compareEntries(Map.Entry<String, Object> arg0,
                                  Map.Entry<String, Object> arg1) {
            // Entries are ordered ascending by the position that TypeUtil.argumentOrder reads from
            // each key. Ties compare as equal, so Collections.sort, which is stable, keeps their
            // original HashMap order.
            int entry0Order = TypeUtil.argumentOrder(arg0.getKey());
            int entry1Order = TypeUtil.argumentOrder(arg1.getKey());
            if (entry0Order < entry1Order) {
                return -1;
            } else if (entry0Order > entry1Order) {
                return 1;
            } else if (entry0Order == entry1Order){
                return 0;
            }
            return 0;
        }
    }

    // Orders the arguments by the position encoded in their names
    public Map<String, Object> sortArguments(HashMap<String, Object> argsMap) {
        List<Entry<String, Object>> list = new LinkedList<Entry<String, Object>>(argsMap.entrySet());
        EntryComparator comparator = new EntryComparator();
        Collections.sort(list, comparator);
        // LinkedHashMap keeps the sorted order when the Method branch iterates over the result.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Entry<String, Object> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
