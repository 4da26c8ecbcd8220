/*
 * A mutable EventBus payload: a message string that names the event, plus an optional object such
 * as a WeiXin.
 */
package com.vallanex.dsr.model;

public class MessageEvent {
    private String message;
    private Object obj;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
