/*
 * Declares five string constants, each naming one SDK operation: transfer, push transaction,
 * login, sign and authorize permission.
 */
package com.drataro.opensdk.simple.model;

public interface SdkMethodNames {
    /** 转账方法名 */
    String methodTransfer = "transfer";
    /** 推送签名交易方法名 */
    String methodPushTransaction = "pushTransaction";
    /** 登陆方法名 */
    String methodLogin = "login";
    /** 签名方法名 */
    String methodSign = "sign";
    /** 授权方法名 */
    String methodAuthorizePerm = "authorizePerm";
}
