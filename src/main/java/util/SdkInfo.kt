/*
 * Lets code in package util use sdk.SdkInfo by its short name.
 */
package util

typealias SdkInfo = sdk.SdkInfo
