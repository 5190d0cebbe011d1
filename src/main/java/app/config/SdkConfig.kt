/*
 * Lets code in app.config use config.SdkConfig under this package's name.
 */
package app.config

typealias SdkConfig = config.SdkConfig
