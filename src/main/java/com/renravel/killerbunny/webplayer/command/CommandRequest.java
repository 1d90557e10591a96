/*
 * Splits a "Class.method" command string into its parts and turns an argument string into a map of
 * arguments. The argument text takes one of three paths. If it contains "params": it is
 * URL-decoded, read as a map of string maps, and each value is written back out as JSON text.
 * Else, if it contains "args": it is URL-decoded, read as a map of arrays, and each array is
 * written back out as JSON text. Otherwise it is read undecoded through NaturalDeserializer and
 * its values are kept as parsed. All fields are set in the constructors and then read through the
 * getters.
 */
package com.renravel.killerbunny.webplayer.command;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renravel.killerbunny.utilities.NaturalDeserializer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper for web requests into commands
 */
public class CommandRequest {
    private static final String TAG = "CommandRequest";

    /**
     * Default class constructor that parses command request.
     *
     * @param commandRequest
     * @param commandArgs
     * @see #getArguments()
     * @see #getCommand()
     * @see #getClassName()
     * @see #getMethodName()
     */

    public CommandRequest(String commandRequest, String commandArgs) throws UnsupportedEncodingException, IllegalStateException, JsonParseException {
        Log.d(TAG, "Parsing CommandRequest: " + commandRequest + " with params: " + commandArgs);
        // Null, empty, or the literal text "undefined" all give an empty map, so callers never get
        // a null arguments map from this constructor.
        if ((commandArgs == null) || (commandArgs.equals("")) || (commandArgs.equals("undefined"))) {
            this.arguments = new HashMap<String, Object>(0);
        } else {

            Gson g = new Gson();

            // Both marker tests run on the raw text before any URL decoding. The "params" test
            // comes first, so text holding both markers takes this branch.
            if (commandArgs.contains("\"params\":")) {

                Type jsonType = new TypeToken<HashMap<String, HashMap<String, String>>>(){}.getType();

                // Every value under each top-level key must be an object of strings, or Gson
                // throws JsonParseException. For example, {"params":{"a":"1"}} gives the entry
                // params -> "{\"a\":\"1\"}", a JSON string rather than a map.
                Map<String, Map<String, String>> listItems = g.fromJson(URLDecoder.decode(commandArgs, UTF_8), jsonType);
                Iterator<String> it = listItems.keySet().iterator();

                this.arguments = new HashMap<String, Object>();
                while(it.hasNext()) {
                    String key = it.next();
                    this.arguments.put(key, g.toJson(listItems.get(key)));
                }

            } else if (commandArgs.contains("\"args\":")) {

                Type jsonType = new TypeToken<HashMap<String, Object[]>>(){}.getType();

                // Each top-level value must be a JSON array. For example, {"args":["x","y"]} gives
                // args -> "[\"x\",\"y\"]", the array kept as JSON text.
                Map<String, Object[]> listItems = g.fromJson(URLDecoder.decode(commandArgs, UTF_8), jsonType);
                Iterator<String> it = listItems.keySet().iterator();

                this.arguments = new HashMap<String, Object>();
                while(it.hasNext()) {
                    String key = it.next();
                    this.arguments.put(key, g.toJson(listItems.get(key)));
                }

            } else {

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
                Gson naturalGson = gsonBuilder.create();

                // Unlike the two branches above, this text is not URL-decoded. The unchecked cast
                // assumes the deserializer returns a Map for a top-level JSON object.
                Map<String, Object> listItems = (Map<String, Object>) naturalGson.fromJson(commandArgs, Object.class);
                Iterator<String> it = listItems.keySet().iterator();

                this.arguments = new HashMap<String, Object>();
                while(it.hasNext()) {
                    String key = it.next();
                    this.arguments.put(key, listItems.get(key));
                }
            }
        }

            // Parse command and break out class and method(s)...
            this.command = commandRequest;
            // The split is at the first dot only. "Player.play.now" gives class "Player" and
            // method "play.now". With no dot, both stay null.
            int index = this.command.indexOf('.');
            if (index!=-1) {
                this.className = this.command.substring(0,index);
                this.methodName = this.command.substring(index+1);
            }
    }

    /**
     * Builds a request with no arguments and an empty mutable map. The command is split the same
     * way as in the other constructor.
     */
    public CommandRequest(String commandRequest)
    {
        Log.d(TAG, "Parsing CommandRequest: " + commandRequest);
        this.arguments = new HashMap<String, Object>();

        // Parse command and break out class and method(s)...
        this.command = commandRequest;
        int index = this.command.indexOf('.');
        if (index!=-1) {
            this.className = this.command.substring(0,index);
            this.methodName = this.command.substring(index+1);
        }
    }


    /**
     *  returns the method arguments as a map
     * @return map of method args
     */
    public Map<String, Object> getArguments() {
        // Returns the internal map itself, so changes made by a caller are seen by every later
        // reader of this request.
        return this.arguments;
    }

    /**
     *
     * @return returns full command
     */
    public String getCommand() {
        return this.command;
    }

    /**
     *
     * @return extracted class name
     */
    public String getClassName() {
        return this.className;
    }

    /**
     *
     * @return extracted method name
     */
    public String getMethodName() {
        return this.methodName;
    }

    protected String command;
    protected String className;
    protected String methodName;
    protected Map<String, Object> arguments;
    protected static final String UTF_8 = "UTF-8";
}
