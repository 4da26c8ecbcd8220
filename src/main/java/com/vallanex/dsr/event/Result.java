/*
 * Carries a server reply's numeric code and data text; only code 200 counts as success, and
 * NetHelper uses -1 for a failed request.
 */
package com.vallanex.dsr.event;

public class Result {
    private final int code;
    private final String data;

    public Result(int code, String data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
