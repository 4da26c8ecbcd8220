// Stand-in for the QQ SDK's UiError (a sign-in service, not served here).
package com.tencent.tauth;

public class UiError {
}
