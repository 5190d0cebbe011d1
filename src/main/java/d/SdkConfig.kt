/*
 * Lets package d refer to config.SdkConfig under the same name.
 */
package d

typealias SdkConfig = config.SdkConfig
