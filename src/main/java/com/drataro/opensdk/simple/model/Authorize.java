/*
 * A login request: it carries only DappRequest's fields and the login action name.
 */
package com.drataro.opensdk.simple.model;

public class Authorize extends DappRequest {
    public Authorize() {
        super(SdkMethodNames.methodLogin);
    }
}
