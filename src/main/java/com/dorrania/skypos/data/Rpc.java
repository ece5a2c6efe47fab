/*
 * Gson maps each JSON-RPC message onto these fields. params stays a raw JsonElement, so each
 * method can read it either as an object or, through getPrimitiveParams, as a single value.
 */
package com.dorrania.skypos.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A JSON-RPC message: a request or notice when it has a method, else the response to the
 * message of the same id.
 */
public class Rpc {

    private Integer id;
    private String method;
    private JsonElement params;
    private String result;
    private RpcError error;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JsonObject getParams() {
        // Gson's getAsJsonObject throws IllegalStateException when params is not an object; with
        // no params the field is null.
        return params.getAsJsonObject();
    }

    /** The params of a message that carries a single value, such as the line that Print gives. */
    public JsonPrimitive getPrimitiveParams() {
        return params.getAsJsonPrimitive();
    }

    public void setParams(JsonElement params) {
        this.params = params;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public RpcError getError() {
        return error;
    }

    public void setError(RpcError error) {
        this.error = error;
    }
}
