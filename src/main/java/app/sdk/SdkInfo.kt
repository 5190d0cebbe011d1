/*
 * Lets code in app.sdk use sdk.SdkInfo under this package's name.
 */
package app.sdk

typealias SdkInfo = sdk.SdkInfo
