/*
 * Inherits all behaviour from the library's JSON response handler and adds nothing.
 */
package com.uxcam.http;

import com.loopj.android.http.JsonHttpResponseHandler;

public class JsonResponseHandler extends JsonHttpResponseHandler {
}
