/*
 * Error body for JSON-RPC replies. The private constructor leaves these three factories as the
 * only way to build one, each pairing the JSON-RPC code with its standard message.
 */
package com.dorrania.skypos.data;

public class RpcError {

    private final int code;
    private final String message;

    private RpcError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static RpcError invalidRequest() {
        return new RpcError(-32600, "Invalid Request");
    }

    public static RpcError notFoundError() {
        return new RpcError(-32601, "Method not found");
    }

    public static RpcError runtimeError() {
        return new RpcError(-32603, "Internal error");
    }

    public String getMessage() {
        return message;
    }
}
