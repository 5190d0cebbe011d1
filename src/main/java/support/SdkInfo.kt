/*
 * Lets code in package support use sdk.SdkInfo by its short name.
 */
package support

typealias SdkInfo = sdk.SdkInfo
