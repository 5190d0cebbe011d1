/*
 * Lets code in com.alsazo.quality refer to PerfLogger as QualityMonitor.
 */
package com.alsazo.quality

typealias QualityMonitor = PerfLogger
