// Stand-in for the QQ SDK's IUiListener (a sign-in service, not served here): the answers a QQ call gives.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
